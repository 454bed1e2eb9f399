package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/** Told by StatusChooser which answer (accept or decline) the invitee picked. */
public interface StatusSelectionCallback {
    void onSelection(ScheduleItemInvitee.State state);
}
