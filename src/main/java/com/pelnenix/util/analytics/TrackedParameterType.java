package com.pelnenix.util.analytics;

/**
 * Keys of the properties sent with an action.
 * toString() gives the name that is sent to the analytics service.
 */
public enum TrackedParameterType {
    ACCEPTER_OID("accepter_oid"),
    ACTION("action"),
    ACTION_CONTEXT("action_context"),
    ASSET_OID("asset_oid"),
    AUTHENTICATION_STATUS("authentication_status"),
    AUTH_ACTION("auth_action"),
    AUTH_PROVIDER("auth_provider"),
    AUTH_SOURCE("auth_source"),
    BANNER_IMPRESSION_COUNT("banner_impression_count"),
    BANNER_OID("banner_oid"),
    BANNER_OIDS_VIEWED("banner_oids_viewed"),
    BOOKMARK_COUNT("bookmark_count"),
    CONTACT_OID("contact_oid"),
    CONTACT_SHARED_COUNT("contact_shared_count"),
    DURATION("duration"),
    ENTITY_RECORD_OID("entity_record_oid"),
    ENTITY_TABLE_NAME("entity_table_name"),
    ENTITY_TITLE("entity_title"),
    ENTITY_VALUE("entity_value"),
    EVENT_OID("event_oid"),
    EVENT_SHORTNAME("event_shortname"),
    EXPORT_COUNT("export_count"),
    FIRST_TIME("first_time"),
    FROM_MENU("from_menu"),
    IGNORER_OID("ignorer_oid"),
    INVITEES("invitees"),
    LINK_URL("link_url"),
    LOCATION_NAME("location_name"),
    LOCATION_OID("location_oid"),
    MAP_TYPE("map_type"),
    METRIC_ID("metric_id"),
    NOTES_TAKEN_COUNT("notes_taken_count"),
    PAGE_VIEWS_COUNT("page_views_count"),
    PROFILE_VISIBILITY("profile_visibility"),
    PUSH_NOTIFICATION_HAS_URL("push_notification_has_url"),
    PUSH_NOTIFICATION_URL("push_notification_url"),
    RATING_VALUE("rating_value"),
    REMINDER_COUNT("reminder_count"),
    REMINDER_TIME_OFFSET("reminder_time_offset"),
    SCHEDULED_ITEM_COUNT("scheduled_item_count"),
    SHARER_OID("sharer_oid"),
    SYNC_COUNT("sync_count"),
    SYNC_MAX_TIME("sync_max_time"),
    SYNC_MIN_TIME("sync_min_time"),
    SYNC_TOTAL_BIG_SYNCS("sync_total_big_syncs"),
    SYNC_TOTAL_FAILURES("sync_total_failures"),
    SYNC_TOTAL_RECORDS("sync_total_records"),
    SYNC_TOTAL_TIME("sync_total_time"),
    TAG_NAME("tag_name"),
    TAPPED_UNREAD_NOTIFICATIONS("tapped_unread_notifications"),
    TOTAL_UNREAD_NOTIFICATIONS("total_unread_notifications"),
    TYPE("type"),
    VIEW_TITLE("view_title"),
    VIEW_TYPE_CUSTOM_LIST("view_type_custom_list"),
    VIEW_TYPE_DETAIL("view_type_detail"),
    VIEW_TYPE_HOME("view_type_home"),
    VIEW_TYPE_LIST("view_type_list"),
    VIEW_TYPE_MULTILEVEL_LIST("view_type_multilevel_list"),
    WORD_COUNT("word_count");

    private final String value;

    TrackedParameterType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
