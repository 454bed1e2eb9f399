package com.pelnenix.util.analytics;

/**
 * Actions (analytics events) the app records; the name is the event name the service shows.
 * toString() gives the name that is sent to the analytics service.
 */
public enum TrackedActionType {
    ACCOUNT_AUTH("Account Auth"),
    APP_PAGE_VIEWED("App Page Viewed"),
    APP_SESSION_ENDED("App Session Ended"),
    APP_SESSION_STARTED("App Session Started"),
    EVENT_ATTACHMENT_VIEWED("Event Attachment Viewed"),
    EVENT_BANNER_TAPPED("Event Banner Tapped"),
    EVENT_BOOKMARK_CREATED("Event Bookmark Created"),
    EVENT_CHECKED_IN("Event Checked In"),
    EVENT_CONTACT_ACCEPTED("Event Contact Accepted"),
    EVENT_CONTACT_IGNORED("Event Contact Ignored"),
    EVENT_CONTACT_SHARED("Event Contact Shared"),
    EVENT_CONTACT_REMOVED("Event Contact Removed"),
    EVENT_DATA_EXPORT("Event Data Export"),
    EVENT_DOWNLOADED("Event Downloaded"),
    EVENT_EXTERNAL_LINK_VIEWED("Event External Link Viewed"),
    EVENT_EXTRAS_OPENED("Event Extras Opened"),
    EVENT_ITEM_SELECTED("Event Item Selected"),
    EVENT_LOCATION_NAVIGATED("Event Location Navigated"),
    EVENT_MESSAGE_SENT("Event Message Sent"),
    EVENT_NOTE_TAKEN("Event Note Taken"),
    EVENT_PAGE_VIEWED("Event Page Viewed"),
    EVENT_PHOTO_TAKEN("Event Photo Taken"),
    EVENT_PHOTO_VIEWED("Event Photo Viewed"),
    EVENT_PUSH_NOTIFICATION_VIEWED("Event Push Notification Viewed"),
    EVENT_RATING_TAPPED("Event Rating Tapped"),
    EVENT_REMINDER_SET("Event Reminder Set"),
    EVENT_REMOVED("Event Removed"),
    EVENT_SCHEDULE_ITEM("Event Schedule Item"),
    EVENT_SESSION_ENDED("Event Session Ended"),
    EVENT_SESSION_STARTED("Event Session Started"),
    EVENT_SOCIAL_ACTION("Event Social Action"),
    EVENT_TAG_TAPPED("Event Tag Tapped"),
    QR_SCAN("QR Scan");

    private final String value;

    TrackedActionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
