package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One pending appointment invitation of the current user: a row of InvitationsModel's query
 * (the schedule item's oid, name, start and end, and the organizer's names).
 */
public class Invitation {

    private final ContentValues values;

    public Invitation(ContentValues values) {
        this.values = values;
    }

    /** The oid of the schedule item the user is invited to. */
    public String getOid() {
        return values.getAsString("oid");
    }

    public String getTitle() {
        return values.getAsString("name");
    }

    /** The organizer's display name, or else first and last name. */
    public String getOrganizerName() {
        String displayName = values.getAsString("display_name");
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        String first = values.getAsString("first_name");
        String last = values.getAsString("last_name");
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    /** Day and time span of the appointment in the event's time zone, e.g. "Mar 5, 9:00 AM - 10:00 AM". */
    public String getDisplayDate() {
        TimeZone tz = TimeZone.getDefault();
        Event event = Event.getSelectedEvent();
        if (event != null && event.getTimeZone() != null) {
            tz = TimeZone.getTimeZone(event.getTimeZone());
        }
        // Schedule items' times are stored in the event's zone.
        Date start = SyncDateHelper.getDate(values.getAsString("start_datetime"), tz);
        Date end = SyncDateHelper.getDate(values.getAsString("end_datetime"), tz);
        if (start == null) {
            return "";
        }
        SimpleDateFormat day = new SimpleDateFormat("MMM d, ", Locale.getDefault());
        day.setTimeZone(tz);
        String text = day.format(start) + DateUtility.formatTimeOnly(start, tz);
        if (end != null) {
            text += " - " + DateUtility.formatTimeOnly(end, tz);
        }
        return text;
    }
}
