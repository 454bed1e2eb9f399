package com.pelnenix.bearing.client.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A session of the event's schedule. Times are stored in the event's time zone. A session may
 * belong to a parent session (parent_activity_oid) and to a track.
 */
@DatabaseTable(tableName = "activities")
public class Activity extends SyncObject {

    /** Check-in opens this long before the start. */
    static final long CHECKIN_OPENS_BEFORE_START_MS = 15 * 60 * 1000;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("activity_description", String.class);
        toReturn.put("activity_code", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("location_name", String.class);
        toReturn.put("track_oid", String.class);
        toReturn.put("parent_activity_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getActivityDescription() {
        return getAsString("activity_description");
    }

    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public boolean isAllDay() {
        return getAsBoolean("is_all_day");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public String getParentActivityOid() {
        return getAsString("parent_activity_oid");
    }

    public boolean hasStarted() {
        Date start = getStartDatetime();
        return start != null && !start.after(new Date());
    }

    public boolean hasEnded() {
        Date end = getEndDatetime();
        return end != null && !end.after(new Date());
    }

    /** True when the session ends before the selected event's first day. */
    public boolean endsBeforeEventStarts() {
        Event event = Event.getSelectedEvent();
        Date end = getEndDatetime();
        return event != null && end != null && event.getStartDate() != null && end.before(event.getStartDate());
    }

    /** True when the session starts after the selected event's last day. */
    public boolean startsAfterEventEnds() {
        Event event = Event.getSelectedEvent();
        Date start = getStartDatetime();
        if (event == null || start == null || event.getEndDate() == null) {
            return false;
        }
        // the event lasts until the end of its last day
        return start.getTime() >= event.getEndDate().getTime() + 24L * 60 * 60 * 1000;
    }

    /** The user can check in from shortly before the start until the end. */
    public boolean userCanCheckin() {
        Date start = getStartDatetime();
        Date end = getEndDatetime();
        long now = System.currentTimeMillis();
        return start != null && end != null && now >= start.getTime() - CHECKIN_OPENS_BEFORE_START_MS && now < end.getTime();
    }

    /** True when the user has a check-in for this session that is not deleted. */
    public boolean userHasCheckedIn() {
        return SyncObject.findFirstByCriteria(CompassItem.class,
                "entity_table_name = ? AND entity_record_oid = ? AND share_type = ? AND (status IS NULL OR status != ?)",
                new String[]{"activities", String.valueOf(getOid()), CompassItem.ShareType.CHECKIN.name(), CompassItem.Status.deleted.name()}) != null;
    }

    @Override
    public String toString() {
        return "Activity " + getFormattedValues("oid", "name", "start_datetime", "end_datetime");
    }
}
