/*
 * Turns a list of event notifications into Android rows, choosing between two row views from the
 * NotificationType named by each notification's entity table name: reminders get a schedule
 * reminder row, and every other type gets a message row. getView reuses a recycled row only when
 * its getLayoutType matches the notification's type; otherwise it builds a new row through
 * setupViewDataByLayoutType. It then marks the card container selected when the selection handler
 * holds that notification. isEnabled relies on getItemViewType reporting IGNORE_ITEM_VIEW_TYPE for
 * section headers, and on the same handler, to decide which rows accept taps. Both row views
 * extend TimeElapsedView, which renders how long ago a notification was created.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.text.SimpleDateFormat;

public class EventNotificationsDataSourceAdapter extends ADataSourceAdapter {

    public static final String TAG = EventNotificationsDataSourceAdapter.class.getSimpleName();
    protected ILoadableHandler loadableHandler;

    public void setLoadableHandler(ILoadableHandler loadableHandler) {
        this.loadableHandler = loadableHandler;
    }

    /**
     * Holds the selected notifications: getView highlights rows it contains, and isEnabled narrows
     * which rows accept taps while it is non-empty.
     */
    private ListItemSelectionHandler<EventNotification> _handler;

    /**
     * @param handler handler to assign
     */
    public EventNotificationsDataSourceAdapter(ListItemSelectionHandler<EventNotification> handler) {
        _handler = handler;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (DebugConstants.DEBUG){
            CCLogger.log(TAG, "getView", String.format("position = %s, convertView = %s, parent = %s",position,convertView,parent));
        }
        // The model stores ListItem wrappers, so the notification is unwrapped with getData before
        // any view work.
        EventNotification notification = ((ListItem<EventNotification>) getModel().getItem(position)).getData();

        if (convertView == null){
            TimeElapsedView row = setupViewDataByLayoutType(parent.getContext(),notification);
            convertView = row;
        } else {
            // The cast assumes every recycled view came from this adapter, so it is one of the two
            // TimeElapsedView subclasses.
            TimeElapsedView row = (TimeElapsedView) convertView;
            // Every non-header row reports the same view type, so the list may hand back a
            // reminder row for a message or the reverse. The types are compared here, and a fresh
            // row is built on a mismatch. valueOf throws IllegalArgumentException when the table
            // name matches no NotificationType constant.
            EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType.valueOf(notification.getEntityTableName());
            if (layoutType != row.getLayoutType()) {
                row = setupViewDataByLayoutType(parent.getContext(),notification);
                convertView = row;
            }
            row.setupView(notification);
        }

        // The highlight is applied only when the layout has a card container. It is set both ways
        // because a recycled row can still carry the selected state of the item it showed before.
        if (convertView.findViewById(R.id.cc_list_item_card_container) != null){

            if (_handler != null && !_handler.isEmpty() && _handler.containsItem(notification)){
                ((View)convertView.findViewById(R.id.cc_list_item_card_container)).setSelected(true);
            } else {
                ((View)convertView.findViewById(R.id.cc_list_item_card_container)).setSelected(false);
            }
        }
        return convertView;
    }

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
    @Override
    public int getItemViewType(int position) {
        ListItem<EventNotification>  scheduleItem = ((ListItem<EventNotification>) getModel().getItem(position));
        // Section headers report IGNORE_ITEM_VIEW_TYPE and all other rows report getViewTypeCount() -
        // 1. isEnabled compares against this value to recognise headers.
        return (scheduleItem.getListItemType() == ListItem.ListItemType.SECTION_HEADER) ? Adapter.IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
    }


    @Override
    public boolean isEnabled(int position) {
        // Worked cases: a message with no URL is always disabled; while something is selected, a
        // reminder is enabled and a message with a URL is not; with nothing selected, a message
        // with a URL is enabled.
        boolean isEnabled;
        if (getItemViewType(position) != Adapter.IGNORE_ITEM_VIEW_TYPE){
            EventNotification notification = ((ListItem<EventNotification>) getModel().getItem(position)).getData();
            EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType.valueOf(notification.getEntityTableName());
            if (layoutType == EventNotificationsHandler.NotificationType.notifications && StringUtility.isNullOrEmpty(notification.getNotificationUrl())){
                isEnabled = false;
            } else if (!_handler.isEmpty()){
                isEnabled = layoutType == EventNotificationsHandler.NotificationType.reminders;
            } else {
                isEnabled = true;
            }
        } else {
            isEnabled =  false;
        }
        return isEnabled;
    }

    /**
     * Builds a new row for the notification's type and fills it straight away, so callers receive
     * a fully bound view. Any type other than reminders falls to the message row.
     */
    private  TimeElapsedView setupViewDataByLayoutType(Context context, EventNotification notification) {
        TimeElapsedView view = null;

        EventNotificationsHandler.NotificationType layoutType = EventNotificationsHandler.NotificationType.valueOf(notification.getEntityTableName());
        switch (layoutType){
            case reminders:
                view = new ScheduleReminderView(context);
                break;
            case notifications:
                view = new EventMessageView(context);
                break;
            default:
                view = new EventMessageView(context);
                break;
        }
        view.setupView(notification);
        return view;
    }
    
    /**
     * Reminder row: inflates its layout into itself, then shows the activity name, the formatted
     * start date and time, and the elapsed time.
     */
    public static class ScheduleReminderView extends TimeElapsedView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_event_notification_reminder;

        public StyledTextView activityName;
        public StyledTextView startDateTime;
        private String startDateTimeFormat;

        public ScheduleReminderView(Context context){
            super(context);
            
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
            
            this.activityName = (StyledTextView)findViewById(R.id.cc_event_notification_schedule_reminder_event_name);
            this.startDateTime =  (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_date);
            this.notificationTimeElapsed = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_time_elapsed);
            // The date pattern is read from resources once per row, and a SimpleDateFormat is
            // built from it on every setupView call.
            this.startDateTimeFormat = getContext().getString(com.pelnenix.bearing.R.string.notification_schedule_date_format);
        }

        @Override
        public void setupView(EventNotification notification) {
            this.activityName.setText(notification.getActivityName());
            this.activityName.setTag(notification);
            SimpleDateFormat dateFormat = new SimpleDateFormat(startDateTimeFormat);
            // The start date arrives as a string, and DateUtility reformats it with the pattern
            // above.
            String startTimestamp = DateUtility.formattedStringForDateStringUsingFormat(notification.getActivityStartDateTime(),dateFormat);
            this.startDateTime.setText(startTimestamp);
            setTimeElapsed(notification);
        }

        @Override
        public EventNotificationsHandler.NotificationType getLayoutType() {
            return EventNotificationsHandler.NotificationType.reminders;
        }
    }
    
    /**
     * Message row: shows the notification text, an icon that depends on whether a URL is present,
     * and the elapsed time.
     */
    public static class EventMessageView  extends TimeElapsedView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_event_notification_message;

        public StyledTextView eventMessage;
        public StyledImageView eventMessageIcon;

        public EventMessageView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
            this.eventMessage = (StyledTextView) findViewById(R.id.cc_event_notification_message_text);
            this.eventMessageIcon = (StyledImageView) findViewById(R.id.cc_event_notification_list_message);
            // The constructor must assign notificationTimeElapsed, because setTimeElapsed in the
            // base class reads it without a check.
            this.notificationTimeElapsed = (StyledTextView) findViewById(R.id.cc_event_notification_message_time_elapsed);
        }

        @Override
        public void setupView(EventNotification notification) {
            // show the weblink icon if a URL is present, otherwise show message icon
            String nxUrl = notification.getNotificationUrl();
            if (!StringUtility.isNullOrEmpty(nxUrl)) {
                eventMessageIcon.setImageResource(com.pelnenix.bearing.R.drawable.ic_list_weblink);

            } else {
                eventMessageIcon.setImageResource(com.pelnenix.bearing.R.drawable.ic_list_message);
            }
            eventMessage.setText(notification.getEventMessage());
            setTimeElapsed(notification);
        }

        @Override
        public EventNotificationsHandler.NotificationType getLayoutType() {
            return EventNotificationsHandler.NotificationType.notifications;
        }
    }

    /**
     * Base for both row kinds. Subclasses inflate their own layout, assign
     * notificationTimeElapsed, and implement setupView and getLayoutType. getView compares
     * getLayoutType to decide whether a recycled row can be reused.
     */
    public static abstract class TimeElapsedView extends StyledLinearLayout {

        public StyledTextView notificationTimeElapsed;
        /**
         * The thresholds are 60, 3600 and 86400 seconds; they split the elapsed time into the
         * buckets used by setTimeElapsed.
         */
        static long SECONDS_IN_MINUTE = 60;
        static long SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;
        static long SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;

        public TimeElapsedView(Context context) {
            super(context, null);
        }

        /**
         * Chooses the text by elapsed seconds. Anything below 60, including a negative value,
         * shows the moments-ago string. For example, 150 s falls in the minutes bucket, and 5400 s
         * passes 3600 but stays under 86400, so it falls in the hours bucket. Each bucket asks the
         * notification for its own unit rather than dividing secsElapsed.
         */
        protected void setTimeElapsed(EventNotification notification){
            long secsElapsed = notification.getElapsedTimeInSecondsSinceCreation();
            String timeElapsed = "";
            if (secsElapsed < SECONDS_IN_MINUTE){
                timeElapsed = this.notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_moments_ago);
            } else if (secsElapsed < SECONDS_IN_HOUR) {
                long minsElapsed = notification.getElapsedTimeInMinutesSinceCreation() ;
                String minsElapsedFormatPlural =
                        this.notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_mins_elapsed_format_plural);
                String minsElapsedFormatSingluar =
                        this.notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_mins_elapsed_format_singular);

                // The singular or plural format is chosen by the count through StringUtility.
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minsElapsed,minsElapsedFormatSingluar,minsElapsedFormatPlural);

            } else if (secsElapsed < SECONDS_IN_DAY) {
                long hoursElapsed = notification.getElapsedTimeInHoursSinceCreation();
                String hoursElapsedFormatPlural =
                        this.notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_hours_elapsed_format_plural);
                String hoursElapsedFormatSingluar =
                        this.notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_hours_elapsed_format_singular);
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(hoursElapsed,hoursElapsedFormatSingluar,hoursElapsedFormatPlural);
            } else {
                // At a day or more, the creation date is formatted with DateUtility's shared
                // pattern instead of a relative count.
                timeElapsed = DateUtility.PATTERN_NOTIFICATION_ELAPSED_TIME.format(notification.getCreatedAt());
            }
            notificationTimeElapsed.setText(timeElapsed);

        }
        public  abstract  void setupView(EventNotification item);
        public  abstract  EventNotificationsHandler.NotificationType getLayoutType();
    } 
    
    
    
}
