package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleCardPageAdapter;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.ScheduleSectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One day of My Schedule, a page of SchedulePageAdapter: the user's schedule items of the day
 * (argument "date", yyyy-MM-dd) laid out hour by hour. The rows come from HourlyScheduleItemModel:
 * a header per hour, then a row holding the items that start in that hour. Tapping an item opens
 * its detail. With "scheduleViewType" myScheduleCardView the day shows one card per entry instead.
 */
public class MyScheduleListFragment extends ListViewFragment {

    private static final String TAG = MyScheduleListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private HourlyScheduleItemModel model;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setItemsCanFocus(true);
        setupDataSource(getArguments());
    }

    @Override
    protected void setupFastScroll() {
        // 48 fixed rows: no fast scroll thumb.
    }

    /** Cards ("scheduleViewType" myScheduleCardView) instead of the hourly list. */
    private boolean isCardView() {
        return getArguments() != null && "myScheduleCardView".equals(getArguments().getString("scheduleViewType"));
    }

    @Override
    protected int specifyContentViewId() {
        return isCardView() ? R.layout.view_my_schedule_cards : super.specifyContentViewId();
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        String date = parameters != null ? parameters.getString("date") : null;
        String timeZone = parameters != null ? parameters.getString("timeZone") : null;
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", String.format("date = %s, timeZone = %s", date, timeZone));

        model = new HourlyScheduleItemModel();
        model.setQuery(date);

        if (isCardView()) {
            // one card per entry of the day, swiped sideways
            model.setDetailView(true);
            ViewPager cards = (ViewPager) getView().findViewById(R.id.cc_my_schedule_cards_pager);
            ScheduleCardPageAdapter cardAdapter = new ScheduleCardPageAdapter(model, date, getActivity());
            cards.setAdapter(cardAdapter);
            cards.setOnPageChangeListener(cardAdapter);
            model.loadWithMore(false);
            return;
        }

        HourlyScheduleAdapter adapter = new HourlyScheduleAdapter(getActivity(), timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
        adapter.setDelegate(this);
        // hour headers with the "now" marker around the hours' rows
        ScheduleSectionedListDataSourceAdapter sectioned = new ScheduleSectionedListDataSourceAdapter(getActivity(), adapter, model,
                R.layout.list_header_my_schedule_hour, R.id.list_header_title, ActiveEventHelper.getActiveEvent(this));
        setListAdapter(sectioned);

        model.loadWithMore(false);
    }

    /** Reads the day's schedule items again (the day became the current page). */
    public void reload() {
        if (model != null && !model.isLoading()) {
            model.loadWithMore(false);
        }
    }

    /**
     * Rows of the hourly model: position 2*h is the header of hour h (drawn by the sectioned
     * adapter around this one), position 2*h+1 the items starting in hour h (found by the model's
     * date + "h a" key), earliest first.
     */
    static class HourlyScheduleAdapter extends ADataSourceAdapter<HourlyScheduleItemModel, ListItem<ScheduleItem>> {

        private final Context context;
        private final TimeZone timeZone;
        private final MyScheduleHandler handler = new MyScheduleHandler();

        HourlyScheduleAdapter(Context context, TimeZone timeZone) {
            this.context = context;
            this.timeZone = timeZone;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_my_schedule_hour, parent, false);
            }
            LinearLayout entries = (LinearLayout) convertView.findViewById(R.id.my_schedule_hour_entries);
            entries.removeAllViews();

            for (final ScheduleItem scheduleItem : itemsOfHour(position / 2)) {
                View entry = inflater.inflate(R.layout.list_item_my_schedule_entry, entries, false);
                ((TextView) entry.findViewById(R.id.my_schedule_entry_time)).setText(
                        DateUtility.formatTimeOnly(scheduleItem.getStartDatetime(), timeZone) + " - "
                                + DateUtility.formatTimeOnly(scheduleItem.getEndDatetime(), timeZone));
                ((TextView) entry.findViewById(R.id.my_schedule_entry_name)).setText(scheduleItem.getName());
                TextView location = (TextView) entry.findViewById(R.id.my_schedule_entry_location);
                location.setText(scheduleItem.getLocation());
                location.setVisibility(scheduleItem.getLocation() == null ? View.GONE : View.VISIBLE);
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = handler.getNxUrlForScheduleItem(scheduleItem);
                        if (getDelegate() != null && getDelegate().getActivity() != null && url != null) {
                            com.pelnenix.bearing.client.navigator.Navigator.getInstance().openUrl(url, getDelegate().getActivity());
                        }
                    }
                });
                entries.addView(entry);
            }
            return convertView;
        }

        /** The items starting in the given hour of the model's day, in start order. */
        private List<ScheduleItem> itemsOfHour(int hour) {
            List<ScheduleItem> items = new ArrayList<ScheduleItem>();
            HourlyScheduleItemModel model = getModel();
            if (model.getQuery() == null) {
                return items;
            }
            // The model keys its groups by "h a" formatted in the default zone, as here.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            String hourKey = DateUtility.formattedTimestamp("h a", calendar.getTime());

            Map<ScheduleItem.TimeInterval, List<ScheduleItem>> groups;
            synchronized (HourlyScheduleItemModel.lock) {
                groups = model.getGroupedScheduleItems(model.getQuery(), hourKey);
                if (groups != null) {
                    for (List<ScheduleItem> group : groups.values()) {
                        items.addAll(group);
                    }
                }
            }
            Collections.sort(items, new Comparator<ScheduleItem>() {
                @Override
                public int compare(ScheduleItem a, ScheduleItem b) {
                    return a.getStartDatetime().compareTo(b.getStartDatetime());
                }
            });
            return items;
        }
    }
}
