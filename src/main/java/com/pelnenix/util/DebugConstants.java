package com.pelnenix.util;

/**
 * Compile-time switches for debug output. DEBUG is off in release builds; every area flag follows it.
 */
public final class DebugConstants {

    private DebugConstants() {
    }

    public static final boolean DEBUG = false;

    public static final boolean DEBUG_ACCESS_HANDLER = DEBUG;
    public static final boolean DEBUG_APPOINTMENTS = DEBUG;
    public static final boolean DEBUG_ATTENDEE_LIST = DEBUG;
    public static final boolean DEBUG_AUTHENTICATION = DEBUG;
    public static final boolean DEBUG_BANNERS = DEBUG;
    public static final boolean DEBUG_CLICK = DEBUG;
    public static final boolean DEBUG_CONTACTS_EXPORT = DEBUG;
    public static final boolean DEBUG_CONTACT_LIST = DEBUG;
    public static final boolean DEBUG_CONTROLLER = DEBUG;
    public static final boolean DEBUG_DETAIL = DEBUG;
    public static final boolean DEBUG_DOWNLOADER = DEBUG;
    public static final boolean DEBUG_EVENT_DB_MIGRATION = DEBUG;
    public static final boolean DEBUG_EVENT_DOWNLOADER = DEBUG;
    public static final boolean DEBUG_EVENT_EXTRAS = DEBUG;
    public static final boolean DEBUG_EVENT_GUIDE = DEBUG;
    public static final boolean DEBUG_EXTERNAL_WEBVIEW = DEBUG;
    public static final boolean DEBUG_GALLERY = DEBUG;
    public static final boolean DEBUG_INVITATION_LIST = DEBUG;
    public static final boolean DEBUG_LAUNCH_ICONS = DEBUG;
    public static final boolean DEBUG_LIST = DEBUG;
    public static final boolean DEBUG_MAPS = DEBUG;
    public static final boolean DEBUG_MESSAGING = DEBUG;
    public static final boolean DEBUG_MESSAGING_METRICS = DEBUG;
    public static final boolean DEBUG_METRICS = DEBUG;
    public static final boolean DEBUG_MYACCOUNT_WEBVIEW = DEBUG;
    public static final boolean DEBUG_MY_EVENTS = DEBUG;
    public static final boolean DEBUG_NAVIGATOR = DEBUG;
    public static final boolean DEBUG_NFC = DEBUG;
    public static final boolean DEBUG_NOTES = DEBUG;
    public static final boolean DEBUG_ONE_TAP = DEBUG;
    public static final boolean DEBUG_PERFORMANCE = DEBUG;
    public static final boolean DEBUG_PROVIDER = DEBUG;
    public static final boolean DEBUG_PUSH = DEBUG;
    public static final boolean DEBUG_QR_SCANNER = DEBUG;
    public static final boolean DEBUG_QUICK_COMPASS = DEBUG;
    public static final boolean DEBUG_REMINDERS = DEBUG;
    public static final boolean DEBUG_SCANS_UPLOAD = DEBUG;
    public static final boolean DEBUG_SCHEDULE = DEBUG;
    public static final boolean DEBUG_SLIDING_LAYOUT = DEBUG;
    public static final boolean DEBUG_SMART_CONTENT = DEBUG;
    public static final boolean DEBUG_SOCIAL_SHARING = DEBUG;
    public static final boolean DEBUG_SQL = DEBUG;
    public static final boolean DEBUG_SURVEYS = DEBUG;
    public static final boolean DEBUG_SYNC = DEBUG;
    public static final boolean DEBUG_SYNC_OBJECT = DEBUG;
    public static final boolean DEBUG_USER_SYNC = DEBUG;
}
