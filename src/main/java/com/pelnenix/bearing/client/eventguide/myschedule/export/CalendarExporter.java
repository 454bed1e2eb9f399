/*
 * Copies the user's schedule into the device calendar through the CalendarContract provider.
 * createCalendar must run first: it looks up a local calendar that matches the account name and
 * the selected event's name, or inserts one, and keeps that calendar's row id in calendarId.
 * exportEvents then deletes every event in that calendar and inserts one per entry from
 * getFilteredScheduleItem. getCalendarEventCount counts the calendar's rows afterwards. While
 * calendarId is still -1, exportEvents returns false and getCalendarEventCount returns 0.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Copies my schedule of the selected event into the phone's calendar: a local calendar named after
 * the event (made once, in the event's colour, owned by the user's e-mail) gets one calendar event
 * per schedule entry; an export replaces what an earlier one wrote there.
 */
public class CalendarExporter {

    private static final String TAG = CalendarExporter.class.getSimpleName();

    private final Context context;
    /**
     * Row id of the calendar found or made by createCalendar. -1 means there is none yet or the
     * last attempt failed.
     */
    private long calendarId = -1;

    public CalendarExporter(Context context) {
        this.context = context;
    }

    /** The entries of my schedule that are exported: all that are not deleted and have a start. */
    public List<ScheduleItem> getFilteredScheduleItem() {
        // A NULL status fails the SQL inequality, so the IS NULL branch is what keeps entries that
        // never got a status. Results come back sorted by start_datetime.
        List<ScheduleItem> items = SyncObject.findByCriteria(ScheduleItem.class, "status IS NULL OR status <> ?",
                new String[]{ScheduleItem.Status.deleted.name()}, "start_datetime");
        List<ScheduleItem> filtered = new ArrayList<ScheduleItem>();
        // A null result from the query gives an empty list.
        if (items != null) {
            for (ScheduleItem item : items) {
                // Entries without a start are dropped because exportEvents reads the start time of
                // every entry it gets without a null check.
                if (item.getStartDatetime() != null) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    /** Finds or makes the event's calendar; false when the calendar provider refuses. */
    public boolean createCalendar(String accountName, int color) {
        Event event = Event.getSelectedEvent();
        // Without a selected event or an account name, nothing is looked up or made, and
        // calendarId keeps its last value.
        if (event == null || TextUtils.isEmpty(accountName)) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        String name = event.getName();
        // An existing local calendar counts only when the account name, the local account type and
        // the event's name all match, so events with different names get separate calendars.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? AND "
                        + CalendarContract.Calendars.NAME + " = ?",
                new String[]{accountName, CalendarContract.ACCOUNT_TYPE_LOCAL, name}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first match wins, and the finally block still closes the cursor on this
                    // early return.
                    calendarId = cursor.getLong(0);
                    return true;
                }
            } finally {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, event.getTimeZone());
        // The provider accepts new calendars only through the sync adapter form of the URI, which
        // carries caller_is_syncadapter and the account name and type as query parameters.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        try {
            Uri created = resolver.insert(uri, values);
            // The new row id is the last path segment of the returned URI; for example, a URI
            // ending in /12 gives 12. A null URI gives -1, and a segment that is not a number
            // throws a NumberFormatException, which the catch below turns into -1.
            calendarId = created == null ? -1 : Long.parseLong(created.getLastPathSegment());
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "createCalendar", "could not make the calendar", e);
            calendarId = -1;
        }
        return calendarId != -1;
    }

    /** Replaces the calendar's events with the schedule entries; false when writing fails. */
    public boolean exportEvents() {
        if (calendarId == -1) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Event event = Event.getSelectedEvent();
        // One zone is used for every inserted event: the selected event's zone, else the device
        // default.
        String timeZone = event != null && event.getTimeZone() != null ? event.getTimeZone() : TimeZone.getDefault().getID();
        try {
            // Every event of this calendar is deleted first, so a repeated export replaces the
            // entries rather than duplicating them.
            resolver.delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.CALENDAR_ID + " = ?",
                    new String[]{String.valueOf(calendarId)});
            for (ScheduleItem item : getFilteredScheduleItem()) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, titleOf(item));
                values.put(CalendarContract.Events.DTSTART, item.getStartDatetime().getTime());
                // An entry without an end becomes a zero-length event at its start, since the
                // provider requires DTEND for a non-recurring event.
                long end = item.getEndDatetime() != null ? item.getEndDatetime().getTime() : item.getStartDatetime().getTime();
                values.put(CalendarContract.Events.DTEND, end);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
                // Location and note are put only when present; otherwise those columns stay unset.
                if (item.getLocation() != null) {
                    values.put(CalendarContract.Events.EVENT_LOCATION, item.getLocation());
                }
                if (item.getNote() != null) {
                    values.put(CalendarContract.Events.DESCRIPTION, item.getNote());
                }
                resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            }
            return true;
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "exportEvents", "could not write the calendar events", e);
            return false;
        }
    }

    /** How many events the event's calendar holds now. */
    public int getCalendarEventCount() {
        if (calendarId == -1) {
            return 0;
        }
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)}, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // Only the cursor's row count is used, and the finally block closes the cursor.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** The entry's own name, else the name of its session. */
    private static String titleOf(ScheduleItem item) {
        if (!TextUtils.isEmpty(item.getName())) {
            return item.getName();
        }
        // The fallback applies only when the entry points at the activities table; its record oid
        // then looks up the session. Any other entry gets an empty title.
        Activity activity = "activities".equals(item.getEntityTableName())
                ? SyncObject.findFirstByOid(Activity.class, item.getEntityRecordOid()) : null;
        return activity != null ? activity.getName() : "";
    }
}
