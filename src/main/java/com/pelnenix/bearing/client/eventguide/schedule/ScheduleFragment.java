/*
 * Shows the active event's activities for one day, chosen in a spinner, as a list grouped under
 * time headers. Selecting a day stores its identifier in currentDate. That value becomes the last
 * path segment of the list URI queried by loader 200. The resulting cursor feeds
 * ScheduleRecyclerAdapter, which DateSectionedRecyclerViewAdapter wraps to insert a header for
 * each hour. Both adapters and the saved section state outlive view recreation. A content observer
 * on the event URI re-applies the event's scheduling flag, and toggles on rows add or remove
 * activities from the user's schedule in the background.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import butterknife.InjectView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.SubsessionHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ChangesTracker;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.client.view.SectionParcelable;
import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.DividerItemDecoration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, Navigator.NxUrlDefined {
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    private static final String TAG = ScheduleFragment.class.getSimpleName();
    @InjectView(R.id.cc_event_guide_schedule_spinner)
    Spinner daySpinner;
    private ScheduleSpinnerAdapter spinnerAdapter;
    private ScheduleRecyclerAdapter adapter;
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;
    /**
     * Holds section state captured when the view is destroyed or the state is saved.
     * onLoadFinished restores it once instead of rebuilding the sections, then clears it.
     */
    private SectionParcelable savedSectionParcelable;
    private ScheduleRecyclerAdapter.NxUrlListener nxUrlListener;
    private DateFormat eventTimeFormat;
    private UnboundContentObserver observer;
    /**
     * Cleared when the view state is restored and when the fragment is rebuilt from a saved
     * bundle.
     */
    public boolean isFirstLoad = true;
    /**
     * Identifier of the selected day. It is appended to the list URI, and it is stored as the
     * recycler view's tag to record which day the list currently shows.
     */
    private String currentDate;

    @Override
    protected Uri getListUri() {
        // The day goes into the URI path, so switching days changes the URI; assertMatch relies on
        // that to detect a stale loader.
        Uri.Builder builder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(getActivity()), "activity-tracks");
        builder.appendPath(currentDate);
        return builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On any change under the event URI, the event is reloaded off the main thread and the
        // adapter's add-to-schedule switch is updated from it.
        observer = new UnboundContentObserver(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                        if (event != null) {
                            adapter.enableScheduleAdd(event.isActivitySchedulingEnabled());
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

        // With no active event, none of the setup below runs: no spinner adapter, no list adapters
        // and no loader.
        if (activeEvent != null) {
            // The order matters here. initAdapter passes eventTimeFormat to both adapters, and
            // setAdapter needs the spinner adapter that initSpinner creates.
            initDateFormat(activeEvent);
            initSpinner(savedInstanceState, activeEvent);
            daySpinner.setAdapter(spinnerAdapter);
            initAdapter();
            if (savedInstanceState == null) {
                // A fresh start with no day set picks a default day from the event and the current
                // time, then moves the spinner to that day's position.
                if (TextUtils.isEmpty(currentDate)) {
                    currentDate = ScheduleSpinnerAdapter.initDaySpinnerDefaultPosition(activeEvent, Calendar.getInstance());
                }

                try {
                    daySpinner.setSelection(spinnerAdapter.getModel().positionForTime(currentDate));
                } catch (java.text.ParseException e) {
                    CCLogger.error(TAG, "onViewCreated: ", "couldn't parse date selection for date=" + currentDate);
                }
            } else {
                savedSectionParcelable = savedInstanceState.getParcelable("sectionParcelable");
                currentDate = savedInstanceState.getString("CURRENT_DATE_SELECTION");
                // Tagging the recycler view with the restored day lets the selection listener see
                // that day as already shown, so no extra reload is triggered.
                isFirstLoad = false;
                getRecyclerView().setTag(currentDate);
                spinnerAdapter.refresh(getActivity(), null);
            }


            // An existing loader 200 is reused only when its URI equals the current list URI. For
            // example, a loader still holding day A's URI while currentDate is now day B is
            // restarted so the query follows the new day.
            Loader<Cursor> loader = getLoaderManager().getLoader(200);
            if (!assertMatch(loader)) {
                getLoaderManager().restartLoader(200, null, this);
            } else {
                getLoaderManager().initLoader(200, null, this);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(this);

        if (event != null) {
            Uri uri = AppContentProvider.getEventUri(event);
            // Passing true also reports changes to URIs below the event URI.
            getActivity().getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is RESULT_OK
        if (requestCode == 200 && resultCode == -1) {
            // A child screen started with request code 200 that returns OK causes the current
            // day's list to be re-queried.
            getLoaderManager().restartLoader(200, null, this);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            // Attach the cached adapter, if one exists, when there is no saved state.
            getRecyclerView().setAdapter(sectionedAdapter);
            getRecyclerView().setTag(currentDate);
        }

        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        // The listener opens URLs with the Navigator against the hosting activity. It is rebuilt
        // for each view and handed to the retained adapter.
        nxUrlListener = new ScheduleRecyclerAdapter.NxUrlListener() {
            @Override
            public void onOpenUrl(String url) {
                Navigator.getInstance().openUrl(url, getActivity());
            }
        };

        if (adapter != null) {
            adapter.setListener(nxUrlListener);
        }

        if (spinnerAdapter != null) {
            // Once the spinner model has refreshed, the saved day is selected first and the item
            // listener is attached only afterwards. The listener compares against the recycler
            // tag, so reselecting the day already shown does not restart the loader.
            spinnerAdapter.refresh(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        daySpinner.setSelection(spinnerAdapter.getModel().positionForTime(currentDate));
                        daySpinner.setOnItemSelectedListener(new ScheduleOnItemSelectedListener());
                    } catch (ParseException e) {
                        CCLogger.error(TAG, "run: ", "failed to parse position for time. e=" + e.getMessage());
                    }
                }
            });
        }

        isFirstLoad = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sectionedAdapter != null) {
            // Captures the section state while the adapter still holds it, so a recreated view can
            // restore the headers without rebuilding them.
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (sectionedAdapter != null) {
            // Pending section building is cancelled before the state is captured, so the saved
            // snapshot is not overwritten by work still in flight.
            sectionedAdapter.cancel();
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }

        // May store null when no adapter or state exists; onViewCreated then restores null, and
        // onLoadFinished builds the sections fresh.
        outState.putParcelable("sectionParcelable", savedSectionParcelable);
        outState.putString("CURRENT_DATE_SELECTION", currentDate);
        if (spinnerAdapter != null) {
            outState.putParcelable("spinner_model", spinnerAdapter.getModel());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The loading indicator stays on until onLoadFinished or the section builder turns it off.
        setLoading(true);

        Uri uri = getListUri();

        int pos = daySpinner.getSelectedItemPosition();

        // The spinner model supplies the WHERE clause for the selected position, and the
        // position's formatted time is its only argument. Rows are ordered by start time, then by
        // activity name.
        return new CursorLoader(getActivity(), uri, null, spinnerAdapter.getModel().selectionForPosition(pos),
                new String[]{spinnerAdapter.getFormattedTime(pos)}, "start_datetime, activity_name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Event event = ActiveEventHelper.getActiveEvent(this);

        // Results arrive only for an active event and for loader 200; anything else is ignored.
        if (event == null || loader.getId() != 200) {
            return;
        }


        //the adapters latest data
        Cursor old = null;
        if (adapter != null) {
            old = adapter.getCursor();
        }

        // If its the same cursor there is no need for resetting the adapter
        if (old == data) {
            // If we have a cursor and we need to reload the section data let's do it
            getRecyclerView().setAdapter(sectionedAdapter);
            // When the loader hands back the cursor the adapter already holds, sections are
            // rebuilt only if the section state calls for a reload, the cursor is non-null and the
            // sectioned list is empty. Otherwise loading simply ends.
            if (LoaderStates.needsReload(sectionedAdapter.getState()) && data != null && sectionedAdapter.getItemCount() == 0) {
                adapter.setCursor(data);
                initSections(data);
            } else {
                // Nothing to reload, so just finish loading
                savedSectionParcelable = null;
                setLoading(false);
            }
        } else {
            // The tag records which day the list is showing
            getRecyclerView().setTag(this.currentDate);

            adapter.setCursor(data);
            this.getRecyclerView().setAdapter(sectionedAdapter);

            // Have a cached recyclerview state lets restore it
            if (savedSectionParcelable != null) {
                // Cached section state is used in place of a rebuild and is consumed once, so the
                // next load builds its sections from the cursor.
                sectionedAdapter.onRestoreInstanceState(savedSectionParcelable);
                savedSectionParcelable = null;
                setLoading(false);
            } else if (data != null) {
                // Build the sections from the new data
                initSections(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        setLoading(true);
        if (getRecyclerView() != null) {
            // Detaching the adapter stops the list from reading the cursor the loader is
            // releasing.
            getRecyclerView().setAdapter(null);
        }
    }

    @Override
    public Uri getNxUrl() {
        // Unlike getListUri, this URI has no day segment, so it names the whole activity-tracks
        // list.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "activity-tracks").build();
    }

    private void initAdapter() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

        if (activeEvent != null) {
            // The adapters are created once per fragment and survive view recreation. Only the
            // scheduling flag is refreshed on each call.
            if (adapter == null) {
                adapter = new ScheduleRecyclerAdapter(null, TimeZone.getTimeZone(activeEvent.getTimeZone()), eventTimeFormat);
                ChangesTracker.OnToggleListener toggleListener = new ScheduleOnToggleListener();
                adapter.setOnToggleListener(toggleListener);
            }

            adapter.enableScheduleAdd(activeEvent.isActivitySchedulingEnabled());

            if (sectionedAdapter == null) {
                // The wrapper starts with eventTimeFormat for its headers; the selection listener
                // swaps in a day format for the before and after buckets.
                sectionedAdapter = new DateSectionedRecyclerViewAdapter(adapter, eventTimeFormat, TimeZone.getTimeZone(activeEvent.getTimeZone()));
            }
        }
    }

    private void initSpinner(Bundle savedInstanceState, Event activeEvent) {
        ScheduleSpinnerModel model;
        if (savedInstanceState != null) {
            // The spinner model comes from the saved bundle when one exists; otherwise a new model
            // is built from the event's activity-tracks URI.
            model = savedInstanceState.getParcelable("spinner_model");
        } else {
            model = new ScheduleSpinnerModel(EventContentProvider.buildListUri(activeEvent, "activity-tracks").build());
        }

        // An adapter retained from an earlier view keeps its own model, so the model chosen above
        // is used only when the adapter is first created.
        if (spinnerAdapter == null) {
            spinnerAdapter = new ScheduleSpinnerAdapter(getActivity(), model);
        }
    }

    private boolean assertMatch(Loader<Cursor> loader) {
        boolean matches;
        if (loader == null) {
            matches = false;
        } else {
            // The cast assumes loader 200 was created by onCreateLoader as a CursorLoader.
            CursorLoader cursor = (CursorLoader) loader;
            matches = cursor.getUri().equals(getListUri());
        }
        return matches;
    }

    private void initSections(Cursor data) {
        setLoading(true);

        // Sections are grouped on start_datetime, and loading ends only when the builder runs the
        // callback.
        sectionedAdapter.initWithCursor(data, "start_datetime", new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        });
    }

    private void initDateFormat(Event activeEvent) {
        if (eventTimeFormat == null) {
            // Follows the device's 24-hour setting: a 14:05 start shows as "14:05" or as "2:05
            // PM". The format is pinned to the event's time zone and built once.
            if (android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
                eventTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                eventTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }
            eventTimeFormat.setTimeZone(TimeZone.getTimeZone(activeEvent.getTimeZone()));
        }
    }

    private class ScheduleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @TargetApi(18)
        private String buildBucketTimePattern() {
            // On API 18 and above the skeleton is turned into the locale's preferred weekday,
            // month and day order; older devices use it as written.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                    android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                            "EEEE, MMMM dd") : "EEEE, MMMM dd";
        }

        private DateFormat getBucketDayFormat() {
            // Uses the same zone as eventTimeFormat, so day headers and time headers agree on
            // where a day starts.
            DateFormat format = new SimpleDateFormat(buildBucketTimePattern(), Locale.getDefault());
            format.setTimeZone(eventTimeFormat.getTimeZone());
            return format;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            // Maps the chosen position to its day identifier before comparing it with the day the
            // list currently shows.
            currentDate = spinnerAdapter.getModel().identifierForPosition(pos);

            String lastDate;
            if (ScheduleFragment.this.getRecyclerView() != null) {
                lastDate = (String) ScheduleFragment.this.getRecyclerView().getTag();
            } else {
                lastDate = "";
            }

            // We switch the format on the AFTER bucket and BEFORE BUCKET
            if (currentDate != null && sectionedAdapter instanceof DateSectionedRecyclerViewAdapter) {
                DateFormat format;
                // The before and after buckets span several days, so their headers show the day
                // name; a single day's headers show the hour.
                if (spinnerAdapter.getModel().isAfterBucket(pos) || spinnerAdapter.getModel().isBeforeBucket(pos)) {
                    format = getBucketDayFormat();
                } else {
                    format = eventTimeFormat;
                }
                ((DateSectionedRecyclerViewAdapter) sectionedAdapter).setHeaderFormat(format);
            }

            // Reloads only while the fragment is resumed and the day differs from the recycler
            // tag. For example, a tag of day A and a selection of day A leave the list alone.
            if (currentDate != null && ScheduleFragment.this.isResumed() && !currentDate.equals(lastDate)) {
                getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    private class ScheduleOnToggleListener implements ChangesTracker.OnToggleListener {
        @Override
        public boolean onChange(final boolean enabled, final String oid) {
            // Returns true only when the change is carried out. It returns false when there is no
            // access handler, or when adding needs a login and the user is redirected to it.
            boolean handled = false;
            AccessHandler accessHandler = (AccessHandler)getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");
            if (accessHandler != null) {
                // Removals never trigger the login check; an addition goes ahead only when
                // redirectToLoginPage returns false.
                if(!enabled || !accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", "nx://mySchedule", getArguments())) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (enabled) {
                                MyScheduleHandler.addToSchedule("activities", oid);
                            } else {
                                MyScheduleHandler.removeFromSchedule("activities", oid);
                            }
                            // After the activity itself is updated, any subsessions under it are
                            // scheduled or unscheduled to match.
                            Activity activity = SyncObject.findFirstByOid(Activity.class, oid);
                            if (activity != null && SubsessionHelper.hasSubsessions(activity)) {
                                if (enabled) {
                                    SubsessionHelper.scheduleChildren(activity);
                                } else {
                                    SubsessionHelper.unScheduleChildren(activity);
                                }
                            }
                            return null;
                        }
                    }.execute();
                    handled = true;
                }
            }
            return handled;
        }
    }

    /**
     * The Adapter of the ScheduleFragment wrapping the super in order to display a Date Section header.
     */
    private static class DateSectionedRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {
        // This is the format that we display the headers in.
        private DateFormat headerFormat;
        // This is the format the event times are stored in
        private final SimpleDateFormat eventDateParser;

        /**
         * Stored start times are parsed in the event's time zone using "yyyy-MM-dd HH:mm:ss.SSS",
         * so headers match the times shown on the rows.
         */
        public DateSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, DateFormat headerFormat, TimeZone timeZone) {
            super(adapter, null);
            this.headerFormat = headerFormat;
            this.eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            this.eventDateParser.setTimeZone(timeZone);
        }

        public void setHeaderFormat(DateFormat format) {
            // Affects only titles generated after the call; headers already built keep their old
            // format.
            this.headerFormat = format;
        }

        @Override
        public String generateTitle(Cursor data, String column) {
            // Builds a header from the row's start time truncated to the hour. A time part of
            // 09:45:00.000 becomes 09:00, shown as "09:00" or "9:00 AM" with the time format. When
            // a bucket's day format is active, the same value yields the day name instead. An
            // unparsable value logs a warning and gives a null title.
            String raw = data.getString(data.getColumnIndex(column));
            String title;
            try {
                Date date = eventDateParser.parse(raw);

                Calendar cal = GregorianCalendar.getInstance(eventDateParser.getTimeZone());
                cal.setTime(date);
                cal.set(Calendar.MINUTE, 0);

                title = headerFormat.format(cal.getTime());
            } catch (ParseException e) {
                CCLogger.warn(TAG, "generateTitle: ", "failed to parse date");
                title = null;
            }

            return title;
        }
    }
}
