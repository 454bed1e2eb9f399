/*
 * Builds the form for adding or editing a schedule item in the active event and saves it through
 * MyScheduleHandler. The form shows dates and times as formatted text. ScheduleItemDialogModel
 * holds the views and caches the start and end dates, and it parses the text back into dates
 * whenever an item is built. Date and time pickers write through updateEditViewText, which keeps
 * the start no later than the end and copies the item to the hosting MyScheduleAddController.
 * Saving runs on an AsyncTask. For an existing item the task adds invitees and the reminder and
 * then finishes the activity. For a new item the HTTP callback does that work once the hub
 * replies. onCreateView resets the shared MyScheduleUpdateStatus flag, and updateSchedule sets it
 * again once an item with an oid changes.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitationListContainer;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigator.access.FinishAction;
import com.pelnenix.bearing.client.navigator.access.MustRegisterAsAttendeeBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyScheduleAddFragment extends Fragment {
    private static final String TAG = MyScheduleAddFragment.class.getSimpleName();
    /**
     * Gates the view-id logging in updateEditViewText.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private ScheduleItemDialogModel model;
    /**
     * Used for adding, updating and inviting. Removal goes through MyScheduleHandler's static
     * removeFromSchedule instead.
     */
    private MyScheduleHandler handler = new MyScheduleHandler();
    /**
     * Static, so every instance of this fragment in the process shares it. It lets only one date
     * or time picker be open at a time: it is set when a picker is shown and cleared when that
     * picker is dismissed.
     */
    private static DialogIsShowingListener dialogIsShowingListener = null;
    /**
     * Recorded when the start-time view is clicked, before the picker callback can run. The time
     * callback compares its view id with this to tell start-time edits from end-time edits. It
     * stays 0 until the first start-time click, and generated resource ids are never 0.
     */
    private int startTimeViewid;
    /**
     * Zone for the pickers' calendars and the default end time. Parsing of the form text uses
     * Event.getSelectedEventTimeZone() instead.
     */
    private TimeZone eventTimeZone;
    /**
     * Kept so ScheduleDatePickerDialog can clamp picked dates to the event's start and end.
     */
    private Event event;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_my_schedule_custom_event, container,
                false);

        if (getActivity() instanceof MyScheduleAddController) {
            ((MyScheduleAddController)getActivity()).showUpButton(true);
        }

        // Without an active event the bare view is returned: model stays null and no listeners or
        // dates are set.
        event = ActiveEventHelper.getActiveEvent(this);
        if (event == null) {
            CCLogger.error(TAG, "onCreateView: ", "active event was null while creating view!");
            return view;
        }
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
        eventTimeZone = TimeZone.getTimeZone(event.getTimeZone());
        model = new ScheduleItemDialogModel(eventTimeZone);
        // Must come before any use of model, because the model's view fields stay null until
        // initializeViews fills them.
        initializeViews(view);

        View addInviteesSection = view.findViewById(R.id.my_schedule_event_add_invitees_section);
        if (addInviteesSection != null) {
            // The section shows only when the app-wide flag is on and either the event has the
            // feature or the activity already holds invitations. Only with the event feature is
            // the add button wired up; in the other case the button is hidden and the existing
            // invitees are just listed.
            if (ApplicationSettings.isFeatureEnabled("attendee_appointments") &&
                    (Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) ||
                    (getActivity() instanceof MyScheduleAddController &&
                            ((MyScheduleAddController) getActivity()).getInvitations().size() > 0))) {
                addInviteesSection.setVisibility(View.VISIBLE);
                if (Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
                    model.addInviteesButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                        public void onClick(View v) {
                           // Checks run in this order: logged in, blocked from the event, on the
                           // attendee list, then the invitee limit. Each failing check shows its
                           // own message and stops.
                           if (!AuthenticationHelper.isAuthenticated()) {
                               showToast(com.pelnenix.bearing.R.string.not_logged_in);
                           } else {
                               String eventOid = Event.getSelectedEventOid();
                               // With no selected event oid, the blocked and attendee checks are
                               // skipped.
                               if (!TextUtils.isEmpty(eventOid)) {
                                   if (User.getInstance().isBlockedFromEvent(
                                           eventOid)) {
                                       showRemovedFromEventDialog();
                                       return;

                                   } else if (!User.getInstance().isAssociatedWithEvent(
                                           eventOid)) { //If User not on attendee list
                                       showJoinAttendeeListDialog();
                                       return;
                                   }
                               }

                               // The limit is 9. With 8 invitations the user may add a ninth; with
                               // 9 the toast shows instead of the add fragment.
                               if (((MyScheduleAddController) getActivity()).getInvitations()
                                       .size() >= 9) {
                                   showToast(com.pelnenix.bearing.R.string.max_invitees); //can't have more invitees
                                   // than our limit
                               }
                               else {
                                   ((MyScheduleAddController) getActivity())
                                           .showAddInvitationFragment();
                               }
                           }
                       }
                    });
                } else {
                    model.addInviteesButton.setVisibility(View.GONE);
                }
            } else {
                addInviteesSection.setVisibility(View.GONE);
            }
        }

        // Cleared here so that any later setUpdated(true) reflects changes made in this session
        // only.
        MyScheduleUpdateStatus.getInstance().setUpdated(false); // This resets the update status flag to indicate no update.
        Bundle arguments = getArguments();
        // The arguments bundle is required. A "schedule_item" entry means edit mode; its absence
        // means a new item.
        ScheduleItem scheduleItem = arguments.getParcelable("schedule_item");

        if (scheduleItem == null) {
            // if the controller already holds a schedule item, reuse its data without clearing it
            MyScheduleAddController controller = null;
            if (getActivity() instanceof MyScheduleAddController) {
                controller = (MyScheduleAddController) getActivity();
            }
            // If the controller already holds a current item, it repopulates the fields, and the
            // defaults below are skipped.
            if (controller != null && controller.getCurrentScheduleItem() != null) {
                model.setScheduleItem(controller.getCurrentScheduleItem());
            } else {
                // The views hold only what the layout supplies at this point, so the argument time
                // is used when the parse gives null.
                Date startDateTime = model.getStartDateTime();
                Date endDateTime = model.getEndDateTime();
                if (startDateTime == null) {
                    // Only a negative value falls back to the current time.
                    long startTime = arguments.getLong("startDateTime");
                    if (startTime >= 0) {
                        startDateTime = new Date(startTime);
                    } else {
                        CCLogger.warn(TAG, "onCreateView: ",
                                "start datetime null while initializing view");
                        startDateTime = new Date();
                    }
                }
                if (endDateTime == null) {
                    endDateTime = startDateTime;
                }
                // A start that is not today moves to 08:00 of its day. The default end is one hour
                // after the model's cached start. For example, an argument of 14:30 on another day
                // gives a start of 08:00 and an end of 09:00; the endDateTime passed in does not
                // affect the result.
                model.setDefaultStartDateTime(startDateTime);
                model.setDefaultEndTime(endDateTime);
                if (controller != null) {
                    // getScheduleItem creates a new item from the field values, and the controller
                    // keeps it.
                    controller.setCurrentScheduleitem(model.getScheduleItem());
                }
            }
            // A new item has nothing to delete.
            model.deleteButton.setVisibility(View.GONE);
        }
        else { //We are editing an existing ScheduleItem
            // Copies the item's name, location, note and dates into the fields and keeps the item,
            // so a later save updates it in place.
            model.setScheduleItem(scheduleItem);
            model.deleteButton.setVisibility(View.VISIBLE);
        }

        // Build callback listeners
        final AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment ccDialogFragment) {
                removeScheduleItem();
                // close the ScheduleItemDialog
                getActivity().finish();
            }
        };

        model.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScheduleItem scheduleItem = model.getScheduleItem();
                // An item without an oid has never been saved, so the delete dialog is not
                // offered.
                if (scheduleItem != null && scheduleItem.getOid() != null) {
                    showDeleteDialog(delegate);
                }
                //If there is no Schedule Item created yet, the Delete Button should not be visible, but in case it is
                else {
                    showToast(com.pelnenix.bearing.R.string.my_schedule_event_toast_empty_event_name);
                }
            }
        });

        model.saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This check does not trim, so a name made only of spaces gets past it. save()
                // trims and rejects such a name with a different message.
                if (model.eventName != null && model.eventName.getText() != null
                    && StringUtility.isNullOrEmpty(model.eventName.getText().toString())) {
                  Toast emptyEventError = Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.my_schedule_event_toast_empty_event_name, Toast.LENGTH_SHORT);
                  emptyEventError.setGravity(Gravity.CENTER, 0, 0);
                  emptyEventError.show();
                } else {
                    save();
                }
            }
        });

        model.startDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens at the cached start date, not at a fresh parse of the text.
                showDatePickerDialog(model.startDateTime, v.getId());
            }
        });

        model.startTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // startTimeViewid is set after the dialog opens, but still before the user can
                // confirm a time.
                showTimePickerDialog(model.startDateTime, v.getId());
                startTimeViewid = v.getId();
            }
        });

        model.endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePickerDialog(model.endDateTime, v.getId());
            }
        });

        model.endTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePickerDialog(model.endDateTime, v.getId());
            }
        });

        // Trims the reminder choices so that only lead times ending after now remain, then selects
        // any saved reminder.
        adjustReminder(model.startDateTime);
        // Lists invitations the activity already holds, when the feature allows it.
        updateInviteesList(inflater);
        return view;

    }

    private void showRemovedFromEventDialog() {
        new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS)
                .build().show(this.getActivity().getSupportFragmentManager(), "alertDialog");
    }

    private void showJoinAttendeeListDialog() {
        // Both outcomes only show a toast. The add-invitees flow does not resume, so the user taps
        // again.
        MustRegisterAsAttendeeBuilder builder = new MustRegisterAsAttendeeBuilder(null, null, getActivity(),
                new FinishAction() {
                    @Override
                    public void finishedWithSuccess() {
                        showToast(com.pelnenix.bearing.R.string.attendee_directory_joined_attendee_list_toast);
                    }

                    @Override
                    public void finishedWithFailure(HubError error) {
                        showToast(com.pelnenix.bearing.R.string.attendee_directory_join_list_dialog_error_message);
                    }
                });
        builder.build().show(getActivity().getSupportFragmentManager(), "alertDialog");
    }

    private void save() {
        // Trims before checking, unlike the save button's own check.
        if (model.isEmpty(model.eventName)) {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.my_schedule_event_toast_empty_event,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Database and network calls run off the main thread. The activity finishes either in
            // onPostExecute (updates) or in the HTTP callback (new items).
            AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // True only when the item already had an oid. New items add their invitees in
                    // the addToSchedule callback instead.
                    boolean updated = addOrUpdateScheduleItem();
                    if (updated) { // an existing item was updated
                        if (model.getScheduleItem() != null) { // Personal item spawns appointment.
                            //We look to see if the item was personal by means of checking if
                            // the item has existing invitees. We know its becoming an appointment
                            //because invitee list is > 0
                            String queryString = String.format(" %s = '%s' ",
                                    "schedule_item_oid",
                                    model.getScheduleItem().getOid());
                            // Counted before addScheduleItemInvitees runs. A count of 0 means the
                            // item had no stored invitees before this save, so adding any now
                            // turns a personal item into an appointment.
                            float originalNumOfInvitees = ScheduleItemInvitee.
                                    getCount(ScheduleItemInvitee.class,
                                    "" + queryString);
                            Map<String, JSONObject> invitations = ((MyScheduleAddController) getActivity()).getInvitations();
                            // Logged only for that transition: no stored invitees before, at least
                            // one invitation now.
                            if (originalNumOfInvitees == 0 && invitations != null && invitations.keySet().size() > 0) {
                                logEventScheduleItemPersonalBecomesAppointment(invitations.keySet().size(), model.getScheduleItem());
                            }
                        }
                        // Invitees already stored for this item are skipped, so saving again adds
                        // only the new ones.
                        addScheduleItemInvitees();
                    }
                    return updated;
                }

                @Override
                protected void onPostExecute(Boolean updated) {
                    super.onPostExecute(updated);
                    // Only updates close here. For new items the activity stays open until the
                    // HTTP callback finishes it.
                    if (updated && getActivity() != null) { // close the dialog
                        getActivity().finish();
                    }
                }
            };
            saveTask.execute();
        }
    }

    private void logEventScheduleItemPersonalBecomesAppointment(final int numOfInvitees, ScheduleItem scheduleItem) {
        // Recorded as two events: the personal item is cancelled with a count of 0, and an
        // appointment is created with the invitee count.
        AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW,
                TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_PERSONAL,      // cancel existing personal
                TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, scheduleItem);
        AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW,
                TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT,        // create an appointment
                TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, numOfInvitees, scheduleItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "schedule_item" argument test as onCreateView to choose between the add
        // and edit titles.
        Bundle args = getArguments();
        ScheduleItem scheduleItem = args.getParcelable("schedule_item");
        if (scheduleItem == null) {
            getActivity().setTitle(com.pelnenix.bearing.R.string.my_schedule_add_event);
        } else {
            getActivity().setTitle(com.pelnenix.bearing.R.string.my_schedule_event_title_edit_schedule_item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks the activity to rebuild its options menu now that this fragment is showing.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Only fills the model's view references. It must run before any model getter or setter reads
     * the fields.
     */
    private void initializeViews(View view) {
        //TextViews
        model.eventName = (EditText) view.findViewById(R.id.dialog_my_schedule_event_name);
        model.location = (EditText) view.findViewById(R.id.dialog_my_schedule_event_location);
        model.eventDescription = (EditText) view.findViewById(R.id.dialog_my_schedule_event_description);
        //Buttons
        model.deleteButton = (Button) view.findViewById(R.id.dialog_my_schedule_custom_event_button_delete);
        model.saveButton = (Button) view.findViewById(R.id.dialog_my_schedule_custom_event_button_submit);
        model.startDate = (TextView) view.findViewById(R.id.my_schedule_event_start_date);
        model.startTime = (TextView) view.findViewById(R.id.my_schedule_event_start_time);
        model.endDate = (TextView) view.findViewById(R.id.my_schedule_event_end_date);
        model.endTime = (TextView) view.findViewById(R.id.my_schedule_event_end_time);
        model.reminderTimeSpinner = (Spinner) view.findViewById(R.id.my_schedule_event_reminder_time);
        model.addInviteesButton = (ImageView) view.findViewById(R.id.my_schedule_event_add_invitees);
        model.inviteesList = (LinearLayout) view.findViewById(R.id.my_schedule_event_invitees_list);
    }

    /**
     * Holds the form's views and caches the start and end dates. The text views are the source of
     * truth: getters re-parse them and refresh the cache, while setters write both the cache and
     * the text.
     */
    static class ScheduleItemDialogModel {
        public EditText eventName;
        public EditText location;
        public EditText eventDescription;
        public TextView startDate;
        public TextView startTime;
        public TextView endDate;
        public TextView endTime;
        private Button deleteButton;
        public Button saveButton;
        public Spinner reminderTimeSpinner;
        private ImageView addInviteesButton;
        private LinearLayout inviteesList;
        private Date startDateTime;
        private Date endDateTime;
        private ScheduleItem scheduleItem;
        protected TimeZone timeZone;

        public ScheduleItemDialogModel(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        /**
         * Creates the item on first use and keeps reusing it. The name is always overwritten. The
         * note, location and dates are written only when their fields are non-empty, so clearing a
         * field keeps the item's old value.
         */
        public ScheduleItem getScheduleItem() {
            if (scheduleItem == null) {
                scheduleItem = new ScheduleItem();
            }

            scheduleItem.setName(eventName.getText().toString());
            if (!isEmpty(eventDescription)) {
                scheduleItem.setNote(eventDescription.getText().toString());
            }

            // All four date and time fields must hold text. Otherwise the item keeps its previous
            // start and end.
            if (!isEmpty(startDate) && !isEmpty(startTime) && !isEmpty(endDate) && !isEmpty(endTime)) {
                Date eventStartDateTime = getDateTime(startDate, startTime);
                Date eventEndDateTime = getDateTime(endDate, endTime);
                scheduleItem.setStartDatetime(eventStartDateTime);
                scheduleItem.setEndDatetime(eventEndDateTime);
            }
            if (!isEmpty(location)) {
                scheduleItem.setLocation(location.getText().toString());
            }
            scheduleItem.setIsUserUpdated(true); //Flag this as edited by the user.

            return scheduleItem;
        }

        public void setScheduleItem(ScheduleItem scheduleItem) {
            this.scheduleItem = scheduleItem;
            eventName.setText(scheduleItem.getName());
            location.setText(scheduleItem.getLocation());
            eventDescription.setText(scheduleItem.getNote());
            // A cached date wins over the item's own. A start already set on the model survives
            // loading an item.
            setStartDateTime(startDateTime == null ? scheduleItem.getStartDatetime() : startDateTime);
            setEndDateTime(endDateTime == null ? scheduleItem.getEndDatetime() : endDateTime);
        }

        /**
         * The spinner position doubles as the reminder interval index. This works because the
         * adapter holds a prefix of the full intervals array, so position 0 is always its first
         * entry.
         */
        public int getReminderInterval() {
            return reminderTimeSpinner.getSelectedItemPosition();
        }

        /**
         * Re-parses the text on every call and replaces the cache, so even this getter changes
         * state.
         */
        public Date getStartDateTime() {
            startDateTime = getDateTime(startDate, startTime);
            return startDateTime;
        }

        public Date getEndDateTime() {
            endDateTime = getDateTime(endDate, endTime);
            return endDateTime;
        }

        /**
         * Joins the two texts with a space and parses them with the combined "EEE, MMM dd, yyyy
         * h:mm a" pattern, the same patterns setDateTime formats with. If either view is null, it
         * returns null.
         */
        private Date getDateTime(TextView dateEditText, TextView timeEditText) {
            Date date = null;
            if (dateEditText != null && timeEditText != null) {
                String datePattern = String.format("%s %s", "EEE, MMM dd, yyyy",
                        "h:mm a");
                String dateTimeText = String.format("%s %s", dateEditText.getText().toString(),
                        timeEditText.getText().toString());
                date = DateUtility.stringToDate(datePattern, dateTimeText,
                        Event.getSelectedEventTimeZone());

            }
            return date;
        }

        /**
         * A null view, null text, or text that is only spaces all count as empty.
         */
        private boolean isEmpty(TextView editText) {
            return editText == null || editText.getText() == null ||
                    editText.getText().toString().trim().length() <= 0;
        }

        /**
         * Returns the start actually applied: either 08:00 of that day, or the given date
         * unchanged when it is today.
         */
        public Date setDefaultStartDateTime(Date defaultStartDateTime) {
            Date checkedDateForTomorrow = checkStartDateIsToday(defaultStartDateTime);
            if (checkedDateForTomorrow != null) {
                setStartDateTime(checkedDateForTomorrow);
            } else {
                setStartDateTime(defaultStartDateTime);
                checkedDateForTomorrow = defaultStartDateTime;
            }
            return checkedDateForTomorrow;
        }

        /**
         * Returns null when the date is today by DateUtility.isToday in the event zone. Otherwise
         * it returns the same calendar day at exactly 08:00:00.000.
         */
        private Date checkStartDateIsToday(Date defaultStartDateTime) {
            Calendar calendar = Calendar.getInstance(Event.getSelectedEventTimeZone());
            calendar.setTime(defaultStartDateTime);
            Date time = null;
            if (!DateUtility.isToday(calendar)) {
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                time = calendar.getTime();
            }
            return time;
        }

        /**
         * Adds one hour to the cached start when there is one, and to the argument only when the
         * cache is null. The Calendar uses the model's zone if it has one, otherwise the default
         * zone, with the US locale.
         */
        Calendar getDefaultEndTime(Date defaultStartDateTime) {
            GregorianCalendar calendar;
            if (timeZone != null) {
                calendar = new GregorianCalendar(timeZone, Locale.US);
            } else {
                calendar = new GregorianCalendar(Locale.US);
            }
            if (startDateTime == null) {
                calendar.setTime(defaultStartDateTime);
            } else {
                calendar.setTime(startDateTime);
            }
            calendar.add(Calendar.HOUR, 1);
            return calendar;
        }

        public void setEndDateTime(Date endDateTime) {
            this.endDateTime = endDateTime;
            setDateTime(endDate, endTime, endDateTime);
        }

        /**
         * For example, a cached start of 08:00 gives an end of 09:00, which is written to the
         * fields and returned.
         */
        public Date setDefaultEndTime(Date startDateTime) {
            Calendar defaultEndTime = getDefaultEndTime(startDateTime);
            setEndDateTime(defaultEndTime.getTime());
            return defaultEndTime.getTime();
        }

        /**
         * Writes the date and time text when at least one view exists and the date is non-null.
         * The boolean result is not used by the callers here.
         */
        private boolean setDateTime(TextView dateEditText, TextView timeEditText, Date dateTime) {
            boolean wasSet = false;
            if ((dateEditText != null || timeEditText != null) && dateTime != null) {
                String newDate = DateUtility.formattedTimestamp("EEE, MMM dd, yyyy",
                        dateTime);
                if (dateEditText != null) {
                    dateEditText.setText(newDate);
                }

                String newTime = DateUtility.formattedTimestamp("h:mm a",
                        dateTime);
                if (timeEditText != null) {
                    timeEditText.setText(newTime);
                }
                wasSet = true;
            }
            return wasSet;
        }

        /**
         * A null date clears the cache but leaves the text as it was, so the next getter re-parses
         * the old text.
         */
        public void setStartDateTime(Date startDateTime) {
            this.startDateTime = startDateTime;

            if (startDateTime != null) {
                setDateTime(startDate, startTime, startDateTime);
            }
        }
    }

    private void showDeleteDialog(AlertDialogFragment.DialogOnClickListener delegate) {
        AlertDialogFragment.buildAndShowDialog(
            com.pelnenix.bearing.R.string.cc_unschedule_dialog_title,
            com.pelnenix.bearing.R.string.cc_unschedule_dialog_message,
            com.pelnenix.bearing.R.string.cc_unschedule_dialog_positive_button,
            com.pelnenix.bearing.R.string.cc_unschedule_dialog_negative_button, getActivity(), delegate);
    }

    /**
     * Centred short toast, shared by the invitation, delete and join-list paths.
     */
    private void showToast(int messageId) {
        Toast toast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * For each invitation key, looks up the Attendee by oid and skips unknown ones. It creates an
     * invitee only when none exists yet for that attendee's ident and this item's oid, which keeps
     * duplicates out. It needs the item's oid, so new items call it only from the hub callback.
     */
    private void addScheduleItemInvitees() {
        final ScheduleItem scheduleItem = model.getScheduleItem();
        String scheduleItemOid = scheduleItem.getOid();
        Map<String, JSONObject> invitations = ((MyScheduleAddController) getActivity()).getInvitations();
        for (String oid : invitations.keySet()) {
            Attendee attendee = (Attendee) Attendee.findFirstByOid(Attendee.class, oid);
            if (attendee != null) {
                String ident = attendee.getIdent();
                ScheduleItemInvitee invitee = ScheduleItemInvitee.
                        findFirstByIdentAndScheduleItem(ident, scheduleItemOid);
                if (invitee == null) {
                    invitee = new ScheduleItemInvitee();
                    invitee.setIdent(ident);
                    invitee.setScheduleItemOid(scheduleItemOid);

                    this.handler.addInvitee(invitee);
                }
            }
        }
    }

    /**
     * The item's oid decides between update and add. Returns true only for updates; for new items
     * the work continues in the callback and false is returned at once.
     */
    protected boolean addOrUpdateScheduleItem() {
        final ScheduleItem scheduleItem = model.getScheduleItem();
        scheduleItem.setIsUserUpdated(true);
        // if ScheduleItem has an oid then we're editing, otherwise add a new item
        boolean updated;
        if (scheduleItem.getOid() != null) {
            handler.updateScheduleItem(scheduleItem);
            updated = true;
        } else {
            // New items record the current user as organizer.
            scheduleItem.setOrganizer(User.getInstance().getIdent());
            handler.addToSchedule(scheduleItem, new HttpClientResultCallback() {

                @Override
                public void didFinishWithError(HubError hubError) {
                    CCLogger.error(TAG, "save", "Could not create/update schedule item - " + hubError.getMessage());
                    // Even when the hub fails, the reminder is saved and the activity closes.
                    saveReminder(scheduleItem);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void didStartRequest() {

                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers,
                                             Object result) {
                    // the reminder takes the oid the hub gave the item
                    saveReminder(scheduleItem);
                    if (getActivity() != null) {
                        // Skipped if the fragment is detached, because adding invitees reads the
                        // invitations from the activity.
                        addScheduleItemInvitees();
                    }
                    AnalyticsEngine.logAppointment(scheduleItem);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            updated = false;
        }
        // Updates save the reminder here. New items save it in the callback, once the hub has
        // answered.
        if (updated) {
            saveReminder(scheduleItem);
        }

        // Sets the update flag only if the item has an oid at this point.
        updateSchedule(scheduleItem);
        return updated;
    }

    /**
     * Uses the spinner index. Index 0, the first entry, clears any earlier reminder. Exceptions
     * are logged and not rethrown, so a reminder failure never blocks the save.
     */
    private void saveReminder(ScheduleItem scheduleItem) {
        // save the reminder option. If it was set to none then the method
        // will clear any previously set reminders
        try {
            ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
            mgr.dialogSelectedOptionAtIndexWithRemindable(model.getReminderInterval(), scheduleItem,
                    TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        } catch (Exception e) {
            CCLogger.error(TAG, "addScheduleItem",
                    String.format("Error creating reminder for custom schedule item = %s. Error message = %s",
                            scheduleItem, e.getLocalizedMessage()), e);
        }
    }

    /**
     * Adjusts the reminder options that are available based on the start time of the item.
     *
     * @param startTime start time of the schedule item
     */
    protected void adjustReminder(Date startTime) {
        // Works from index 4 down to 1 and stops at the first index whose lead time, counted from
        // now, still ends at or before the start. For example, with the start 45 minutes away,
        // index 4 at a longer lead and index 3 within 45 minutes, the loop stops at 3 and keeps
        // entries 0–3. If no index fits, i ends at 0 and only the first entry remains.
        String[] intervals = getResources().getStringArray(R.array.my_schedule_event_reminder_intervals);
        Calendar c = Calendar.getInstance();
        int i;
        for (i = 4; i >= 1; i--) {
            int offsetMinutes = Reminder.reminderIntervalMinutesForIndex(i);
            c.add(Calendar.MINUTE, offsetMinutes);
            Date shouldBeBeforeStartTime = c.getTime();
            if (startTime.compareTo(shouldBeBeforeStartTime) >= 0) {
                break;
            }

            // A fresh calendar each pass, because Calendar.add builds on the previous offset.
            c = Calendar.getInstance();
        }

        // The end of copyOfRange is exclusive, so i + 1 keeps indexes 0 through i.
        String[] trimmedIntervals = Arrays.copyOfRange(intervals, 0, i + 1);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.spinner_item, trimmedIntervals);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        model.reminderTimeSpinner.setAdapter(adapter);
        model.reminderTimeSpinner.setSelection(0);

        // set the selection if there is a reminder
        Reminder previousReminder = Reminder.reminderForRemindable(model.getScheduleItem());
        if (previousReminder != null) {
            int offSetInMinutes = DateUtility.differenceInMinutes(
                    previousReminder.getStartDatetime(),
                    previousReminder.getFireDate());
            // only select a previous reminder interval that is still among the available options
            for (int j = 1; j <= i; j++) {
                if (Reminder.reminderIntervalMinutesForIndex(j) == offSetInMinutes) {
                    model.reminderTimeSpinner.setSelection(j);
                    break;
                }
            }
        }
    }

    /**
     * Only items with an oid are removed. The reminder is cleared with index 0 first, then the
     * item is removed, a toast is shown and the update flag is set.
     */
    protected void removeScheduleItem() {
        // remove ScheduleItem from database
        ScheduleItem scheduleItem = model.getScheduleItem();
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            // delete the reminder first
            try {
                ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
                mgr.dialogSelectedOptionAtIndexWithRemindable(0, scheduleItem,
                        TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
            } catch (Exception e) {
                CCLogger.error(
                        TAG,
                        "removeScheduleItem",
                        String.format("DialogOnClickDelegate.doPositiveClick: Error removing reminder for custom schedule item = %s. Error message = %s",
                                scheduleItem, e.getLocalizedMessage()), e);
            }

            MyScheduleHandler.removeFromSchedule(scheduleItem);
            showToast(com.pelnenix.bearing.R.string.my_schedule_event_toast_deleted_schedule_item);
            updateSchedule(scheduleItem);
        }
    }

    protected void updateSchedule(ScheduleItem scheduleItem) {
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    /**
     * Created lazily and shared by every instance. There is no locking, since only UI callbacks on
     * the main thread call it.
     */
    private static DialogIsShowingListener getDialogIsShowingListener() {
        if (dialogIsShowingListener == null) {
            dialogIsShowingListener = new DialogIsShowingListener();
        }
        return dialogIsShowingListener;
    }

    /**
     * Shows a TimePickerDialog if one is not already showing.
     *
     * @param date the date that will be initially displayed by the TimePickerDialog
     * @param viewid id of the view whose time is being edited
     */
    protected void showTimePickerDialog(Date date, final int viewid) {
        //Show the dialog only if one is not already currently showing
        if (!getDialogIsShowingListener().isDialogShowing()) {
        // The day comes from the parsed start, and only the hour and minute are replaced. For
        // end-time edits only the formatted "h:mm a" text is used; for start-time edits the full
        // date is also compared with the end.
        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar newDate = Calendar.getInstance(eventTimeZone);
                newDate.setTime(model.getStartDateTime());

                newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newDate.set(Calendar.MINUTE, minute);
                String newTime = DateUtility.formattedTimestamp("h:mm a", newDate);
                // Writes the text and, if needed, corrects the order of start and end.
                updateEditViewText(viewid, newTime);

                // update endTime based on startTime if start time has changed and
                // if new start time is later than end time
                if (viewid == startTimeViewid) {   // is this start_time?

                    // Reminder choices are rebuilt for the new start.
                    adjustReminder(newDate.getTime());

                    // Only an exact tie gets here, because updateEditViewText already moves a
                    // later start's end to start + 30 minutes. For example, with the end at 10:00,
                    // a start of 10:00 moves the end to 11:00, while a start of 10:30 makes
                    // updateEditViewText set the end to 11:00 and this check changes nothing.
                    if (newDate.getTime().compareTo(model.getEndDateTime()) >= 0) {
                        newDate.add(Calendar.HOUR_OF_DAY, 1);   // make into the start_time + 1h
                        model.setEndDateTime(newDate.getTime());
                    }
                }
            }
        };
        // A 12-hour picker, matching the "h:mm a" text.
        boolean is24HourView = false;
        Calendar calendar = Calendar.getInstance(eventTimeZone);
        calendar.setTime(date);
        TimePickerDialog dialog =
                new TimePickerDialog(getActivity(),
                        callBack,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        is24HourView);

        // The flag is set before the dialog shows. The dismiss listener attached after it clears
        // the flag, and only then can another picker open.
        getDialogIsShowingListener().setDialogIsShowing();
        dialog.show();
        dialog.setOnDismissListener(getDialogIsShowingListener());
        }
    }

    /**
     * Updates the appropriate edit view with the correct text
     *
     * @param viewid  view id
     * @param newText text used for updating the edit view
     */
    protected void updateEditViewText(int viewid, String newText) {
        if (MyScheduleAddFragment.DEBUG) {
            CCLogger.log(TAG, "updateEditViewText", String.format("view id : %s", getResources().getResourceEntryName(viewid)));
        }

        TextView editText = null;

        // Maps the view id to its text view. Any other id leaves it null, and nothing is written.
        switch (viewid) {
            case R.id.my_schedule_event_start_date:
                editText = model.startDate;
                break;

            case R.id.my_schedule_event_start_time:
                editText = model.startTime;
                break;

            case R.id.my_schedule_event_end_date:
                editText = model.endDate;
                break;

            case R.id.my_schedule_event_end_time:
                editText = model.endTime;
                break;

            default:
                break;
        }

        // After writing, both ends are re-parsed from all four fields, so a bad parse in any one
        // of them shows up here.
        if (editText != null && !StringUtility.isNullOrEmpty(newText)) {
            editText.setText(newText);
            Date eventStartDateTime = model.getStartDateTime();
            Date eventEndDateTime = model.getEndDateTime();

            // check to make sure end date/time is later than start date/time
            if (eventStartDateTime.compareTo(eventEndDateTime) > 0) {
                // if the start was edited, move the end to 30 minutes after the start;
                // otherwise move the start to the end date/time

                if (editText.getId() == model.startDate.getId() || editText.getId() == model.startTime.getId()) {
                    // An edited start that passes the end moves the end to start + 30 minutes in
                    // the event zone.
                    Calendar endTime = Calendar.getInstance(eventTimeZone);
                    endTime.setTime(eventStartDateTime);
                    endTime.add(Calendar.MINUTE, 30);
                    model.setEndDateTime(endTime.getTime());
                } else {
                    // An edited end before the start pulls the start back to the end, which leaves
                    // a zero-length item.
                    model.setStartDateTime(eventEndDateTime);
                }
            }
            // Copies the item built from the current fields to the controller.
            MyScheduleAddController controller = (MyScheduleAddController) getActivity();
            controller.setCurrentScheduleitem(model.getScheduleItem());
        }
    }

    /**
     * Shows a ScheduleDatePickerDialog if one is not already showing. The date callback
     * only handles its first invocation.
     *
     * @param date the date that will be initially displayed by the ScheduleDatePickerDialog
     * @param viewid id of the view whose date is being edited
     */
    protected void showDatePickerDialog(Date date, final int viewid) {
        //Show the dialog only if one is not already currently showing
        if (!getDialogIsShowingListener().isDialogShowing()) {
            DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
                // Per-callback guard, so each dialog handles only the first date it delivers.
                boolean wasCalled = false;
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    if (!wasCalled) {
                        wasCalled = true;
                        // Starts from now in the event zone and then sets the day, month and year.
                        // The time of day left over does not matter, because only the date pattern
                        // is formatted.
                        Calendar newDate = Calendar.getInstance(eventTimeZone);
                        newDate.set(Calendar.DATE, dayOfMonth);
                        newDate.set(Calendar.MONTH, monthOfYear);
                        newDate.set(Calendar.YEAR, year);

                        String newDateString = DateUtility.formattedTimestamp(
                                "EEE, MMM dd, yyyy", newDate);

                        updateEditViewText(viewid, newDateString);
                    }
                }
            };

            // Opens at the cached start or end date that was passed in.
            Calendar calendar = Calendar.getInstance(eventTimeZone);
            calendar.setTime(date);

            ScheduleDatePickerDialog dialog = new ScheduleDatePickerDialog(getActivity(),
                    event, callBack, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            getDialogIsShowingListener().setDialogIsShowing();
            dialog.show();
            dialog.setOnDismissListener(getDialogIsShowingListener());
        }
    }

    /**
     * {@link android.app.DatePickerDialog} that keeps the selected date between the event's
     * start date and end date.
     */
    class ScheduleDatePickerDialog extends DatePickerDialog {
        private final Date startDate;
        private final Date endDate;
        /**
         * Set to false while clamping, so a nested onDateChanged caused by updateDate passes the
         * date through without clamping again.
         */
        private boolean callable;

        public ScheduleDatePickerDialog(Context context, Event event,
                OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);

            startDate = event.getStartDate();
            endDate = event.getEndDate();
            callable = true;
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {

            // The comparisons include the time of day, now for the picked date and the event's own
            // times for its bounds. A clamp on the event's first or last day still lands on the
            // same date.
            Calendar eventStartDate = Calendar.getInstance(eventTimeZone);
            eventStartDate.setTime(startDate);

            Calendar eventEndDate = Calendar.getInstance(eventTimeZone);
            eventEndDate.setTime(endDate);

            Calendar newDate = Calendar.getInstance(eventTimeZone);
            newDate.set(Calendar.DATE, day);
            newDate.set(Calendar.MONTH, month);
            newDate.set(Calendar.YEAR, year);

            if (callable) {
                callable = false;
                if (newDate.compareTo(eventStartDate) < 0) {
                   newDate.setTime(eventStartDate.getTime());
                   updateDate(eventStartDate.get(Calendar.YEAR),
                           eventStartDate.get(Calendar.MONTH),
                           eventStartDate.get(Calendar.DAY_OF_MONTH));
                } else if (newDate.compareTo(eventEndDate) > 0) {
                    newDate.setTime(eventEndDate.getTime());
                    updateDate(eventEndDate.get(Calendar.YEAR),
                            eventEndDate.get(Calendar.MONTH),
                            eventEndDate.get(Calendar.DAY_OF_MONTH));
                }
            }
            // Reset after every change, so the next user change is clamped again.
            callable = true;

            // The parent receives the clamped date, not the raw one.
            super.onDateChanged(view, newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DATE));
        }
    }

    /**
     * Dismissing the dialog it was attached to clears the flag.
     */
    static class DialogIsShowingListener implements DialogInterface.OnDismissListener {
        private boolean dialogIsShowing = false;
        public void setDialogIsShowing() {
            dialogIsShowing = true;
        }
        public boolean isDialogShowing() {
            return dialogIsShowing;
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogIsShowing = false;
        }
    }

    private void updateInviteesList(LayoutInflater inflater) {
        // With the app-wide feature off, the list is hidden. When the activity is not an
        // InvitationListContainer, the list is left as the layout made it.
        if (!ApplicationSettings.isFeatureEnabled("attendee_appointments")) {
            model.inviteesList.setVisibility(View.GONE);
        } else {
            if (getActivity() instanceof InvitationListContainer) {
                Map<String, JSONObject> invitations = ((InvitationListContainer) getActivity())
                                                        .getInvitations();
                // Rebuilt from scratch each time by InviteeListUpdateTask. With no invitations,
                // the list is hidden.
                if (invitations.size() > 0) {
                    model.inviteesList.removeAllViews();
                    model.inviteesList.setVisibility(View.VISIBLE);

                    InviteeListUpdateTask updateTask = new InviteeListUpdateTask(inflater,
                            model.getScheduleItem(), model.inviteesList, getActivity(),
                            invitations);
                    updateTask.execute();
                }
                else {
                    model.inviteesList.setVisibility(View.GONE);
                }
            }
        }
    }
}
