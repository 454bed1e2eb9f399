package com.pelnenix.util.analytics;

/**
 * Where in the app an action happened. The name also travels in nx:// links as their context.
 * toString() gives the name that is sent to the analytics service.
 */
public enum TrackedParameterContext {
    ACTION_CONTEXT_BANNER("banner"),
    ACTION_CONTEXT_DETAIL("detail"),
    ACTION_CONTEXT_DIRECTORY_LIST("directory_list"),
    ACTION_CONTEXT_EVENT_EXTRAS("event_extras"),
    ACTION_CONTEXT_EVENT_GUIDE("event_guide"),
    ACTION_CONTEXT_GEO_MAP("geo_map"),
    ACTION_CONTEXT_HOME("home"),
    ACTION_CONTEXT_IMAGE_MAP("image_map"),
    ACTION_CONTEXT_LIST("list"),
    ACTION_CONTEXT_MY_CONTACTS("my_contacts"),
    ACTION_CONTEXT_MY_NOTES("my_notes"),
    ACTION_CONTEXT_MY_SCHEDULE("my_schedule"),
    ACTION_CONTEXT_SCHEDULE_VIEW("schedule_view");

    private final String value;

    TrackedParameterContext(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
