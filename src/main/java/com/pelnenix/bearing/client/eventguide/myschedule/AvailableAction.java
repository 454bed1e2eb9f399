package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The next thing a user can do with an entry of the schedule, as worked out by
 * MyScheduleHandler.getNextAvailableUserAction; the detail and card screens show the button for it.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN,
    MARK_AS_ATTENDED
}
