/*
 * Feeds a day-picker spinner from ScheduleSpinnerModel, labelling each entry with the weekday and
 * day of month in the active event's time zone, or with a before/after text for the model's edge
 * buckets. The constructor reads the active event and, only when one exists, creates the formatter
 * and initializes and loads the model. Observers are kept in a DataSetObservable, while refresh
 * hands updating to the model together with a caller-supplied Runnable.
 * initDaySpinnerDefaultPosition is a standalone helper that picks the default day as a database
 * date string.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleSpinnerAdapter implements SpinnerAdapter {

    private ScheduleSpinnerModel model;

    private final DataSetObservable dataSetObservable = new DataSetObservable();
    private SimpleDateFormat displayAsEventFormatter;


    public ScheduleSpinnerAdapter(Context context, ScheduleSpinnerModel model) {
        this.model = model;
        Event event = ActiveEventHelper.getActiveEvent(context);
        if (null != event) {
            initDatePattern(event);
            model.initEvent(event);
            model.loadWithMore();
        }
    }

    public ScheduleSpinnerModel getModel() {
        return model;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.schedule_spinner_dropdown, parent, false);
        }
        if (v instanceof TextView) {
            ((TextView)v).setText(displayableEventDate(position));
        }
        return v;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        return model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.schedule_spinner, parent, false);
        }
        if (v instanceof TextView) {
            ((TextView)v).setText(displayableEventDate(position));
        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty whatever the model's count is.
        return false;
    }

    protected void initDatePattern(final Event event) {
        // "EEEE d" gives the full weekday name and the day of month, for example "Monday 5" in an
        // English locale.
        displayAsEventFormatter = new SimpleDateFormat("EEEE d", Locale.getDefault());
        displayAsEventFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
    }

    public void refresh(final Context context, final Runnable notify) {
        model.refresh(context, notify);
    }

    public String getFormattedTime(int position) {
        // Items are cast to Date, so every item read here must be a Date or null.
        Date date = (Date) getItem(position);
        return DateUtility.DATE_ONLY_FORMATTER_DB.format(date);
    }


    /**
     * Creates a faked calendar for the given date in the time zone of the event.
     * @return the given date formatted as a database date, or the event start date
     * if the given date falls outside the event.
     */
    public static String initDaySpinnerDefaultPosition(final Event event, final Calendar now) {
        // Copies the year, month and day of now into a calendar in the event's zone, keeping that
        // calendar's current time of day. The result is then compared with the event's start and
        // end instants.
        final Calendar nowForEvent = Calendar.getInstance();
        nowForEvent.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
        nowForEvent.set(Calendar.YEAR, now.get(Calendar.YEAR));
        nowForEvent.set(Calendar.MONTH, now.get(Calendar.MONTH));
        nowForEvent.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

        long t = nowForEvent.getTimeInMillis();
        // Both bounds count as inside. For example, a now one day after the event's end falls back
        // to the event's start date.
        if (t > event.getEndDate().getTime() || t < event.getStartDate().getTime()) {
            t = event.getStartDate().getTime();
        }
        return DateUtility.DATE_ONLY_FORMATTER_DB.format(new Date(t));
    }


    String displayableEventDate(final int position) {
        Date date = (Date) getItem(position);
        final String displayable;
        // Bucket checks come before formatting, so the edge positions show a localized string
        // resource instead of a formatted date.
        if (model.isBeforeBucket(position)) {
            displayable = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.before_the_event);
        } else if (model.isAfterBucket(position)){
            displayable = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.after_the_event);
        } else {
            displayable = displayAsEventFormatter.format(date);
        }
        return displayable;
    }

}
