/*
 * Holds the My Events list as a JSONArray and fills it from one of two sources: a network search
 * when a query is set and the device is online, or the local database otherwise. Both paths do
 * their heavy work in an AsyncTask and report through didFinishLoad or didFailLoadWithError. Each
 * task captures the handler that was in runningHandler when it was created and discards its result
 * if runningHandler has changed since. The local path mixes past, current and future events with
 * marker strings such as "separator 1" and "today". The search path merges network results with
 * matching locally hidden events in start-date order, and the data and query survive a Parcel
 * round trip.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.controller.ListPosition;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List model that drives the MyEvents screen.
 * 
 */
public class MyEventsModel extends Model<JSONArray> implements Parcelable {

    /*
     * Constants
     */
    
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;
    
    /*
     * Members
     */
    
    private final String TAG = MyEventsModel.class.getSimpleName(); 
    
    /**
     * Mixed content: event JSONObjects and, after a local load, plain marker strings. It is set to
     * null while a search is pending, so readers go through getData, which swaps null for an empty
     * array.
     */
    JSONArray data = new JSONArray();
    
    /**
     * The three counts are set only by reloadEvents, so a search load leaves the values from the
     * last local load in place.
     */
    private int pastEventsCount = 0;
    private int currentEventsCount = 0;
    private int futureEventsCount = 0;
    /**
     * Handler for the network request in flight, or null. Background tasks compare their captured
     * copy against this field to tell whether their result is still wanted.
     */
    private MyEventsResponseHandler runningHandler;
    /**
     * A null or empty query means the list is not in search mode; see isSearching.
     */
    protected String query;

    /**
     * Created lazily on the first setListPosition call and then updated in place, so callers
     * holding the reference see later changes.
     */
    private ListPosition listPosition;

    /*
     * Constructors
     */
    
    public MyEventsModel() {
        super();
    }
    
    /**
     * Used only by CREATOR; the field initializers have already run, so data starts as an empty
     * array before the parcel is read.
     */
    private MyEventsModel(Parcel in) {
        super();
        readFromParcel(in);
    }
    
