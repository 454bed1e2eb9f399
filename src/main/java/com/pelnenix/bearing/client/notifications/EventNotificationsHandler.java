package com.pelnenix.bearing.client.notifications;

/**
 * Event notifications shown in the notifications list.
 */
public class EventNotificationsHandler {

    /**
     * The kinds of rows of the notifications list, named after the table each row comes from.
     */
    public enum NotificationType {
        reminders,
        notifications
    }
}
