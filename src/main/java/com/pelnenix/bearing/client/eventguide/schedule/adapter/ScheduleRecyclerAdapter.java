/*
 * Shows schedule activity rows from a database cursor in a RecyclerView and lets the user toggle
 * whether each row is on the schedule. The adapter owns the cursor, the event time zone and the
 * formatters, and onCreateViewHolder hands them to each ViewHolder. onBindViewHolder moves the
 * shared cursor to the row's position and passes it to ViewHolder.setItem, which reads the columns
 * by name. Toggle taps go through one shared click listener to a ChangesTracker keyed by row
 * position, which asks the OnToggleListener whether to accept the change. Taps elsewhere on a row
 * send an nx URL built from the row's oid to a weakly held NxUrlListener.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.CursorIndexOutOfBoundsException;

public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();
    /**
     * Read once from DebugConstants when the class loads; it only gates verbose logging in
     * ViewHolder.onClick.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * One cursor serves every row: getItem repositions it, so a holder reads all its columns
     * inside setItem before the next bind moves it.
     */
    private Cursor cursor;
    private final TimeZone tz;
    /**
     * Null until setListener is called; each bind copies this same reference into the holder.
     */
    private WeakReference<NxUrlListener> listenerRef;
    /**
     * Null until setTracker is called or setCursor gets a different cursor; while it is null,
     * toggle taps do nothing and setItem shows only the cursor's own scheduled state.
     */
    private ChangesTracker tracker;
    /**
     * Kept so that setCursor can build a fresh tracker with it; changing it later does not affect
     * a tracker that already exists.
     */
    private ChangesTracker.OnToggleListener onToggleListener;
    /**
     * Copied into each holder on bind; when false, setItem hides the toggle button.
     */
    private boolean scheduleAddEnabled = true;

    private final DateFormat startEndTimePattern;
    private final String multiDayPattern;
    /**
     * Parses the start_datetime and end_datetime strings, reading them in the event time zone; a
     * single instance is shared by all holders.
     */
    private final SimpleDateFormat eventDateParser;

    /**
     * One listener serves every toggle button: it reads the row position and oid from the Bundle
     * tag that setItem attached, and flips the button's selected state only when the tracker
     * accepted the toggle. A rejected toggle is reverted inside the tracker, so the button and the
     * tracker stay in agreement.
     */
    private final View.OnClickListener scheduleToggleListener =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setItem attaches this tag and this listener together, so a button reaching this
                // point always carries a tag.
                Bundle tag = (Bundle) view.getTag();
                int pos = tag.getInt("pos");
                String oid = tag.getString("oid");
                if (tracker != null) {
                    if (tracker.toggle(pos, oid)) { // was able to toggle
                        view.setSelected(!view.isSelected());
                    }
                }
            }
    };

    public interface NxUrlListener {
        void onOpenUrl(String nxUrl);
    }

    /**
     * multiDayPattern is computed once here; a later change in date order or locale does not reach
     * this adapter.
     */
    public ScheduleRecyclerAdapter(Cursor cursor, TimeZone tz, DateFormat startEndTimePattern) {
        this.cursor = cursor;
        this.tz = tz;
        this.startEndTimePattern = startEndTimePattern;
        this.multiDayPattern = getMultiDayPattern();
        eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        eventDateParser.setTimeZone(tz);
    }

    public void setOnToggleListener(ChangesTracker.OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * A different cursor, including null, gets a fresh tracker, because positions recorded against
     * the old cursor's rows no longer apply; passing the same cursor keeps the recorded toggles.
     * The old cursor is not closed here, and the whole list is always rebound.
     */
    public void setCursor(Cursor cursor) {
        if (this.cursor != cursor) {
            setTracker(new ChangesTracker(onToggleListener));
        }
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Notifies only when the value actually changes, so a repeated call with the same value does
     * not trigger a full rebind.
     */
    public void enableScheduleAdd(boolean enabled) {
        if (scheduleAddEnabled != enabled) {
            scheduleAddEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    /**
     * @return a date pattern without the year to display for multi-day events.
     * in apis < 18 return "d MMM" or "MMM d" depending on the locale's date order.
     * in apis >= 18 return the localized best pattern for MMMd.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected String getMultiDayPattern() {
        String multidateFormat;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            char[] order = android.text.format.DateFormat.getDateFormatOrder(ApplicationDelegate.getContext());
            // Only the first field of the order is checked: day first gives "d MMM", month or year
            // first gives "MMM d". For example, an order of {'y','M','d'} yields "MMM d".
            if ('d' == order[0]) {
                multidateFormat = "d MMM";
            } else {
                multidateFormat = "MMM d";
            }
        } else {
            // The skeleton "MMMd" lets the platform choose the order and punctuation of month and
            // day for the locale.
            multidateFormat = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
        }
        return multidateFormat;
    }

    /**
     * Holders pick up the new reference on their next bind, not immediately.
     */
    public void setListener(NxUrlListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setTracker(ChangesTracker tracker) {
        this.tracker = tracker;
    }


    /**
     * Holds one row's views together with the formatters and callbacks needed to fill them. A tap
     * anywhere on the row opens the row's nx URL, while the toggle button is handled by the
     * adapter's shared listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {

        @InjectView(R.id.list_name)
        TextView name;

        @InjectView(R.id.list_location)
        TextView location;

        @InjectView(R.id.list_track)
        TextView track;

        @InjectView(R.id.list_track_circle)
        Circle circle;

        @InjectView(R.id.list_start_time)
        TextView startTime;

        @InjectView(R.id.list_start_date)
        TextView startDate;

        @InjectView(R.id.list_end_time)
        TextView endTime;

        @InjectView(R.id.list_end_date)
        TextView endDate;

        @InjectView(R.id.list_item_async_image)
        ImageView icon;

        @InjectView(R.id.list_add_schedule)
        ImageButton scheduleToggle;

        /**
         * Rebuilt on every setItem from the row that was bound; until the first bind it is null,
         * and a tap passes that null to the listener.
         */
        String nxUrl;
        /**
         * Starts false and is overwritten from the adapter on every bind, before setItem reads it.
         */
        private boolean scheduleAddEnabled;
        DateFormat format;
        String multidatyFormat;
        private final DateFormat dateParser;
        private final TimeZone tz;
        private WeakReference<NxUrlListener> nxUrlListenerRef;
        private ChangesTracker changesTracker;
        private View.OnClickListener scheduleToggleListener;

        public ViewHolder(View v, TimeZone tz, DateFormat startEndTimePattern, String multiDayPattern, DateFormat dateParser,
            View.OnClickListener scheduleToggleListener) {
            super(v);
            // Widget fields must be injected before anything touches them; the row's root view
            // then becomes the click target for onClick.
            ButterKnife.inject(this, v);
            v.setOnClickListener(this);
            this.format = startEndTimePattern;
            this.multidatyFormat = multiDayPattern;
            this.dateParser = dateParser;
            this.tz = tz;
            this.scheduleToggleListener = scheduleToggleListener;
        }


        /**
         * Returns null when rawDate does not match the parser's pattern; callers show an empty
         * time for null.
         */
        protected Calendar parseDate(String rawDate) {
            Date date;
            Calendar cal = null;
            try {
                date = dateParser.parse(rawDate);
                cal = GregorianCalendar.getInstance(tz);
                cal.setTime(date);
            } catch (ParseException e) {
                CCLogger.error(TAG, "parseDate: ", e.getMessage());
            }
            return cal;
        }

        private String generateUrl(Cursor cursor) {
            String baseTableName = "activities";

            String oidColumnName = "oid";
            String oid = cursor.getString(
                    cursor.getColumnIndex(oidColumnName));

            return "nx://detail" +
                    String.format("?tableName=%s&oid=%s",
                            baseTableName,
                            oid);
        }

        /**
         * Expects the cursor to be positioned on the row already, as getItem does. A null cursor
         * leaves the views showing the previous row's values. A CursorIndexOutOfBoundsException is
         * logged, and the views after the failing read keep their previous values.
         */
        public void setItem(Cursor cursor) {
            try {
                if (cursor != null) {

                    String activeColumnName = "activity_name";
                    name.setText(cursor.getString(
                            cursor.getColumnIndex(activeColumnName)));

                    String locationColumnName = "location_name";
                    location.setText(cursor.getString(
                            cursor.getColumnIndex(locationColumnName)));

                    String trackColumnName = "track_name";
                    track.setText(cursor.getString(cursor.getColumnIndex(trackColumnName)));

                    // Only this column is checked for presence; when it is missing, the circle
                    // keeps the color from whatever row was bound before.
                    int circleIndex = cursor.getColumnIndex("track_color");

                    if (circleIndex >= 0) {
                        circle.setColor(RGBColor.colorFromString(cursor.getString(circleIndex)));
                    } else {
                        CCLogger.warn(TAG, "setItem: ", "could not get index for track color field.");
                    }

                    String startColumnName = "start_datetime";
                    // A start time that fails to parse leaves startAsDate null and shows a blank
                    // time; the end time below works the same way.
                    Calendar startAsDate = parseDate(cursor.getString(cursor.getColumnIndex(startColumnName)));
                    if (startAsDate != null) {
                        startTime.setText(format.format(startAsDate.getTime()));
                    } else {
                        startTime.setText("");
                    }

                    String endColumnName = "end_datetime";
                    Calendar endAsDate = parseDate(cursor.getString(cursor.getColumnIndex(endColumnName)));
                    if (endAsDate != null) {
                        endTime.setText(format.format(endAsDate.getTime()));
                    } else {
                        endTime.setText("");
                    }

                    // Date labels appear only when both times parsed and fall on different days.
                    // For example, a start at 23:00 and an end at 01:00 the next day shows both
                    // dates, while a same-day event hides them.
                    if (!DateUtility.isSameDay(startAsDate, endAsDate) && startAsDate != null && endAsDate != null) {
                        startDate.setText(android.text.format.DateFormat.format(multidatyFormat, startAsDate));
                        endDate.setText(android.text.format.DateFormat.format(multidatyFormat, endAsDate));
                        // The visibility of both labels is changed together, based only on
                        // startDate, so the two labels always share one state.
                        if (startDate.getVisibility() != View.VISIBLE) {
                            startDate.setVisibility(View.VISIBLE);
                            endDate.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (startDate.getVisibility() != View.GONE) {
                            startDate.setVisibility(View.GONE);
                            endDate.setVisibility(View.GONE);
                        }
                    }

                    // Recomputed per bind, so onClick opens the URL of the row most recently bound
                    // to this holder.
                    nxUrl = generateUrl(cursor);

                    String assetUrlColumnName = "asset_url";
                    String iconAssetUrl = cursor.getString(cursor.getColumnIndex(assetUrlColumnName));
                    // A null asset URL hides the icon. Otherwise the image loads through Glide
                    // from the path returned by BucketUtil.parseBucketFlag.
                    if (iconAssetUrl != null) {
                        if (icon.getVisibility() != View.VISIBLE) {
                            icon.setVisibility(View.VISIBLE);
                        }
                        Glide.with(icon.getContext()).load(BucketUtil.parseBucketFlag(iconAssetUrl)).fitCenter().crossFade().into(icon);
                    } else {
                        if (icon.getVisibility() != View.GONE) {
                            icon.setVisibility(View.GONE);
                        }
                    }

                    if (scheduleAddEnabled) {
                        String scheduleOidColumnName = "schedule_item_oid";
                        String scheduleOid = cursor.getString(cursor.getColumnIndex(scheduleOidColumnName));
                        // A non-empty schedule_item_oid means the data already has this row on the
                        // schedule.
                        boolean isScheduled = !TextUtils.isEmpty(scheduleOid);
                        if (changesTracker != null) {
                            // A position already in the tracker inverts the cursor's state. An
                            // untracked scheduled row is recorded with its schedule oid. For
                            // example, on the first bind of a scheduled row at position 3, the
                            // position is not yet tracked, so put(3, scheduleOid) runs and the
                            // button shows as selected.
                            if (changesTracker.has(cursor.getPosition())) {
                                isScheduled = !isScheduled;
                            } else if (isScheduled) {
                                changesTracker.put(cursor.getPosition(), scheduleOid);
                            }
                        }
                        scheduleToggle.setSelected(isScheduled);
                        scheduleToggle.setVisibility(View.VISIBLE);
                        // The tag gives the shared listener the position and the activity oid from
                        // the "oid" column, not the schedule_item_oid.
                        Bundle b = new Bundle();
                        b.putInt("pos", cursor.getPosition());
                        String oid = "oid";
                        b.putString("oid", cursor.getString(cursor.getColumnIndex(oid)));
                        scheduleToggle.setTag(b);
                        scheduleToggle.setOnClickListener(scheduleToggleListener );
                    } else {
                        // A hidden button keeps any earlier tag and listener, but it cannot be
                        // tapped while it is gone.
                        scheduleToggle.setVisibility(View.GONE);
                    }
                }
            } catch (CursorIndexOutOfBoundsException e) {
                CCLogger.error(TAG, "setItem: ", e.getMessage());
            }
        }

        @Override
        public void onClick(View v) {
            if (DEBUG) CCLogger.verbose(TAG, "onClick: ", "position "+Integer.toString(getPosition()));
            if (getNxUrlListener() != null ) {
                getNxUrlListener().onOpenUrl(nxUrl);
            }
        }

        protected void setListenerRef(final WeakReference<NxUrlListener> listenerRef) {
            this.nxUrlListenerRef = listenerRef;
        }

        /**
         * Returns null when no reference has been set or the listener has been garbage collected.
         */
        protected NxUrlListener getNxUrlListener() {
            return nxUrlListenerRef != null ? nxUrlListenerRef.get() : null;
        }

        public void setChangesTracker(final ChangesTracker changesTracker) {
            this.changesTracker = changesTracker;
        }

        public void setScheduleToggleListener(View.OnClickListener listener) {
            this.scheduleToggleListener = listener;
        }

        public void enableScheduleAdd(boolean enabled){
            scheduleAddEnabled = enabled;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_schedule_nue, parent, false);
        // Holders share the adapter's formatters and parser instead of building their own.
        ViewHolder viewHolder = new ViewHolder(v, tz, startEndTimePattern, multiDayPattern, eventDateParser, scheduleToggleListener);
        // Any tracker set here is replaced on every bind anyway, since setCursor may swap the
        // tracker after the holder exists.
        viewHolder.setChangesTracker(tracker);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            // Per-adapter state is pushed into the holder on every bind, because setCursor,
            // setListener and enableScheduleAdd may have changed it since the holder was created
            // or last bound.
            vh.setChangesTracker(tracker);
            vh.setScheduleToggleListener(scheduleToggleListener);
            vh.setListenerRef(listenerRef);
            vh.enableScheduleAdd(scheduleAddEnabled);

            // getItem returns null for a null or closed cursor, and setItem then leaves the row as
            // it was.
            Cursor item = getItem(position);
            vh.setItem(item);
        }
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so no rows are bound from it.
        return (cursor != null && !cursor.isClosed()) ?  cursor.getCount() : 0;
    }

    protected Cursor getItem(int position) {
        Cursor itemCursor = null;
        if (cursor != null && !cursor.isClosed()) {
            // The result of moveToPosition is ignored, and the shared cursor itself is returned
            // already moved to this position.
            cursor.moveToPosition(position);
            itemCursor = cursor;
        }
        return itemCursor;
    }
}
