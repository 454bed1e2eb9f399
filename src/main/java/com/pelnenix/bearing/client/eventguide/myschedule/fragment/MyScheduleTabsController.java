package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.SchedulePageAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.export.CalendarExporter;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.ScheduleViewPager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Controller for MySchedule page.
 */
public class MyScheduleTabsController extends Fragment implements View.OnClickListener, Navigator.NxUrlDefined {

    private static final String TAG = MyScheduleTabsController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    boolean hourlyView = true; //default view
    private Menu menu;
    private EventDatesModel _model;
    private ScheduleViewPager _viewPager;
    private AccessHandler _accessHandler;
    private BroadcastReceiver receiver;
    private TrackedParameterMap _metricsStringValues;
    private Event event;
    private Bundle _stateArgs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        _metricsStringValues = new TrackedParameterMap();
        if (getArguments() == null && savedInstanceState != null) {
            getStateArgs().putInt("myScheduleCurrentTab", savedInstanceState.getInt("myScheduleCurrentTab", -1));
            getStateArgs().putString("scheduleViewType", savedInstanceState.getString("scheduleViewType", "hourlyView"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (DEBUG) CCLogger.log(TAG, "onStart: ");

        this.resetTitleBar();

        // Looked up by tag only while unset. It can stay null, in which case the add action does
        // nothing.
        if( _accessHandler == null ) {
            _accessHandler = (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");
        }
        registerScheduleUpdateReceiver();
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, this.getArguments(), _metricsStringValues);
    }

    private void registerScheduleUpdateReceiver() {
        // The receiver is created once and reused, so the unregister in onStop removes the same
        // instance that each onStart registers.
        if ( receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showExportButton();
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, new IntentFilter("com.pelnenix.schedule.updated"));
    }

    private void unregisterScheduleUpdateReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    protected void resetTitleBar(){
        String title = getString(R.string.cc_my_schedule);
        this.getActivity().setTitle(title);

        // set analytics tracked parameters
        _metricsStringValues.put(TrackedParameterType.VIEW_TITLE, title);
    }

    @Override
    public void onPause() {
        // Persists the view type and the current tab into the arguments before the fragment goes
        // to the background.
        setScheduleViewType(hourlyView);
        saveActiveDateIndex();

        if (DEBUG) CCLogger.log(TAG, "onPause: ");

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before broadcasting so a later resume does not resend. The receiver
        // registered in onStart is already active here and refreshes the export menu item.
        if (MyScheduleUpdateStatus.getInstance().isUpdated()) {
            MyScheduleUpdateStatus.getInstance().setUpdated(false);
            Intent intent = new Intent("com.pelnenix.schedule.updated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterScheduleUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //stop banners
        ((EventGuideController) getActivity()).stopBanners();

        View theView = inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.layout.view_my_schedule_tabs_pager, container, false);
        _viewPager = (ScheduleViewPager)theView.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.pager);

        event = ActiveEventHelper.getActiveEvent(this);
        if( event == null ) {
            CCLogger.error(TAG, "onCreateView", "no active event available" );
        }

        // The model is built and loaded even when event is null.
        _model = new EventDatesModel(event);
        _model.loadWithMore(false);

        // Must run after event is assigned and _model is loaded, because getActiveDateIndex reads
        // both and walks _model's dates.
        int selectedDateIndex = getActiveDateIndex(savedInstanceState);
        hourlyView = isHourlyViewSelected();
        setupView(selectedDateIndex);

        // The view-type switch is shown only when the "myschedule_cardview" feature is enabled.
        if( ApplicationSettings.isFeatureEnabled("myschedule_cardview")){
            theView.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_view_type_switch).setVisibility(View.VISIBLE);
        }else{
            theView.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_view_type_switch).setVisibility(View.GONE);
        }

        return theView;
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "my-schedule").build();
    }

    /**
     * Sets up the page adapter on the view pager, which also listens for page changes,
     * and selects the given page.
     *
     * @param currentItem - the index of the page to set as the current item.
     */
    private void setupView(int currentItem) {

        if( DEBUG ) {
            CCLogger.log(String.format("%s.setupView - currentItem : %s, hourlyView : %s", TAG, currentItem, hourlyView));
            CCLogger.log(String.format("%s.setupView - before - currentItem : %s, pageTitle : %s", TAG, currentItem, (null == _viewPager.getAdapter() ? "not setup yet" : _viewPager.getAdapter().getPageTitle(currentItem))));
        }

        _viewPager.enableScroll();

        //timezone
        Event event = ActiveEventHelper.getActiveEvent(this);

        // Without an active event no adapter is attached and the pager stays empty. Each call
        // builds a fresh adapter opened at currentItem.
        if(event != null) {
            TimeZone tz = TimeZone.getTimeZone(event.getTimeZone());
            SchedulePageAdapter pageAdapter = new SchedulePageAdapter(this, _viewPager, MyScheduleListFragment.class, _model, currentItem);
            pageAdapter.setTimeZone(tz);
            pageAdapter.setHourlyView(hourlyView);

            _viewPager.setOnPageChangeListener(pageAdapter);
            _viewPager.setAdapter(pageAdapter);
            _viewPager.setCurrentItem( currentItem );
        }
    }

    /**
     * Determine which tab is active based on arguments or saved instance state and select if from the
     * available day tabs.
     *
     * @param savedInstanceState   a previously stored bundle if re-creating the activity.
     * @return                     the index of the selected date tab.
     */
    protected int getActiveDateIndex(Bundle savedInstanceState) {

        // the position of the tab
        int selectedDateIndex = -1;

        // check for active date tab
        if (event == null) {
            selectedDateIndex = 0;
        }
        else {
            // Arguments take precedence over saved state. If arguments exist but lack the key, the
            // saved state is never consulted.
            Bundle args = getArguments() != null ? getArguments() : _stateArgs;
            if (args != null) {
                selectedDateIndex = args.getInt("myScheduleCurrentTab", -1);
            } else if (savedInstanceState != null) {
                selectedDateIndex = savedInstanceState.getInt("myScheduleCurrentTab", -1);
            }

            // if selected date index is not set, select the date based on the event start/end date.
            if (selectedDateIndex == -1) {
                if (event.hasEnded() || !event.hasStarted() ) {
                    selectedDateIndex = 0;
                } else {

                    int index = 0;
                    // The calendar carries the event's time zone, so each date is checked as
                    // "today" in that zone rather than the device's.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
                    for( Date date : _model.getData() ) {
                        calendar.setTime(date);
                        if (DateUtility.isToday(calendar)) {
                            break;
                        }
                        index++;
                    }

                    // The loop ends with index == count when no date matches. Example: dates [Mon,
                    // Tue, Wed], today Tue gives 1; today Fri ends at 3 and the index stays -1.
                    if (index < _model.getCount()) {
                        selectedDateIndex = index;
                    }
                }
            }
        }
        return selectedDateIndex;
    }

    /**
     * When the schedule view is moved to the background, saves the active page index to the arguments
     * used to create the view.
     */
    private void saveActiveDateIndex() {
        // The tab index is written into the arguments because getActiveDateIndex reads the
        // arguments before the saved state.
        Bundle args = getArguments();
        if( args == null ) {
            args = getStateArgs();
        }

        if(_viewPager != null) {
            args.putInt("myScheduleCurrentTab", _viewPager.getCurrentItem());
        }
    }

    private String getScheduleViewType() {
        Bundle args = getArguments() != null ? getArguments() : _stateArgs;
        String scheduleViewType = "hourlyView"; // Default
        if (args != null) {
            scheduleViewType = args.getString("scheduleViewType", scheduleViewType);
        }
        return scheduleViewType;
    }

    private Bundle getStateArgs() {
        if (_stateArgs == null) {
            _stateArgs = new Bundle();
        }
        return _stateArgs;
    }

    private void setScheduleViewType(boolean hourlyViewSelected) {
        Bundle args = getArguments();
        if( args == null ) {
            args = getStateArgs();
        }
        if (hourlyViewSelected) {
            args.putString("scheduleViewType", "hourlyView");
        }else {
            args.putString("scheduleViewType","myScheduleCardView");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        if( DEBUG ) CCLogger.log(String.format("%s.onViewCreated", TAG));

        Button hourlyView = (Button) getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_hourly_view);
        Button itemView = (Button) getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_item_view);

        boolean isHourlyViewSelected = isHourlyViewSelected();
        toggleScheduleViewButtons(isHourlyViewSelected);

        hourlyView.setOnClickListener(this);
        itemView.setOnClickListener(this);

        if(!ApplicationSettings.isFeatureEnabled("myschedule_cardview")){
            hourlyView.setVisibility(View.GONE);
            itemView.setVisibility(View.GONE);
        }
        else {
            hourlyView.setVisibility(View.VISIBLE);
            itemView.setVisibility(View.VISIBLE);
        }

    }

    private boolean isHourlyViewSelected() {
        String scheduleViewType = getScheduleViewType();
        // Case-insensitive match; null or any other value counts as not hourly.
        boolean isHourlyViewSelected = "hourlyView".equalsIgnoreCase(scheduleViewType);

        if( DEBUG ) CCLogger.log(String.format("%s.isHourlyViewSelected : %s", TAG, isHourlyViewSelected));

        return isHourlyViewSelected;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The active event is parcelled under the same key the add-event intent uses.
        outState.putParcelable("com.pelnenix.activeEvent", event);
        setScheduleViewType(hourlyView);
        saveActiveDateIndex();
        // The arguments are copied only after the view type and tab index have been written into
        // them, so outState carries both.
        if(this.getArguments() != null) {
            outState.putAll(this.getArguments());
        } else if (_stateArgs != null) {
            outState.putAll(_stateArgs);
        }

        if( DEBUG ) CCLogger.log(String.format("%s.onSaveInstanceState : %s", TAG, outState));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //;;Hourly-view
            case com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_hourly_view:
                hourlyView = true;
                toggleScheduleViewButtons(hourlyView);
                // Rebuilds the adapter at the page currently shown, so switching view keeps the
                // same date tab.
                setupView(_viewPager.getCurrentItem());
                break;

            //;;Item-view
            case com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_item_view:
                hourlyView = false;
                toggleScheduleViewButtons(hourlyView);
                setupView(_viewPager.getCurrentItem());
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.menu.myschedule_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is kept so the broadcast receiver can later toggle the export item outside this
        // callback.
        this.menu = menu;
        showExportButton();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case com.pelnenix.appiZ6sQucn1b.R.id.action_export:
                exportSchedule();
                break;

            case com.pelnenix.appiZ6sQucn1b.R.id.action_add:
                if( _accessHandler != null ) {
                    Bundle bundle = this.getArguments();
                    // The add dialog opens only when redirectToLoginPage returns false.
                    if (!_accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", "nx://mySchedule", bundle)) {
                        showAddEventDialog();
                    }
                }
                // The add item counts as handled even when no access handler was found.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void exportSchedule() {
        ExportCalendarDialogFragment exportFragment = new ExportCalendarDialogFragment();
        // The dialog is added through a fragment transaction under a fixed tag rather than shown
        // directly.
        this.getActivity().getSupportFragmentManager().beginTransaction().add(exportFragment, "export_calendar_dialog").commit();
    }

    private void showAddEventDialog() {

        int currentPosition = _viewPager.getCurrentItem();
        // The start time derives from the date of the tab currently shown. If the utility returns
        // null, it falls back to now.
        Date currentDate = (Date) _model.getItem(currentPosition);
        Date roundedQuarterHourDate = DateUtility.getCustomActivityStartDateTime(currentDate, TimeZone.getTimeZone(event.getTimeZone()));

        if (roundedQuarterHourDate == null) {
            roundedQuarterHourDate = new Date();
        }

        Intent intent = new Intent(getActivity(), MyScheduleAddController.class);
        Bundle extras = new Bundle();
        extras.putLong("startDateTime", roundedQuarterHourDate.getTime());
        intent.putExtras(extras);
        intent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(intent);
    }

    public static class ExportCalendarDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.my_schedule_export_dialog_title)
                    .setMessage(R.string.my_schedule_export_dialog_description)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.my_schedule_export), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            CustomAsyncTask<Void, Void, Integer> exportTask = new CustomAsyncTask<Void, Void, Integer>(getActivity()) {
                                @Override
                                protected Integer doInBackground(Void... params) {
                                CalendarExporter calendarExporter = new CalendarExporter(getActivity());
                                // The analytics count is logged before exporting, whatever the
                                // outcome.
                                AnalyticsEngine.logCalendarExport(calendarExporter.getFilteredScheduleItem().size());

                                // Returns the exported event count, or -1 on failure. && skips
                                // exportEvents when createCalendar fails.
                                return (calendarExporter.createCalendar(User.getInstance().getEmail(), ((AViewController)getActivity()).getActionBarBackgroundColor()) && calendarExporter.exportEvents()) ? calendarExporter.getCalendarEventCount() : -1;
                                }

                                @Override
                                protected void onPostExecute(Integer eventIdOrErrorCode) {
                                    super.onPostExecute(eventIdOrErrorCode);
                                    // Any value other than -1, including 0, is shown as success.
                                    if (eventIdOrErrorCode != -1)
                                        Toast.makeText(getActivity(), R.string.my_schedule_export_success, Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(getActivity(), R.string.my_schedule_export_failure, Toast.LENGTH_SHORT).show();
                                }
                            };
                            exportTask.execute();
                        }
                    })
                    .create();
        }
    }

    private void toggleScheduleViewButtons(boolean isHourlyView) {
        Button hourlyView = (Button) getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_hourly_view);
        Button itemView = (Button) getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_schedule_item_view);

        itemView.setSelected(!isHourlyView);
        hourlyView.setSelected(isHourlyView);
    }

    private void showExportButton() {
        // This is a no-op until the options menu has been prepared. Export is shown and enabled
        // only when a named, non-deleted schedule item exists and the drawer is closed.
        if(this.menu != null) {
            ScheduleItem item = ScheduleItem.findFirstByCriteria(ScheduleItem.class, "name NOT NULL AND (status IS NULL OR status <> '" + ScheduleItem.Status.deleted.name() + "')");
            BaseDrawerActivity activity = (BaseDrawerActivity)getActivity();
            // With no activity attached, the drawer is treated as closed.
            boolean drawerOpen = activity == null ? false : activity.isDrawerOpen();
            MenuItem menuItem = this.menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_export);
            menuItem.setVisible(item == null || drawerOpen ? false : true);
            menuItem.setEnabled(item == null || drawerOpen ? false : true);
        }
    }
}
