/*
 * Models one row of the app database's events table on top of SyncObject's column-keyed storage,
 * and keeps the app-wide selected event as a static JSON snapshot. Column names and types from
 * propertyNamesAndTypes drive toJSON, fromJSON and sameAs, which move values between the row form
 * and that snapshot. Each setSelectedEvent overload stores a snapshot and then runs
 * selectedEventDidChange, which broadcasts the change and rebuilds user, HTTP client, URL mapping
 * and other event-keyed caches. Static query helpers build SQL criteria strings for current, past,
 * future, downloaded and name-filtered events. Instance date helpers test whether the event has
 * started, has ended or covers a given instant.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements Parcelable {
    public static final String TAG = Event.class.getSimpleName();
    /**
     * Caches the current event. Refer to this variable for the selected event. <br/>
     * Valid data types :
     * 	1)networkEventJSON
     *  2)localEventJSON
     */
    protected static JSONObject _selectedEvent = null;

    /**
     * Gates every debug log call in this class; logging is off when the shared debug constant is
     * false.
     */
    private static final Boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    public Event() {
        super();
    }

    /**
     * Starts from the superclass map and appends the event columns, so iteration gives base
     * columns first and then these in this order. The declared type decides how toJSON, fromJSON
     * and sameAs treat a column: Boolean columns are handled as booleans, and every other type,
     * including Date and List, is handled as a string. A new map is built on each call.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("event_description", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("start_date", Date.class);
        toReturn.put("end_date", Date.class);
        toReturn.put("sync_url", String.class);
        toReturn.put("database_url", String.class);
        toReturn.put("database_size", String.class);
        toReturn.put("asset_packages", String.class);
        toReturn.put("event_directory_icon_url", String.class);
        toReturn.put("event_url", String.class);
        toReturn.put("api_url", String.class);
        toReturn.put("event_thumb_url", String.class);
        // Written with a List by setFeatures and read back through getAsList; featureEnabled
        // matches Feature.value() strings against it.
        toReturn.put("features", List.class);
        toReturn.put("invite_only", Boolean.class);
        toReturn.put("locality", String.class);
        toReturn.put("venue", String.class);
        toReturn.put("published", Boolean.class);
        toReturn.put("is_private", Boolean.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("cc_branding", Boolean.class);
        toReturn.put("checkin_disabled", Boolean.class);
        toReturn.put("rating_disabled", Boolean.class);
        toReturn.put("activity_scheduling_disabled", Boolean.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("event_secret", String.class);
        toReturn.put("feeds", String.class);
        toReturn.put("last_update", Date.class);
        toReturn.put("hashtags", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns null for a name that is not a known column; fromJSON checks for that, while toJSON
     * and sameAs only pass names from propertyNames.
     */
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Builds a new Event from the cached JSON on each call, so edits to the returned object do not
     * change the selection unless it is passed back to setSelectedEvent or updateSelectedEvent.
     * Returns null when nothing is selected, because fromJSON maps a null snapshot to null.
     */
    public static synchronized Event getSelectedEvent() {
        return fromJSON(getSelectedEventJSON());
    }

    public static synchronized JSONObject getSelectedEventJSON() {
        return _selectedEvent;
    }

    /**
     * Retrieves the event icon for this event
     *
     * @return
     */
    public ListLoadable getEventIcon() {
        // Uses the thumb URL column, not the directory icon URL, and loads it in the APP database
        // context.
        String url = getEventThumbUrl();
        return new ListLoadable(url, DBContext.DBContextType.APP);
    }

    /**
     * Sets the currently selected event<br/>
     * 1) If event is null, will set currently selected event to null<br/>
     * 2) If event has a value, will set currently selected event to event<br/>
     *
     * @param event
     */
    public static void setSelectedEvent(JSONObject event) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", event));
        }

        // A non-null event always replaces the snapshot and notifies. A null event notifies only
        // when something was selected, so clearing twice sends a single broadcast.
        if (event != null) {
            // optString is used so a missing oid key does not throw; the value is read before the
            // copy is made.
            String eventOid = event.optString("oid");

            try {
                // Re-parsing the string gives the cache its own copy, so later edits to the
                // caller's JSONObject cannot change the selected event.
                _selectedEvent = new JSONObject(event.toString());
            } catch (JSONException jsonException) {
            } // Should not happen since we supplied a valid JSONObject above

            // Passes localEvent false, so selectedEventDidChange skips the Theme and
            // EntityMetadata refresh for a JSON-sourced event.
            selectedEventDidChange(eventOid, false);
        } else if (_selectedEvent != null) {
            _selectedEvent = null;
            selectedEventDidChange(null, false);
        }
    }

    /**
     * Sets the currently selected event by looking up the event in our events table
     *
     * @param eventOid
     */
    public static void setSelectedEvent(String eventOid) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("selecting eventOid = %s", eventOid));
        }
 
        // Ignores null or empty oids and the oid that is already selected, so re-selecting the
        // same event sends no broadcast. Each getSelectedEventOid call rebuilds an Event from the
        // snapshot.
        if (!StringUtility.isNullOrEmpty(eventOid) && (getSelectedEventOid() == null || !getSelectedEventOid().equals(eventOid))) {
            // Only a stored event whose downloaded flag is set can be selected this way; an
            // unknown or not-downloaded oid leaves the selection unchanged without any signal to
            // the caller.
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            if (event != null && event.isDownloaded()) {
                // Routes through the Event overload, so the change is reported with localEvent
                // true.
                setSelectedEvent(event);
            }
        }
    }

    /**
     * Only reads the table and writes no column. Returns true when a row exists with this oid and
     * is_downloaded equal to "1", and false for a null or empty oid.
     */
    public static boolean setIsDownloadedForEvent(String eventOid) {
        boolean result = false;

        if (!StringUtility.isNullOrEmpty(eventOid)) {
            Class<Event> eventClass = Event.class;
            // Both values are bound through the ? placeholders rather than formatted into the SQL.
            String criteria = String.format("%s = ? and %s = ?", "oid", "is_downloaded");
            Event event = SyncObject.findFirstByCriteria(eventClass, criteria, new String[]{eventOid, "1"});
            result = event != null ? true : false;
        }

        return result;
    }

    /**
     * Updates the in-memory event object to match the provided latest copy from the DB
     * USE WITH CAUTION. Only to be used for temp changes that don't need to be persisted
     * @param updatedEvent
     */
    public static void updateSelectedEvent(Event updatedEvent) {
        // Does nothing when nothing is selected, so this cannot be used to make a first selection.
        if ( updatedEvent == null || getSelectedEvent() == null ) {
            return;
        }
        Event currentEvent = getSelectedEvent();

        // Ignore data sync time comparison
        if ( !updatedEvent.sameAs(currentEvent)) {
            setSelectedEvent(updatedEvent);
        } else {
            _selectedEvent = updatedEvent.toJSON();
        }
    }

    /**
     * Sets the currently selected event.<br/>
     * 1) If event is null, will set currently selected event to null<br/>
     *
     * @param event
     */
    public static void setSelectedEvent(Event event) {
        if (DEBUG) {
            CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", event));
        }

        // Set the _selectedEvent based on the result of the conversion
        if (event != null) {
            // The snapshot holds toJSON's output, so Date and List columns are cached in their
            // string form.
            _selectedEvent = event.toJSON();
        } else {
            _selectedEvent = null;
        }

        // Unlike the JSON overload, this notifies even when clearing an already empty selection,
        // and always with localEvent true.
        if ( event != null ) {
            selectedEventDidChange(event.getOid(), true);
        } else {
            selectedEventDidChange(null, true);
        }
    }

    /**
     * Constants map to the strings the server puts in the features column, which can differ from
     * the constant's own name: SURVEY matches "surveys" and LEAD_SCANNING matches
     * "lead_retrieval".
     */
    public static enum Feature {
        GIF("gif"),
        EXTERNAL_SHARING("external_sharing"),
        INTERNAL_SHARING("internal_sharing"),
        SOCIAL_FEED("social_feed"),
        BEAM("beam"),
        SURVEY("surveys"),
        POLL("polls"),
        MESSAGING("messaging"),
        LEAD_SCANNING("lead_retrieval"),
        ATTENDEE_LIST_VISIBILITY("attendee_list_visibility"),
        BEACON_TRIGGERS("beacon_triggers"),
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        UPDATED_SCHEDULE_FORMAT("updated_schedule_format");

        String name;

        private Feature(String n) {
            name = n;
        }

        /**
         * featureEnabled compares with this string, not with the enum's name().
         */
        public String value() {
            return name;
        }
    }

    public List<String> getFeatures() {
        return getAsList("features");
    }

    public void setFeatures(List<String> list) {
        put("features", list);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getShortName() {
        return getAsString("short_name");
    }

    public void setShortName(String shortName) {
        put("short_name", shortName);
    }

    public String getEventDescription() {
        return getAsString("event_description");
    }

    public void setEventDescription(String eventDescription) {
        put("event_description", eventDescription);
    }

    public String getTimeZone() {
        return getAsString("time_zone");
    }

    public void setTimeZone(String timeZone) {
        put("time_zone", timeZone);
    }

    /**
     * Reads the stored date in the event's own time zone; TimeZone.getTimeZone falls back to GMT
     * for an id it does not recognize.
     */
    public Date getStartDate() {
        return getDate("start_date", TimeZone.getTimeZone(getTimeZone()));
    }

    /**
     * Reads the same column in UTC; isTimeWithinEventWindow uses this form.
     */
    public Date getStartDateUtc() {
        return getDate("start_date", TimeZone.getTimeZone("UTC"));
    }

    public void setStartDate(Date startDate) {
        // Stores only the date part, so any time of day in startDate is dropped; setEndDate does
        // the same.
        put("start_date", getDateHelper().formatForDbDateOnly(startDate));
    }

    public Date getEndDate() {
        return getDate("end_date", TimeZone.getTimeZone(getTimeZone()));
    }

    public Date getEndDateUtc() {
        return getDate("end_date", TimeZone.getTimeZone("UTC"));
    }

    public void setEndDate(Date endDate) {
        put("end_date", getDateHelper().formatForDbDateOnly(endDate));
    }

    public String getSyncUrl() {
        // The four URL columns are read through getAsUrl, while the other string columns use
        // getAsString.
        return getAsUrl("sync_url");
    }

    public void setSyncUrl(String syncUrl) {
        put("sync_url", syncUrl);
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }

    public void setDatabaseUrl(String databaseUrl) {
        put("database_url", databaseUrl);
    }

    public String getDatabaseSize() {
        return getAsString("database_size");
    }

    public void setDatabaseSize(String databaseSize) {
        put("database_size", databaseSize);
    }

    public String getAssetPackages() {
        return getAsString("asset_packages");
    }

    public void setAssetPackages(String assetPackages) {
        put("asset_packages", assetPackages);
    }

    public String getEventDirectoryIconUrl() {
        return getAsString("event_directory_icon_url");
    }

    public void setEventDirectoryIconUrl(String eventDirectoryIconUrl) {
        put("event_directory_icon_url", eventDirectoryIconUrl);
    }

    public String getEventUrl() {
        return getAsUrl("event_url");
    }

    public void setEventUrl(String eventUrl) {
        put("event_url", eventUrl);
    }

    public String getApiUrl() {
        return getAsUrl("api_url");
    }

    public void setApiUrl(String eventUrl) {
        put("api_url", eventUrl);
    }

    public String getEventThumbUrl() {
        return getAsUrl("event_thumb_url");
    }

    public void setEventThumbUrl(String eventThumbUrl) {
        put("event_thumb_url", eventThumbUrl);
    }

    public Boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }

    public void setInviteOnly(Boolean inviteOnly) {
        put("invite_only", inviteOnly);
    }

    public void setLocality(String locality) {
        put("locality", locality);
    }

    public String getLocality() {
        return getAsString("locality");
    }

    public String getVenue() {
        return getAsString("venue");
    }

    public void setVenue(String venue) {
        put("venue", venue);
    }

    /**
     * Preview and published share one column: isPreview negates published, and setPreview stores
     * the inverse into published.
     */
    public Boolean isPreview() {
        return !getPublished();
    }

    public void setPreview(Boolean isPreview) {
        this.setPublished(!isPreview);
    }

    public Boolean getPublished() {
        return getAsBoolean("published");
    }

    public void setPublished(Boolean isPublished) {
        put("published", isPublished);
    }

    public Boolean getIsPrivate() {
        return getAsBoolean("is_private");
    }

    public void setIsPrivate(Boolean isPrivate) {
        put("is_private", isPrivate);
    }

    public Boolean getCcBranding() {
        return getAsBoolean("cc_branding");
    }

    public void setCcBranding(Boolean isBranded) {
        put("cc_branding", isBranded);
    }


    /**
     * The enabled form is the negation of checkin_disabled; rating and activity scheduling follow
     * the same pattern.
     */
    public Boolean isCheckinEnabled() {
        return !getAsBoolean("checkin_disabled");
    }

    public Boolean getCheckinDisabled() {
        return getAsBoolean("checkin_disabled");
    }

    public void setCheckinDisabled(Boolean isBranded) {
        put("checkin_disabled", isBranded);
    }

    public Boolean isRatingEnabled() {
        return !getAsBoolean("rating_disabled");
    }

    public Boolean getRatingDisabled() {
        return getAsBoolean("rating_disabled");
    }

    public void setRatingDisabled(Boolean isBranded) {
        put("rating_disabled", isBranded);
    }

    public Boolean isActivitySchedulingEnabled() {
        return !getAsBoolean("activity_scheduling_disabled");
    }

    public Boolean getActivitySchedulingDisabled() {
        return getAsBoolean("activity_scheduling_disabled");
    }

    public void setActivitySchedulingDisabled(Boolean isBranded) {
        put("activity_scheduling_disabled", isBranded);
    }

    /**
     * isDownloaded and getIsDownloaded read the same column.
     */
    public Boolean isDownloaded() {
        return  getAsBoolean("is_downloaded");
    }

    public Boolean getIsDownloaded() {
        return  getAsBoolean("is_downloaded");
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        put("is_downloaded", isDownloaded);
    }

    public Boolean getIsHidden() {
        return getAsBoolean("is_hidden");
    }

    public void setIsHidden(Boolean hidden) {
        put("is_hidden", hidden);
    }

    public void setEventSecret(String eventSecret) {
        put("event_secret", eventSecret);
    }

    public String getEventSecret() {
        return getAsString("event_secret");
    }

    public void setFeeds(String feeds) {
        put("feeds", feeds);
    }

    public String getFeeds() {
        return getAsString("feeds");
    }

    public void setHashtags(String hashtags) {
        put("hashtags", hashtags);
    }

    public String getHashtags() {
        return getAsString("hashtags");
    }

    /**
     * last_update is written and read in UTC; getLastEventDirectorySyncDate takes its maximum over
     * the stored events.
     */
    public Date getLastUpdate() {
        return getAsUTCDate("last_update");
    }

    public void setLastUpdate(Date value) {
        putUTC("last_update", value);
    }

    @Override
    public String toString() {
        // Only these four columns take part, and hashCode and equals build on this string.
        return getFormattedValues("name", "short_name", "oid", "time_zone");
    }

    @Override
    public int hashCode() {
        // Two events with the same name, short name, oid and time zone hash alike, whatever their
        // other columns hold.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Equality reduces to equal hash codes of the four-column string, so events that differ in
        // dates, flags or URLs can compare equal; sameAs does the fuller comparison.
        boolean isEqual = false;

        if (object != null) {
            if (object == this) {
                isEqual = true;
            } else if (object instanceof Event) {
                Event event = (Event) object;

                if (hashCode() == event.hashCode()) {
                    isEqual = true;
                }
            }
        }

        return isEqual;
    }

    /**
     * Compares all columns of two event instances except the primary key, the
     * created/updated bookkeeping columns, the last sync time and the downloaded flag
     *
     * @param event
     * @return
     */
    public boolean sameAs(Event event) {
        boolean isSame = true;

        if (event == null) {
            isSame = false;
        } else if (event == this) {
            isSame = true;
        } else {
            Set<String> columnNames = propertyNames();

            for (String colName : columnNames) {
                // Skips the bookkeeping columns listed in the method's comment by comparing the
                // names with ==.
                if (colName == "pk"
                        || colName == "created_at"
                        || colName == "updated_at"
                        || colName == "updated_by"
                        || colName == "last_sync"
                        || colName == "is_downloaded") {
                    continue;
                }

                Class<?> type = propertyType(colName);

                // Boolean columns are unboxed to primitives and compared directly.
                if (type.equals(Boolean.class)) {
                    boolean sourceValue = getAsBoolean(colName);
                    boolean targetValue = event.getAsBoolean(colName);

                    if (targetValue != sourceValue) {
                        if (DEBUG) {
                            CCLogger.log(TAG, "sameAs", String.format("values are different : event = %s, colName = %s, sourceValue = %s, targetValue = %s", event, colName, sourceValue, targetValue));
                        }

                        return false;
                    }
                } else {
                    String sourceValue = getAsString(colName);
                    String targetValue = event.getAsString(colName);

                    // A string column counts as different only when both sides are non-null and
                    // unequal. For example, source "Hall A" against target null is treated as the
                    // same.
                    if (sourceValue != null & targetValue != null) {
                        if (targetValue.compareTo(sourceValue) != 0) {
                            if (DEBUG) {
                                CCLogger.log(TAG, "sameAs", String.format("values are different : event = %s, colName = %s, sourceValue = %s, targetValue = %s", event, colName, sourceValue, targetValue));
                            }

                            return false;
                        }
                    }
                }
            }
        }

        return isSame;
    }

    @Override
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        // Only delegates and returns the superclass result unchanged.
        long toReturn = super.saveWithUpdatedAt(updatedAtUTC);

        return toReturn;
    }

    /**
     * Sends out the intent for when the current event selected changes.<br/>
     * It also refreshes the User, CompassHttpClient, CompassUriBuilder and, for a local event,
     * the Theme and EntityMetadata caches. <br/>
     */
    private static void selectedEventDidChange(String eventOid, boolean localEvent) {
        // Every selection change, clear and refresh funnels through here. Steps run in a fixed
        // order: broadcast, stored oid, user, HTTP client, URL mapping, then optional caches and
        // the error tracker.
        if (DEBUG) {
            CCLogger.log(TAG, "selectedEventDidChange", String.format("eventOid = %s, localEvent = %s", eventOid, localEvent));
        }

        Intent eventChangedIntent = new Intent("com.pelnenix.eventDidChange");
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        // LocalBroadcastManager.sendBroadcast queues delivery to the main thread instead of
        // calling receivers inline.
        mgr.sendBroadcast(eventChangedIntent);

        // Remember the new event selected
        StorageManager.setEventDatabaseOid(eventOid);

        // Any code that caches data (like Alert or Feed) should automatically begin
        // working with a different instance of the "current" app user, now that the
        // current event has changed
        User.getInstance().reload();

        // CompassHttpClient's methods take the event oid, but everything that calls
        // CompassHttpClient to do work relies on CompassHttpClient caching some user-
        // and event-specific information that it automatically adds to the requests
        // it makes. Now that the user and event are changing, we need CompassHttpClient
        // to rebuild that user- and event-specific information before it can be used again.
        CompassHttpClient.reinitialize();

        // Every URL in the system is mapped to an ActivityFactory and other
        // URLs that it's allowed to navigate to. The URL mapper depends on the 
        // current selected event, so we need to tell it to refresh any 
        // event-dependent mappings that it's caching.
        CompassUriBuilder.refreshEventSpecificUrlMapping();

        // If the event is being set--not unset--go ahead and refresh all of the other
        // client-side caches that are keyed by event. Otherwise, if the event is being
        // reset to null, the mobile client will be in an error state at this point
        // anyway.
        if ((localEvent) && (eventOid != null)) {
            // Runs only for Event-sourced selections with a non-null oid; JSON-sourced selections
            // and clears skip both cache refreshes.
            Theme.refreshCachedThemeJson();

            // The EntityMetadata class caches the metadata for various
            // entity classes in a single table, isolated by event oids,
            // so we have to invalidate that cache when the current event
            // changes.
            EntityMetadata.invalidateCache();
        }

        // The tracker receives the localEvent flag, so it can tell Event-sourced selections from
        // JSON-sourced ones.
        ErrorTracker.onEventSelected(localEvent);
    }

    /**
     * Replays the full change sequence for the current oid with localEvent true. With nothing
     * selected the oid is null, so the Theme and EntityMetadata refresh is skipped.
     */
    public static void refresh() {
        selectedEventDidChange(getSelectedEventOid(), true);
    }

    /**
     * Writes every known column, Boolean columns as booleans and all others as strings. org.json's
     * put removes the key for a null value, so empty columns are left out of the result rather
     * than stored as null.
     */
    public JSONObject toJSON() {
        Set<String> columnNames = propertyNames();
        JSONObject object = new JSONObject();

        for (String colName : columnNames) {
            try {
                Class<?> type = propertyType(colName);

                if (type.equals(Boolean.class)) {
                    object.put(colName, getAsBoolean(colName));
                } else {
                    object.put(colName, getAsString(colName));
                }
            } catch (JSONException e) {
                // A failing column is logged and skipped, and the remaining columns are still
                // written.
                CCLogger.error(TAG, "toJSON failed to parse object into JSON " + e.getMessage());
            }
        }

        return object;
    }

    /**
     * Converts the JSON parameter into an Event object
     * @param eventJSON
     * @return The parsed event object
     */
    public static Event fromJSON(JSONObject eventJSON) {
        Event toReturn;

        // Also treats the JSONObject.NULL sentinel as no event.
        if (eventJSON == null || eventJSON.equals(JSONObject.NULL)) {
            toReturn = null;
        } else {
            toReturn = new Event();
            Set<String> keys = toReturn.propertyNames();

            for (String propName : keys) {
                // optString returns an empty string for an absent key, so missing and empty values
                // both leave the column unset instead of storing an empty string.
                if (StringUtility.isNullOrEmpty(eventJSON.optString(propName))) { continue; }

                Class<?> type = toReturn.propertyType(propName);

                if (type != null) {
                    // Boolean columns go through optBoolean, which yields false for a value it
                    // cannot read as a boolean. Every other column is stored as the JSON string,
                    // matching the form toJSON produced.
                    if (type.equals(Boolean.class)) {
                        toReturn.put(propName, eventJSON.optBoolean(propName));
                    } else {
                        toReturn.put(propName, eventJSON.optString(propName));
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Returns null when nothing is selected; each call rebuilds an Event from the snapshot.
     */
    public static String getSelectedEventOid(){
        Event currentEvent = Event.getSelectedEvent();

        return currentEvent == null ? null : currentEvent.getOid();
    }

    public static TimeZone getSelectedEventTimeZone() {
        Event currentEvent = Event.getSelectedEvent();

        // Null means no selection, not an unknown zone; an unrecognized zone id becomes GMT.
        return currentEvent == null ? null : TimeZone.getTimeZone(currentEvent.getTimeZone());
    }

    public boolean hasEnded() {
        // Both calendars use the event's time zone, so "today" is the current instant viewed in
        // that zone.
        TimeZone tz = TimeZone.getTimeZone(getTimeZone());

        Calendar endDate = Calendar.getInstance(tz);
        endDate.setTime(getEndDate());
        // Moves the end to the last millisecond of its day. For an end date of the 10th, the event
        // counts as ended only from 23:59:59.999 on the 10th onward.
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);

        Calendar today = Calendar.getInstance(tz);

        return today.compareTo(endDate) >= 0;
    }

    public boolean hasStarted() {
        TimeZone tz = TimeZone.getTimeZone(getTimeZone());

        Calendar today = Calendar.getInstance(tz);
        Calendar startDate = Calendar.getInstance(tz);
        startDate.setTime(getStartDate());

        // True on the start date's calendar day in the event zone, or at any later instant.
        return DateUtility.isSameDay(today, startDate) || startDate.before(today);
    }

    /**
     * Determines whether the timestamp in question is within the event's start/end window.
     * @param utcMillis utc in milliseconds
     * @param offsetMillis optional added window in milliseconds
     * @return true if the utcMillis happens during the event's start/end window, else false
     */
    public boolean isTimeWithinEventWindow(long utcMillis, long offsetMillis) {
        // The window opens offsetMillis before the UTC start and closes offsetMillis after the
        // last millisecond of the end date's day. With an end date read as midnight UTC on the 2nd
        // and an offset of 3600000, the window closes at 00:59:59.999 on the 3rd.
        return utcMillis >= getStartDateUtc().getTime() - offsetMillis && utcMillis <= getEndDateUtc().getTime() + TimeUnit.DAYS.toMillis(1) - 1 + offsetMillis;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried in the parcel.
        return 0;
    }

    private Event(Parcel in) {
        // Column values are restored by SyncObject's Parcel constructor; CREATOR below calls this.
        super(in);
    }

    public static List<Event> getCurrentEvents(String partialEventName, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        // Dates are compared as quoted strings in SQL, so today's string must use the same format
        // as the stored columns. Current means start_date <= today <= end_date.
        String dateFilter = String.format("%s <= '%s' and %s >= '%s'", "start_date", currentDate, "end_date", currentDate);

        return getEvents(dateFilter, partialEventName, includePreviewEvents);
    }

    public static List<Event> getPastEvents(String partialEventName, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        // Past means the end date is strictly before today, so an event ending today still counts
        // as current.
        String dateFilter = String.format("%s < '%s'", "end_date", currentDate);

        return getEvents(dateFilter, partialEventName, includePreviewEvents);
    }

    private static String getCurrentDate() {
        // Today's date is taken in the device time zone, not the event's.
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }

    public static List<Event> getFutureEvents(String partialEventName, boolean includePreviewEvents) {
        String currentDate = getCurrentDate();
        // Future means the start date is strictly after today; past, current and future together
        // cover every event whose start is not after its end.
        String dateFilter = String.format("%s > '%s'", "start_date", currentDate);

        return getEvents(dateFilter, partialEventName, includePreviewEvents);
    }

    /**
     * Appends a name LIKE filter when a name is given, a published filter unless previews are
     * wanted, and always a clause that keeps hidden events only when they are downloaded. Results
     * are sorted by start date, then end date. For example, the name Bob's becomes name like
     * '%Bob''s%'.
     */
    public static List<Event> getEvents(String dateFilter, String partialEventName, boolean includePreviewEvents) {
        StringBuilder criteria = new StringBuilder();
        criteria.append(dateFilter);

        if (!StringUtility.isNullOrEmpty(partialEventName)) {
            criteria.append(" AND ");
            // Quotes are doubled so the name stays inside the SQL string literal
            criteria.append(String.format("%s like '%%%s%%'", "name", partialEventName.replace("'", "''")));
        }

        if (!includePreviewEvents) {
            criteria.append(" AND ");
            criteria.append(String.format("( %s = '1' )", "published"));
        }

        criteria.append(" AND ");
        criteria.append(String.format("( %s = '0' OR %s = '1' )", "is_hidden", "is_downloaded"));

        String orderBy = String.format("%s, %s ASC", "start_date", "end_date");

        if (DEBUG) {
            CCLogger.log(TAG, "getEvents", String.format("dateFilter = %s, eventNameFilter = %s, includePreviewEvents = %s, criteria = %s, orderBy = %s",
                                                         dateFilter, partialEventName, includePreviewEvents, criteria, orderBy));
        }

        // The hidden clause is always appended, so criteria is never empty here and null is never
        // passed.
        String criteriaString = criteria.length() > 0 ? criteria.toString() : null;

        return SyncObject.findByCriteria(Event.class, criteriaString,  orderBy);
    }
    
    /**
     * Unlike the date overload, this adds no hidden or downloaded clause and no ordering.
     */
    public static List<Event> getEvents(String partialEventName, boolean includePreviewEvents) {
        StringBuilder criteria = new StringBuilder();

        if (!StringUtility.isNullOrEmpty(partialEventName)) {
            // Quotes are doubled so the name stays inside the SQL string literal
            criteria.append(String.format("%s like '%%%s%%'", "name", partialEventName.replace("'", "''")));

            // AND is inserted only when the published clause will follow the name clause.
            if (!includePreviewEvents) {
               criteria.append(" AND ");
            }
        }

        if (!includePreviewEvents) {
            criteria.append(String.format("( %s = '1' )", "published"));
        }
        
        // With no name and previews included, there is no criteria and null is passed to
        // findByCriteria.
        String criteriaString = criteria.length() > 0 ? criteria.toString() : null;
        List<Event> events = SyncObject.findByCriteria(Event.class, criteriaString);

        return events;
    }

    public static List<Event> getDownloadedEvents() {
        Class<Event> eventClass = Event.class;
        String criteria = String.format("%s = ?", "is_downloaded");
        // "1" is bound to the placeholder, matching how the downloaded flag is compared in
        // setIsDownloadedForEvent.
        List<Event> events = SyncObject.findByCriteria(eventClass, criteria, new String[]{"1"});

        return events;
    }

    /**
     * Get the maximum last update date of the events cached locally, restricted to
     * preview (unpublished) events or to published events.
     * 
     * @param includePreviewEvent true to look at preview events, false to look at published events
     * @return the maximum update date
     */
    public static Date getLastEventDirectorySyncDate(boolean includePreviewEvent) {
        Date toReturn = null;
        StringBuilder criteria = new StringBuilder();
        // Selects preview rows with published = 0 and published rows with published = 1.
        criteria.append(String.format(" %s = %s ", "published", includePreviewEvent ? 0 : 1));

        try {
            // Counts first, so getMaxDate runs only when matching rows exist.
            if (SyncObject.getCount(Event.class, criteria.toString()) > 0) {
                toReturn = SyncObject.getMaxDate(Event.class, "last_update", DateFormatterConstants.UTC_TZ, criteria.toString());
                if (DEBUG) {
                    CCLogger.log(TAG, "getLastEventDirectorySyncDate", String.format("previewEvents = %s, max date = %s", includePreviewEvent, toReturn));
                }
            }
        } catch (Exception e) {
            // Any query failure is logged and handled like an empty result.
            CCLogger.error(TAG, "getLastEventDirectorySyncDate", String.format("Error querying for event count. previewEvents = %s. Error message = %s", includePreviewEvent, e.getLocalizedMessage()), e);
        }

        // Set to default value if null was returned
        if (toReturn == null) {
            // Falls back to the epoch, so callers always get a non-null date; with no rows the
            // result is 1 January 1970 UTC.
            toReturn = new Date(0);
        }

        return toReturn;
    }

    public boolean featureEnabled(Feature feature) {
        List<String> features = getFeatures();

        // A null feature returns false without a lookup.
        return feature != null && features.contains(feature.value());
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event selectedEvent = Event.getSelectedEvent();

        // False when no event is selected; otherwise the check runs on a freshly rebuilt copy of
        // the selected event.
        return selectedEvent != null && selectedEvent.featureEnabled(feature);
    }

    /**
     * Rebuilds events from a Parcel through the private constructor and sizes arrays for the
     * Parcelable machinery.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
