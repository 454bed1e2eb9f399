package com.pelnenix.util.analytics;

/**
 * Fixed property values.
 * toString() gives the name that is sent to the analytics service.
 */
public enum TrackedParameterValue {
    AUTH_ACTION_IGNORE("ignore"),
    AUTH_ACTION_LOGOUT("logout"),
    AUTH_ACTION_SIGN_IN("sign_in"),
    AUTH_ACTION_SIGN_UP("sign_up"),
    AUTH_PROVIDER_EMAIL("email"),
    EVENT_DATA_EXPORT_TYPE_CALENDAR("calendar"),
    EVENT_DATA_EXPORT_TYPE_CONTACTS("contacts"),
    EVENT_DATA_EXPORT_TYPE_NOTES("notes"),
    EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED("accepted"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("canceled"),
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("created"),
    EVENT_SCHEDULE_ITEM_ACTION_DECLINED("declined"),
    EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT("appointment"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("entity"),
    EVENT_SCHEDULE_ITEM_TYPE_PERSONAL("personal"),
    FALSE("false"),
    QR_SCAN_TYPE_MECARD("mecard"),
    QR_SCAN_TYPE_NXURL("nxurl"),
    QR_SCAN_TYPE_UNRECOGNIZED("unrecognized"),
    QR_SCAN_TYPE_WEB("web"),
    SOCIAL_SHARE("social_share"),
    SOCIAL_SHARE_PHOTO("social_share_photo"),
    TRUE("true");

    private final String value;

    TrackedParameterValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
