package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Remembers that an appointment was added or changed (MyScheduleAddFragment) so that the schedule
 * screen reloads when the user comes back to it.
 */
public class MyScheduleUpdateStatus {

    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    private volatile boolean updated;

    public static MyScheduleUpdateStatus getInstance() {
        return INSTANCE;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
