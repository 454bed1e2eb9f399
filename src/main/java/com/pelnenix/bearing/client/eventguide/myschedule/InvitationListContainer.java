package com.pelnenix.bearing.client.eventguide.myschedule;

import org.json.JSONObject;

import java.util.Map;

/**
 * The screen that holds the invitees picked for an appointment being added or edited, keyed by
 * the invitee's attendee oid, until the appointment is saved.
 */
public interface InvitationListContainer {
    Map<String, JSONObject> getInvitations();

    void removeInvitation(String inviteeId);
}
