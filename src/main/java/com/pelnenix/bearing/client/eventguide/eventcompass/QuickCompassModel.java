/*
 * Picks the compass rows in three tiers, each tried only when the one before came back empty:
 * sessions going on now, then the user's sessions starting later today, then the newest
 * notification not marked read. Every row whose start_datetime can be read in the selected event's
 * time zone then gets a time-only startTime text. The two flags are written only after the rows
 * are chosen, so they always describe the result of the latest buildResults call.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The quick compass strip on the event home: the user's sessions going on now; if none, the
 * user's sessions still to come today (items with name, oid and startTime); if none either, the
 * newest unread event message (an item with its message).
 */
public class QuickCompassModel extends EventCompassModel {

    /**
     * Volatile, so a reader on another thread sees the values buildResults last wrote.
     */
    private volatile boolean happeningNow;
    private volatile boolean upcoming;

    public QuickCompassModel() {
        super();
    }

    /**
     * State comes back through the inherited readFromParcel; CREATOR builds models this way.
     */
    public QuickCompassModel(Parcel in) {
        readFromParcel(in);
    }

    /** True when the items are the user's sessions going on now. */
    public boolean isHappeningNow() {
        return happeningNow;
    }

    /** True when the items are the user's sessions still to come today. */
    public boolean isUpcoming() {
        return upcoming;
    }

    @Override
    protected List<ContentValues> buildResults() {
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(buildWhatsHappeningNowQuery(true));
        // The upcoming query runs only when no session is going on now.
        boolean now = !rows.isEmpty();
        boolean next = false;
        if (!now) {
            rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(buildUpcomingTodayQuery());
            next = !rows.isEmpty();
        }
        // Fresh list of zero or one row. The state test also accepts NULL because in SQL a NULL
        // state fails "!= ?" on its own, so messages whose state was never set would otherwise
        // count as read.
        if (!now && !next) {
            rows = new ArrayList<ContentValues>();
            Notification message = SyncObject.findFirstByCriteria(Notification.class, "state IS NULL OR state != ?",
                    new String[]{Notification.NotificationState.READ.value()}, "published_at DESC");
            if (message != null) {
                ContentValues row = new ContentValues();
                row.put("oid", message.getOid());
                row.put("message", message.getMessage());
                row.put("nx_url", message.getNxUrl());
                rows.add(row);
            }
        }
        // A message row has no start_datetime, and rows whose date getDate cannot produce are
        // skipped by the null check, so they carry no startTime.
        TimeZone tz = Event.getSelectedEventTimeZone();
        for (ContentValues row : rows) {
            Date start = SyncDateHelper.getDate(row.getAsString("start_datetime"), tz);
            if (start != null) {
                row.put("startTime", DateUtility.formatTimeOnly(start, tz));
            }
        }
        // Both flags false means the rows are the single message row, or empty.
        happeningNow = now;
        upcoming = next;
        return rows;
    }

    private String buildUpcomingTodayQuery() {
        String now = getDateNow();
        // Keeps the first ten characters (the date part of getDateNow's text) and appends the last
        // second of that day. The bounds are compared as text, so this works only while
        // start_datetime uses the same zero-padded date-time layout.
        String endOfDay = now.substring(0, 10) + " 23:59:59";
        // Activities the user bookmarked, scheduled or set a reminder for, starting after now and
        // no later than the end of today, earliest first; both bounds are written straight into
        // the SQL text.
        return String.format("SELECT pk AS _id, oid, location_name, activity_name AS name, activity_code, start_datetime, end_datetime " +
                "FROM v_all_activities " +
                "WHERE (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') " +
                "OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') " +
                "OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities')) " +
                "AND start_datetime > '%s' AND start_datetime <= '%s' ORDER BY start_datetime, end_datetime", now, endOfDay);
    }

    public static final Parcelable.Creator<QuickCompassModel> CREATOR = new Parcelable.Creator<QuickCompassModel>() {
        @Override
        public QuickCompassModel createFromParcel(Parcel in) {
            return new QuickCompassModel(in);
        }

        @Override
        public QuickCompassModel[] newArray(int size) {
            return new QuickCompassModel[size];
        }
    };
}
