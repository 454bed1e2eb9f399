package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The signed-in user's profile for one event (app database): the user it belongs to, the event,
 * the attendee record behind it, and the user's standing in the event (its role, visibility on
 * the attendee list, blocked, lead gathering with its submit url and survey).
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "user_profiles")
public class UserProfile extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("user_oid", String.class);
        toReturn.put("event_oid", String.class);
        toReturn.put("attendee_oid", String.class);
        toReturn.put("role", String.class);
        toReturn.put("is_blocked", Boolean.class);
        toReturn.put("visible_on_attendee_list", Boolean.class);
        toReturn.put("lead_submit_url", String.class);
        toReturn.put("lead_retrieval_survey_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getUserOid() { return getAsString("user_oid"); }

    public String getEventOid() { return getAsString("event_oid"); }

    public String getAttendeeOid() { return getAsString("attendee_oid"); }

    /** "attendee", "organizer", "lead_gatherer", ... */
    public String getRole() { return getAsString("role"); }

    public boolean isBlocked() { return getAsBoolean("is_blocked"); }

    public boolean isVisibleOnAttendeeList() { return getAsBoolean("visible_on_attendee_list"); }

    public String getLeadSubmitUrl() { return getAsString("lead_submit_url"); }

    public String getLeadRetrievalSurveyOid() { return getAsString("lead_retrieval_survey_oid"); }

    public static UserProfile getEventProfile(String eventOid) {
        return eventOid == null ? null : SyncObject.findFirstByField(UserProfile.class, "event_oid", eventOid);
    }
}
