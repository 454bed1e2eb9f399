package com.pelnenix.bearing.client.eventguide.model.list;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The days of an event, one Date per day from its start date to its end date (both included), each
 * at midnight in the event's time zone. Backs the day tabs of My Schedule. Loading reads the event's
 * dates as stored in the database and runs on the caller's thread, so the days are there as soon as
 * loadWithMore returns.
 */
public class EventDatesModel extends Model<List<Date>> {

    private static final String TAG = EventDatesModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private final Event event;
    private final List<Date> data = new ArrayList<Date>();

    public EventDatesModel(Event event) {
        this.event = event;
    }

    public List<Date> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    /**
     * Rebuilds the days from the event's start and end date. Without an event, or when either date
     * is missing, the model is loaded with no days.
     */
    @Override
    public void loadWithMore(boolean more) {
        didStartLoad();
        data.clear();

        Date start = event == null ? null : event.getStartDate();
        Date end = event == null ? null : event.getEndDate();

        if (start != null && end != null) {
            TimeZone tz = event.getTimeZone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(event.getTimeZone());
            Calendar day = Calendar.getInstance(tz);
            day.setTime(start);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            // An end date before the start still gives the start day.
            do {
                data.add(day.getTime());
                day.add(Calendar.DAY_OF_YEAR, 1);
            } while (!day.getTime().after(end));
        }

        if (DEBUG) CCLogger.log(TAG, "loadWithMore", String.format("event = %s, days = %s", event, data.size()));

        didFinishLoad();
    }
}