    /**
     * Must read the values in the same order that writeToParcel writes them: the base state, then
     * the data string, then the query.
     */
    @Override protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        if (in != null) {
            try {
                String dataString = in.readString();                
                // A null or empty string gives an empty array. On a parse failure data keeps its
                // previous value, and the query is still read below so the parcel position stays
                // aligned.
                data = !StringUtility.isNullOrEmpty(dataString) ? new JSONArray(dataString) : new JSONArray();
            } catch (JSONException ex) {
                CCLogger.error(TAG, "readFromParcel", String.format("Error. Failed to import parcel data as Json! Error message = %s", ex.getLocalizedMessage()), ex);
            }
            query = in.readString();
        }
    }
    
    /*
     * Accessors
     */
    
    /**
     * Gets current scroll position, or current selected position
     * for the model associated with this list adapter.
     * 
     * @return
     */
    public ListPosition getListPosition() {
        return this.listPosition;
    }
    
    /**
     * Updates the internal reference point where the list should start
     * displaying by default.
     * 
     * @param scrollPosition
     */
    private void setListPosition(int scrollPosition) {
        // Example: the first call with 3 creates a ListPosition(3); a later call with 5 updates
        // that same object to 5.
        if (this.listPosition == null) {
            this.listPosition = new ListPosition(scrollPosition);
        } else {
            this.listPosition.setPosition(scrollPosition);
        }
    }
    
    /**
     * Get the number of items in this model
     */
    @Override public int getCount() {
        // Reports zero while a load is running, so an adapter shows no rows instead of half-built
        // data.
        return ((this.getState() == ModelState.loading) ? 0 : getData().length());
    }    

    /**
     * Set the search query
     * @param query
     */
    public void setQuery(String query) {
        // The comparison ignores case, so changing "Music" to "music" does not reload. Going from
        // a value to null is a change, and so is going from null to an empty string.
        boolean changed = (query != null && !query.equalsIgnoreCase(this.query)) || (query == null && this.query != null);
        if (changed) {
            this.query = query;
            didChange();
        }
    }

    /**
     * @return the search query
     */
    public String getQuery() {
        return query;
    }
    
    /**
     * @return past events count
     */
    public int getPastEventsCount() {
        return pastEventsCount;
    }
    
    /**
     * @return current events count
     */
    public int getCurrentEventsCount() {
        return currentEventsCount;
    }
    
    /**
     * @return future events count
     */
    public int getFutureEventsCount() {
        return futureEventsCount;
    }
    
    /**
     * Gets the events at the position specified.
     * 
     * @param position
     * @return
     */
    @Override
    public Object getItem(int position) {
        Object item = null;
        JSONArray data = this.getData();
        // An empty array returns null without indexing. An out-of-range position makes the JSON
        // call throw, which is logged, and null is returned.
        if (data.length() != 0) {
            try {
                item = data.get(position);
            } catch (JSONException e) {
                CCLogger.error(TAG, String.format("getItem: failed to get item at index %s. %s", position, e));
            }
        }
        return item;
    }
    
    /**
     * @return the data array
     */
    public JSONArray getData() {
        // Recreates the array if load cleared it, so every caller gets a non-null array.
        if (data == null) {
            data = new JSONArray();
        }
        return data;
    }
    
    /*
     * Model Members
     */
    
    @Override public void loadWithMore(boolean more) {
        
        // The more flag is ignored; every call does a full reload.
        load();
    }
    
    private void load() {
        // A load already in progress is cancelled first, so its handler and any task tied to it
        // stop delivering results.
        if (ModelState.loading == getState()) {
            if (DEBUG) CCLogger.warn(TAG, "loadWithMore", "canceling current load operation.");
            cancel();
        }

        didStartLoad();
        boolean connectedToNetwork = NetworkAvailabilityCheck.isNetworkAvailable();
        // A search needs both a network connection and a non-empty query; any other case falls
        // back to the local database, including a search made while offline.
        if (connectedToNetwork && isSearching()) {
            // Clears the old rows so stale results are not shown while the request runs.
            data = null;
            performSearch();
        } else {
            loadLocalEventData();
        }
    }
    
    @Override
    public void cancel() {
        // Marks the current handler as cancelled so its callbacks do nothing. Nulling the field
        // also makes any pending task that captured that handler drop its result.
        super.cancel();
        if (runningHandler != null) {
            runningHandler.cancel();
        }
        runningHandler = null;
    }
    
    
    @Override public boolean isEmpty() {
        return data == null || data.length() == 0;
    }

    @Override public boolean hasMore() {
        // True only while loading or when a reload is needed; the error state returns false.
        return getState() != ModelState.error && (getState() == ModelState.loading || getState() == ModelState.needsReload);
    }
    
    
    /*
     * Parcelable Members
     */
    
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // A null array is written as a null string, which readFromParcel turns back into an empty
        // array.
        parcel.writeString(data != null ? data.toString() : null);
        parcel.writeString(query);
    }
    

    /**
     * Loads events from the local application database.
     */
    protected void loadLocalEventData() {
        
        // This is null for a plain local load. It is the active handler when called from a network
        // callback, so the task below still matches runningHandler in that case.
        final MyEventsResponseHandler handler = runningHandler;
        AsyncTask<Void, Void, JSONArray> task = new AsyncTask<Void, Void, JSONArray>() {

            @Override protected JSONArray doInBackground(Void... params) {
                if (DEBUG) CCLogger.log(TAG, "loadLocalEventData", "AsyncTask:doInBackground no network available.  loading cached data.");
                return reloadEvents();
            }
            
            @Override protected void onPostExecute(JSONArray result) {
                // A newer search or a cancel has replaced runningHandler, so this result is stale
                // and is ignored.
                if (handler != runningHandler) {
                    return;
                }
                data = result;
                boolean connectedToNetwork = NetworkAvailabilityCheck.isNetworkAvailable();
                if (!isSearching()) {
                    initStartPosition();
                }
                // An empty list counts as an error only when offline. Online, an empty result
                // finishes normally and shows an empty list.
                if (data.length() == 0 && connectedToNetwork == false) {
                    didFailLoadWithError("no network");
                } else {
                    didFinishLoad();
                }
            }
            
        };
        didStartLoad();
        task.execute();
    }

    /**
     * Performs a network search and returns the results by callback.
     */
    private void performSearch() {
        // Builds the scoped event fetch URL. The access token and preview parameters are added
        // only for an authenticated user, then the timeline timeframe and the search text are
        // appended.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        if (AuthenticationHelper.isAuthenticated()) {
            builder.appendAccessToken();
            builder.appendQueryParameter("preview", "preview");
        }
        builder.appendQueryParameter("timeframe", "timeline");
        builder.appendQueryParameter("search", query);
        runningHandler = new MyEventsResponseHandler();
        // Storing the handler before the request starts lets cancel() and the tasks' identity
        // check find it.
        CompassHttpClient.getInstance().get(builder.toString(), runningHandler);
    }
    
    /**
     * Parses the search result into a data structure matching what the adapter
     * expects.
     * @param results
     */
    protected void loadSearchResults(JSONArray results) {
        
        if (DEBUG) {
            CCLogger.log(TAG, "loadSearchResults", String.format("loaded search results. result size = %s", ((results != null) ? results.length() : "NONE")));
        }
        
        // Captures the handler that delivered these results; if a new search starts before the
        // task finishes, onPostExecute drops the result.
        final MyEventsResponseHandler handler = runningHandler;
        AsyncTask<JSONArray, Void, JSONArray> task = new AsyncTask<JSONArray, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(JSONArray... params) {
                // Each network entry wraps its event under the key "event", and only that inner
                // object is kept.
                JSONArray networkResult = params[0];
                List<Event> localHiddenEvents = searchHiddenEvents();
                JSONObject downloadingEvent = (JSONObject) SettingsHelper.settingJSONForName(
                        "currentEventDownload", DBContext.DBContextType.APP);
                // A null result is treated as zero entries, although the caller below already
                // replaces null with an empty array.
                int length = networkResult != null ? networkResult.length() : 0;

                JSONArray result = new JSONArray();
                for (int i = 0; i < length; i++) {
                    
                    try {
                        JSONObject entry = networkResult.getJSONObject(i);
                        JSONObject eventJson = entry.getJSONObject("event");
                        
                        // Before a network event is added, every remaining hidden event that
                        // starts earlier is inserted first. Example: hidden events on days 5 and
                        // 60 and network events on days 30 and 90 give the order 5, 30, 60, 90.
                        Date eventStartDate = DateUtility.stringToDate(eventJson.getString("start_date"));
                        insertHiddenEvents(localHiddenEvents, result, eventStartDate);
                        
                        // Network events get their downloaded state from the local record for
                        // their oid. Hidden events are always marked downloaded in
                        // insertHiddenEvents.
                        eventJson.put("is_downloaded", Event.setIsDownloadedForEvent(eventJson.optString("oid")));
                        fillStartAndEndTimeForObject(eventJson);
                        
                        // allow the downloading, queued, paused, etc flags to be set
                        String downloadingEventOid = (downloadingEvent != null) ? downloadingEvent.optString("oid") : null;
                        // The downloading event is read once per task, so every entry is compared
                        // against the same oid.
                        updateEventFlag(downloadingEventOid, eventJson); 
                        
                        result.put(eventJson);
                    } catch (JSONException e) {
                        // A bad entry, such as one missing "event" or "start_date", is skipped and
                        // the loop goes on. Hidden events already inserted for it stay in the
                        // result.
                        CCLogger.error(TAG, "doInBackground: ", "insertion failed parsing event", e);
                    }
                }
                
                // Hidden events starting after every network event, or all of them when there were
                // no network results, are appended at the end.
                if(!localHiddenEvents.isEmpty()) {
                    try {
                        insertHiddenEvents(localHiddenEvents, result, null);
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "doInBackground: ", "insertion failed parsing event", e);
                    }
                }

                return result;
            }
           
            /**
             * Finds hidden events sorted between events and appends to JSONArray using
             * the default is_sorted flag. If date is null, remaining hidden events will
             * be appended to the list.
             * 
             * @param hiddenEvents The hidden events still to be inserted
             * @param out The array that hidden events are appended to
             * @param date The date to sort the events by
             * @throws JSONException
             */
            private void insertHiddenEvents(List<Event> hiddenEvents, JSONArray out, Date date) throws JSONException {
                // Collected separately and removed after the loop, because the list being iterated
                // cannot be changed inside the for-each.
                List<Event> eventsInserted = new ArrayList<Event>();
                JSONObject hiddenEventJson;
                for (Event hiddenEvent : hiddenEvents) {
                    hiddenEventJson = hiddenEvent.toJSON();
                    hiddenEventJson.put("is_downloaded", true);
                    fillStartAndEndTimeForObject(hiddenEventJson);
                    // The date test is strict, so a hidden event starting at the same moment as a
                    // network event goes after it. The loop does not stop at the first later event
                    // and checks every remaining one.
                    if (date == null || (date.after(hiddenEvent.getStartDate()) && !hiddenEventJson.has("is_sorted"))) {
                        hiddenEventJson.put("is_sorted", true);
                        out.put(hiddenEventJson);
                        eventsInserted.add(hiddenEvent);
                    }
                }
                // Removes the inserted events from the shared list so no hidden event is inserted
                // twice across calls.
                hiddenEvents.removeAll(eventsInserted);
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                // Same staleness check as in loadLocalEventData: only the search whose handler is
                // still current may replace data.
                if (handler != runningHandler) {
                    return;
                }
                data = result;
                didFinishLoad();
            }
            
        };
        
        if (results == null) {
            results = new JSONArray();
        }
        
        task.execute(results);
    }

    /**
     * Finds hidden events using query parameters
     * @return A list of events matching the query
     */
    protected List<Event> searchHiddenEvents() {
       List<Event> events;
       // With no query there is nothing to match, so the database is not queried.
       if(TextUtils.isEmpty(query)) {
           events = new ArrayList<Event>();
       } else {
           // escape single quotes so the query stays a string literal
           String criteria = String.format("%s like '%%%s%%'", "name", query.replace("'", "''"));
           // Only events flagged hidden are returned, ordered by start date ascending;
           // insertHiddenEvents relies on that order. Example: the query O'Neil becomes name like
           // '%O''Neil%'.
           events = SyncObject.findByCriteria(Event.class, criteria + " AND is_hidden = '1'", "start_date ASC");
       }
       return events;
    }
    
    /**
     * Builds the list data from the locally stored events.
     */
    protected JSONArray reloadEvents() {
        
        // Query local data for events
        List<Event> pastEvents = Event.getPastEvents(query, AuthenticationHelper.isAuthenticated());
        // All three queries use the same query text and sign-in state, so the counts below
        // describe one consistent snapshot.
        List<Event> currentEvents = Event.getCurrentEvents(query, AuthenticationHelper.isAuthenticated());
        List<Event> futureEvents = Event.getFutureEvents(query, AuthenticationHelper.isAuthenticated());
        
        // count
        pastEventsCount = pastEvents.size();
        // These counts are written from the background thread and read later by initStartPosition
        // and hasVisibleEvents.
        currentEventsCount = currentEvents.size();
        futureEventsCount = futureEvents.size();
        int totalCount = pastEventsCount + currentEventsCount + futureEventsCount;

        // Holds Event objects and marker strings together; only Events are converted to JSON
        // below.
        List<Object> events = new ArrayList<Object>();
        
        if (!pastEvents.isEmpty()) {
            events.addAll(pastEvents);
        }
        
        if (totalCount > 0) {
            // separators
            if (!this.isSearching() && !pastEvents.isEmpty()) {
                // Marker strings are added only outside search mode, so search results contain
                // events only.
                events.add("separator 1");
            }
            if (!currentEvents.isEmpty()) {
                events.addAll(currentEvents);
            } else {
                // The "today" marker stands in for the current section when there are no current
                // events but there are past or future ones.
                if (!this.isSearching() && (pastEventsCount + futureEventsCount) != 0) {
                    events.add("today");
                }
            }
            // Example outside search with 2 past, 0 current and 1 future events gives: past, past,
            // "separator 1", "today", "separator 2", future, for six rows.
            if (!this.isSearching() && (!currentEvents.isEmpty() || !futureEvents.isEmpty())) {
                events.add("separator 2");
            }
            if (!futureEvents.isEmpty()) {
                events.addAll(futureEvents);
            } else {
                // The "upcoming" marker replaces an empty future section only when no hidden
                // events exist; otherwise "accessHiddenEvent" is added below instead.
                if (!this.isSearching() && events.size() != 0 && !this.hasHiddenEvents()) {
                    events.add("upcoming");
                }
            }
            if (!this.isSearching() && this.hasHiddenEvents() && events.size() != 0) {
                events.add("accessHiddenEvent");
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "reloadEvents", String.format("event count in database = %s, pastEventsCount = %s, currentEventsCount = %s, futureEventsCount = %s", totalCount, pastEventsCount, currentEventsCount, futureEventsCount));
        }
        
        // transform events into JSON to pass to the model delegate
        JSONArray newData = new JSONArray();
        // The downloading event is read once and compared with every event, so at most one row can
        // be flagged as downloading.
        JSONObject downloadingEvent = (JSONObject) SettingsHelper.settingJSONForName("currentEventDownload", DBContext.DBContextType.APP);
        for (Object event: events) {
            if (event instanceof Event) {
                Event e = (Event) event;
                JSONObject eventJson = e.toJSON();
                fillStartAndEndTimeForObject(eventJson);
                String downloadingEventOid = (downloadingEvent != null) ? downloadingEvent.optString("oid") : null;
                updateEventFlag(downloadingEventOid, eventJson);
                newData.put(eventJson);
            } else {
                // Marker strings go into the array as plain strings; findEvent and similar lookups
                // skip them because getJSONObject throws on them.
                newData.put(event);
            }
        }
        
        return newData;
    }

    /**
     * Sets the start position of the list based on it's latest
     * model content data.
     */
    private void initStartPosition() {
        // Points the list just past the past events. In the six-row example above that is index 2,
        // the first separator.
        int startPosition = 0;
        if (!isSearching()) {
            // start right after the past events
            startPosition = pastEventsCount;
        }
        if (DEBUG) CCLogger.log(TAG, "setStartPositionFromModel", String.format("startPosition = %s, isSearching = %s", startPosition, isSearching()));
        // Only called when not searching, so search results never move the saved list position.
        this.setListPosition(startPosition);
    }

    /**
     * Formats the start and end date for the specified event data.
     * 
     * @param eventData
     * @return
     */
    protected JSONObject fillStartAndEndTimeForObject(JSONObject eventData) {
        // Example: if both dates format to the same text S, the result is just S. Different dates
        // give "S - E", a missing end gives "S - ?", and two missing dates give "? - ?".
        StringBuilder builder = new StringBuilder();
        String startDate = eventData.optString("start_date");
        startDate = DateUtility.formatMediumDate(startDate, TimeZone.getDefault());
        builder.append(StringUtility.isNullOrEmpty(startDate) ? "?" : startDate);
        String endDate = eventData.optString("end_date");
        endDate = DateUtility.formatMediumDate(endDate, TimeZone.getDefault());
        if (StringUtility.isNullOrEmpty(endDate) || !endDate.equals(startDate)) { // only show end date if different to start date
            builder.append(" - ");
            builder.append(StringUtility.isNullOrEmpty(endDate) ? "?" : endDate);
        }
        // A failure to store the text is ignored, and the object is returned either way.
        try {
            eventData.put("start_and_end_date", builder.toString());
        } catch (JSONException e) {
        }
        return eventData;
    }
    
    /**
     * Updates the flag of the event data for the item having the specified oid.
     * @param eventOid
     * @param flag
     */
    public void updateEventState(String eventOid, String flag) {
         // No match returns -1 and leaves the data unchanged.
         int position = findEvent(eventOid);
        if (position >= 0) {
            try {
                JSONObject event = getData().getJSONObject(position);
                event.put("flag", flag);
                // Writes the same object back at its index; the array already holds that
                // reference, so the new flag is visible either way.
                getData().put(position, event);
                if (DEBUG) {
                    CCLogger.log(TAG, "updateEventState: " + event.optString("name"));
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "updateEventState: failed to update event data entry for oid=" + eventOid);
            }
        }
    }

    /**
     * Replaces the event data for the item having the same oid as the specified event.
     * @param event
     */
    void replaceEvent(JSONObject event) {
        // An event whose oid is not in the list is ignored rather than added.
        int position = findEvent(event.optString("oid"));
        if (position >= 0) {
            try {
                getData().put(position, event);
                // The formatted date text is added after the put; since the array holds the same
                // object, the stored entry still gets it.
                fillStartAndEndTimeForObject(event);
            } catch (JSONException e) {
                CCLogger.error(TAG, "updateEventState: failed to update event data entry with event=" + event);
            }
        }
    }

    protected int findEvent(String eventOid) {
        JSONArray data = getData();
        for (int i = 0; i < data.length(); i++) {
            try {
                // Returns the first matching index. Entries that are not JSON objects, such as
                // marker strings, throw and are skipped.
                if (eventOid.equals(data.getJSONObject(i).optString("oid"))) {
                    return i;
                }
            } catch (JSONException e) {
                // continue
            }
        }
        return -1;
    }

    /**
     * Modifies the specified event JSON by updating flag values.
     * 
     * @param downloadingEventOid
     * @param event
     */
    private void updateEventFlag(String downloadingEventOid, JSONObject event) {
        try {
            // An event without an oid throws here; the error is logged and no flag is set.
            String oid = event.getString("oid");
            // Priority order is downloading, queued, failed, paused. When none applies, any
            // existing flag is left as it was.
            if (downloadingEventOid != null && downloadingEventOid.equals(oid)) {
                event.put("flag", "downloading");
            } else if (EventCache.getInstance().isQueued(oid)) {
                event.put("flag", "queued");
            } else if (EventCache.getInstance().isFailed(oid)) {
                event.put("flag", "failed");
            } else if (EventCache.getInstance().isPaused(oid)) {
                event.put("flag", "pausedDownload");
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "updateEventFlag", String.format("Error updating flags. downloadingEvent = %s, unwrapped = %s. Error message = %s", downloadingEventOid, event, e.getLocalizedMessage()), e);
        }
    }
    
    /**
     * Checks if the current view is in search mode.
     * 
     * @return true if a search is going on.
     */
    protected boolean isSearching() {
        // Search mode depends only on the query text, not on whether a network request is running.
        return !StringUtility.isNullOrEmpty(getQuery());
    }
    
    /**
     * Called to clear the current spotlight search view.
     */
    public void clearSearch() {
        if (DEBUG) CCLogger.log(TAG, "clearSearch", String.format("model state = %s, model size = %s", getState(), getCount()));
        // Sets the field directly instead of using setQuery, so didChange is not called; load then
        // takes the local path because the query is now empty.
        query = null;
        load();
    }
    
    /**
     * Checks to see if we have any local events.  Returns true
     * if any has been found, false otherwise.
     * 
     * @return true if visible events exist
     */
    public boolean hasVisibleEvents() {
        // Based on counts from the last local load, so it can be out of date while search results
        // are showing.
        int totalEventsCount = pastEventsCount + currentEventsCount + futureEventsCount;
        return (totalEventsCount != 0);
    }

    /**
     * Checks to see if we have any hidden events.  Returns true if
     * any has been found, false otherwise.
     * 
     * @return
     */
    public boolean hasHiddenEvents() {
        // A signed-in user can see hidden events from both the public and the preview scope; a
        // guest sees only the public one.
        if (AuthenticationHelper.isAuthenticated()) {
            return SettingsHelper.settingEnabledForKey("has_hidden_events_in_public", DBContext.DBContextType.APP) ||
                   SettingsHelper.settingEnabledForKey("has_hidden_events_in_preview", DBContext.DBContextType.APP);
        } else {
            return SettingsHelper.settingEnabledForKey("has_hidden_events_in_public", DBContext.DBContextType.APP);
        }
        
    }
    
    /*
     * Inner classes
     */
    
    /** 
     * Handler invoked from {@link MyEventsModel#performSearch()}.
     */
    private class MyEventsResponseHandler extends JsonHttpResponseHandler {

        private final String TAG = MyEventsResponseHandler.class.getSimpleName();
        /**
         * Once set, the flag makes every callback below return without doing anything, so a
         * superseded request cannot overwrite newer data.
         */
        private final AtomicBoolean canceled = new AtomicBoolean();
        
        
        public MyEventsResponseHandler() {
            super();
            this.canceled.set(false);
        }

        public void cancel() {
            if (DEBUG) CCLogger.log(TAG, "cancel", String.format("current canceled state = %s", this.canceled));
            canceled.set(true);
        }
        
        @Override public Object parseResponse(String responseBody) throws JSONException {
            if (DEBUG) CCLogger.log(TAG, "parseResponse", "parsing response");
            // A bare JSON array passes through unchanged. An object is replaced by its
            // "search_results" array, which becomes null if that key is missing.
            Object object = super.parseResponse(responseBody);
            if (object instanceof JSONObject) {
                object = ((JSONObject) object).optJSONArray("search_results");
            }
            return object;
        }
        
        @Override public void onSuccess(JSONArray result) {
            if (!this.canceled.get()) {
                // Results are used only while a query is still set; if the search was cleared
                // while the request was running, the local list is loaded instead.
                if (isSearching()) {
                    // Make sure we are still searching since the search may have been canceled.
                    loadSearchResults(result);
                } else {
                    loadLocalEventData();
                }
            }
        }
        
        @Override public void onFailure(int statusCode, Header[] headers, Throwable ex, JSONObject jsonResponse) {
            if (!this.canceled.get()) {
                String message = jsonResponse.optString("message");
                CCLogger.error(TAG, String.format("load failed with error=%s message=%s", (ex != null) ? ex.getLocalizedMessage() : null, message));
                // Both failure callbacks fall back to local data, so the list still fills, with
                // hidden events left out.
                loadLocalEventData();
            }
        }
        
        @Override public void onFailure(int statusCode, Header[] headers, String content, Throwable ex) {
            if (!this.canceled.get()) {
                CCLogger.error(TAG, String.format("load failed with error=%s", (ex != null) ? ex.getLocalizedMessage() : null));
                loadLocalEventData();
            }
        }
        
    }
    
    /*
     * Class Members
     */
    
    public static final Parcelable.Creator<MyEventsModel> CREATOR = new Parcelable.Creator<MyEventsModel>() {
       @Override
       public MyEventsModel createFromParcel(Parcel in) {
           // Rebuilds the model from a parcel through the private constructor, which reads fields
           // in writeToParcel order.
           return new MyEventsModel(in);
       }
       @Override
       public MyEventsModel[] newArray(int size) {
           return new MyEventsModel[size];
       }
    };
    
}
