/*
 * Builds the list of day entries for a schedule day picker from the active event's start and end
 * dates. The list can be framed by a leading "before" entry and a trailing "after" entry for
 * sessions dated outside the event. refresh runs hasSessionsOutsideEvent off the main thread to
 * pick the mode, then calls initEvent and loadWithMore on the main thread to rebuild data. Each
 * position maps to an SQL selection clause and to a string identifier, and identifiers map back to
 * positions. The model can be written to and restored from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleSpinnerModel implements Parcelable {


    /**
     * Millisecond timestamps, one per position. With a before bucket, index 0 repeats the first
     * day's time, and with an after bucket the last index repeats the final day's time, so bucket
     * entries are told apart only by position and mode.
     */
    final List<Long> data = new ArrayList<>();
    Date startDate, endDate;
    private Uri uri;
    // 0 = no extra buckets, 1 = before bucket, 2 = after bucket, 3 = both
    private int mode = 0;
    private boolean useScheduledItems;
    private static final String TAG = ScheduleSpinnerModel.class.getSimpleName();

    public ScheduleSpinnerModel(final Uri uri) {
        this.uri = uri;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (list, start, end, uri
     * string, mode); changing one side alone corrupts every field after it.
     */
    public ScheduleSpinnerModel(final Parcel out) {
        out.readList(data, getClass().getClassLoader());
        startDate = new Date(out.readLong());
        endDate = new Date(out.readLong());
        uri = Uri.parse(out.readString());
        mode = out.readInt();
    }

    public int getCount() {
        return data.size();
    }

    public Date getItem(int position) {
        return new Date(data.get(position));
    }

    @Override
    public void writeToParcel(final Parcel in, final int i) {
        in.writeList(data);
        in.writeLong(startDate.getTime());
        in.writeLong(endDate.getTime());
        in.writeString(uri.toString());
        in.writeInt(mode);

    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<ScheduleSpinnerModel> CREATOR = new Parcelable.Creator<ScheduleSpinnerModel>() {
        @Override
        public ScheduleSpinnerModel createFromParcel(Parcel in) {
            return new ScheduleSpinnerModel(in);
        }

        @Override
        public ScheduleSpinnerModel[] newArray(int size) {
            return new ScheduleSpinnerModel[size];
        }
    };

    /**
     * Rebuilds data only once initEvent has set both dates; otherwise it logs a warning and data
     * keeps its previous contents.
     */
    public void loadWithMore() {
        if (startDate != null && endDate != null) {
            load(startDate, endDate);
        } else
            CCLogger.warn(TAG, "loadWithMore: ", "no start/end date specified");
    }

    /**
     * The end calendar takes the start calendar's zone so that isSameDay compares both in one
     * zone. Example with mode 3 and an event from the 10th to the 12th: the before entry (10th),
     * then the loop adds the 10th and 11th, then the 12th is added after the loop, then the after
     * entry (12th), giving five entries. A single-day event with mode 0 yields one entry.
     */
    private void load(final Date startDate, final Date endDate) {
        data.clear();

        final Calendar start = Calendar.getInstance();
        start.setTime(startDate);

        final Calendar end = Calendar.getInstance();
        end.setTimeZone(start.getTimeZone());
        end.setTime(endDate);

        // create buckets
        if (1 == mode || 3 == mode) {
            data.add(start.getTime().getTime());
        }
        // The loop ends once start is no longer before end or lands on the end day, so the end day
        // is added exactly once, by the line after the loop.
        if (!DateUtility.isSameDay(start, end)) {
            do {
                data.add(start.getTime().getTime());
                start.add(Calendar.DAY_OF_YEAR, 1);
            }
            while (start.before(end) && !DateUtility.isSameDay(start, end));
        }

        data.add(start.getTime().getTime());


        if (2 == mode || 3 == mode) {
            data.add(start.getTime().getTime());
        }
    }


    /**
     * True only for position 0, and only when mode is 1 or 3.
     */
    public boolean isBeforeBucket(int pos) {
        return (0 == pos && (1 == mode || 3 == mode));
    }

    /**
     * True only for the last index, and only when mode is 2 or 3.
     */
    public boolean isAfterBucket(int pos) {
        return (getCount() - 1 == pos && (2 == mode || 3 == mode));
    }

    /**
     * Each clause takes one argument. Bucket positions compare by date against it, and day
     * positions must match the yyyy-MM-dd text of start_datetime. A position at or beyond the size
     * throws, and negative positions are not checked here.
     */
    public String selectionForPosition(final int position) {
        if (position >= data.size()) {
            throw new IllegalArgumentException("position outside range! pos="
                    + position);
        }
        return isBeforeBucket(position) ? "date(start_datetime) < date(?)"
                : isAfterBucket(position) ? "date(start_datetime) > date(?)"
                : "strftime('%Y-%m-%d', start_datetime) = ?";
    }

    /**
     * Checks if schedule items appear outside of the event date range
     *
     * @param context context used to query the content resolver
     * @return 0 - none, 1 = before only, 2 = after only, 3 = both
     */
    protected int hasSessionsOutsideEvent(final Context context) {
        int ret = 0;

        final Event event = ActiveEventHelper.getActiveEvent(context);
        if (null == event) {
            return 0;
        }

        // Picks the schedule-items entity URI or the activity-tracks list URI according to
        // useScheduledItems.
        final Uri uri = useScheduledItems ? EventContentProvider.buildEntityUri(event,
                "schedule-items").build() : EventContentProvider.buildListUri(event,
                "activity-tracks").build();

        Cursor c1 = null, c2 = null;
        try {
            // Both boundaries are formatted with the shared day formatter, in whatever zone it
            // currently holds.
            final String end = DateUtility.DATE_ONLY_FORMATTER_DB.format(event.getEndDate());
            final String start = DateUtility.DATE_ONLY_FORMATTER_DB.format(event.getStartDate());

            // The first query counts sessions before the first event day, the second counts those
            // after the last.
            c1 = context.getContentResolver().query(uri, null, "date(start_datetime) < date(?)",
                    new String[]{start}, null);
            c2 = context.getContentResolver()
                    .query(uri, null, "date(start_datetime) > date(?)", new String[]{end}, null);

            // If either query returns null, the result stays 0 and no bucket is added.
            if (null != c1 && null != c2) {
                if (c1.getCount() == 0 && c2.getCount() == 0) {
                    ret = 0;
                } else if (c1.getCount() > 0 && c2.getCount() > 0) {
                    ret = 3;
                } else if (c1.getCount() > 0) {
                    ret = 1;
                } else {
                    ret = 2;
                }
            }
        } finally {
            // Both cursors are closed even when formatting or a query throws.
            if (null != c1)
                c1.close();
            if (null != c2) {
                c2.close();
            }
        }

        return ret;
    }

    /**
     * Maps an identifier from identifierForPosition back to a position. "before" gives 0, "after"
     * gives the last index only when an after bucket exists, and a date string gives the first day
     * entry on that date, skipping buckets because they repeat real days' times. An unmatched
     * date, or "after" with no after bucket, falls back to 0. A malformed date throws
     * ParseException.
     */
    public int positionForTime(final String identifier) throws ParseException {
        int ideal = 0;
        final Calendar currentEventDate = Calendar.getInstance();
        if ("before".equals(identifier)) {
            ideal = 0;
        } else if ("after".equals(identifier)) {
            if (2 == mode || 3 == mode)
                ideal = data.size() - 1;
            else
                ideal = 0;
        } else {
            currentEventDate.setTime(DateUtility.DATE_ONLY_FORMATTER_DB.parse(identifier));
            final Calendar workingDateCalendar = Calendar.getInstance();
            int startIndex = 0;
            for (int i = startIndex; i < data.size(); i++) {
                if (isAfterBucket(i) || isBeforeBucket(i))
                    continue;
                workingDateCalendar.setTime(new Date(data.get(i)));
                if (DateUtility.isSameDay(workingDateCalendar, currentEventDate)) {
                    ideal = i;
                    break;
                }
            }
        }

        return ideal;

    }

    /**
     * getItem runs first, so an out-of-range pos throws even for bucket positions. Day positions
     * give the date formatted with the shared day formatter, which positionForTime parses back.
     */
    public String identifierForPosition(final int pos) {
        final Date item = getItem(pos);
        return isBeforeBucket(pos) ? "before" :
                isAfterBucket(pos) ? "after" :
                        item instanceof Date ? DateUtility.DATE_ONLY_FORMATTER_DB.format(item) : null;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }


    /**
     * The cursor work runs on a background thread; setMode, initEvent and loadWithMore run in
     * onPostExecute, so data is rebuilt before doAfterLoad runs. doAfterLoad also runs when there
     * is no active event, with data left unchanged.
     */
    public void refresh(final Context context, final Runnable doAfterLoad) {
        final ScheduleSpinnerModel self = this;
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return hasSessionsOutsideEvent(context);
            }


            @Override
            protected void onPostExecute(Integer hasBeforeOrAfter) {
                super.onPostExecute(hasBeforeOrAfter);
                self.setMode(hasBeforeOrAfter);

                final Event event = ActiveEventHelper.getActiveEvent(context);
                if (null != event) {
                    initEvent(event);
                    loadWithMore();
                }
                if (null != doAfterLoad) {
                    doAfterLoad.run();
                }
            }
        }.execute();
    }

    /**
     * Must run before loadWithMore can build anything. It also changes the zone of
     * DATE_ONLY_FORMATTER_DB, a static formatter, so every later format or parse through it uses
     * the event's zone.
     */
    public void initEvent(Event event) {
        this.startDate = event.getStartDate();
        this.endDate = event.getEndDate();
        // Day keys name the event's days: its sessions are stored in its zone.
        DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));

    }
}
