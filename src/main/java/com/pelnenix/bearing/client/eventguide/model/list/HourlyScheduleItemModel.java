package com.pelnenix.bearing.client.eventguide.model.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs the hourly My Schedule list. Outside the detail view the rows are a fixed layout of 48
 * entries: hour headers and placeholder rows. The actual items are looked up by date and hour
 * through getGroupedScheduleItems.
 */
public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements Parcelable, ISectionedModel
{
    private static final String TAG = HourlyScheduleItemModel.class.getSimpleName();
        private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    //region Fields
    private List<ListItem<ScheduleItem>> _data;
    private String _search;
    private MyScheduleHandler handler = new MyScheduleHandler();
    // toggles between the hourly default view and the detail view
    private boolean isDetailView;
    /**
     * Built once and shared by every instance. getHourlySections returns this same list, so
     * outside the detail view _data is that shared list.
     */
    private static List<ListItem<ScheduleItem>> defaultScheduleListData;
    //endregion

    //region CREATOR
    public static final Creator<HourlyScheduleItemModel> CREATOR = new Creator<HourlyScheduleItemModel>()
    {
        @Override
        public HourlyScheduleItemModel createFromParcel(Parcel in)
        {
            return new HourlyScheduleItemModel(in);
        }

        @Override
        public HourlyScheduleItemModel[] newArray(int size)
        {
            return new HourlyScheduleItemModel[size];
        }
    };
    /**
     * Constructor
     */
    public HourlyScheduleItemModel() {
        this.isDetailView = false;
        // The first call builds and caches the list, so both fields then refer to the same object.
        HourlyScheduleItemModel.defaultScheduleListData = getHourlySections();
        this._data = getHourlySections();
    }
    /**
     * Constructor that restores this Model from a Parcel; outside the detail view the
     * hourly sections are used as the _data property.
     */
    public HourlyScheduleItemModel(Parcel in)
    {
        readFromParcel(in);
        // In the detail view _data stays unset until refreshData runs, so getCount reports 0 until
        // then.
        if (!this.isDetailView) {
            HourlyScheduleItemModel.defaultScheduleListData = getHourlySections();
            this._data = getHourlySections();
        }

    }
    //endregion

    //region Model Abstract Method Implementations
    @Override
    public int getCount()
    {
        return _data != null ? _data.size() : 0;
    }

    @Override
    public ListItem<ScheduleItem> getItem(int position)
    {
        ListItem<ScheduleItem> listItem = null;
        if (_data != null)
        {
            listItem = _data.get(position);
        }
        return listItem;
    }

    @Override
    public void loadWithMore(boolean more)
    {
        refreshData(null);
    }

    @Override
    public boolean isEmpty()
    {
        return this.getState() == ModelState.needsReload || _data.size() == 0;
    }

    @Override
    public boolean hasMore()
    {
        return false;
    }
    //endregion

    @Override
    public String getHeaderStringForPosition(int position) {

        return _data.get(position).getSectionHeader();
    }

    /**
     * Helper method that refreshes the data from the handler and signals data loading complete
     */
    public synchronized void refreshData(ADataSourceAdapter adapter)
    {
        // The query runs in the background and didFinishLoad is signalled from onPostExecute. The
        // adapter argument is not read.
        AsyncTask<Void, Void, Void> task =  new AsyncTask<Void, Void, Void>()
        {
            private List<ListItem<ScheduleItem>> detailData;
            @Override
            protected void onPreExecute()
            {
                // the delegates (list adapters) hear of the load on the main thread
                didStartLoad();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                List<ScheduleItem> data = handler.getMySchedule(_search);
                if (HourlyScheduleItemModel.DEBUG) CCLogger.log(TAG, "refreshData", String.format("isDetailView = %s, _search = %s, data size = %s", isDetailView, _search, data != null ? data.size() : "NULL") );

                // Detail view: one row per item, labelled with its start hour. The rows are
                // handed to _data on the main thread. If the handler returns null, _data keeps
                // its previous contents.
                if (isDetailView) { // show a given day's list
                    if (data != null) {
                        List<ListItem<ScheduleItem>> rows = new ArrayList<ListItem<ScheduleItem>>(data.size());
                        for (ScheduleItem item : data) {
                            rows.add(new ListItem<ScheduleItem>(ListItem.ListItemType.LIST_ITEM, DateUtility.formatScheduleHour(item.getStartDatetime()), item));
                        }
                        detailData = rows;
                    }
                } else {
                    // Hourly view: the row layout stays fixed and only the grouping is rebuilt.
                    // Rows then find their items by date and hour.
                    _data = getHourlySections();
                    initGroupedScheduleItems(data);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (detailData != null) {
                    _data = detailData;
                }
                didFinishLoad();
            }
        };
        task.execute();
    }

    /**
     * Helper method that returns a List of list items representing
     * a 24-hour representation of section headers and list for realizing the hourly layout
     */
    private List<ListItem<ScheduleItem>> getHourlySections() {

        Resources resources = ApplicationDelegate.getContext().getResources();

        String meridian;
        int hour;

        if (HourlyScheduleItemModel.defaultScheduleListData == null) {
            HourlyScheduleItemModel.defaultScheduleListData = new ArrayList<ListItem<ScheduleItem>>();

            // Each hour adds a header and then a placeholder row, so index 2*i is the header for
            // hour i. Labels: 0 gives 12 AM, 11 gives 11 AM, 12 gives 12 PM, 13 gives 1 PM, 23
            // gives 11 PM.
            for (int i = 0; i < 24; i++) {
                hour = i;
                meridian = resources.getString(R.string.my_schedule_meridian_am);
                if (i > 11) {
                    meridian = resources.getString(R.string.my_schedule_meridian_pm);
                }

                if (i > 12) {
                    hour = i - 12;
                }

                if (i == 0) {
                    hour = 12;
                }

                String hourString = resources.getString(R.string.my_schedule_hour_format, hour, meridian);
                HourlyScheduleItemModel.defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItem.ListItemType.SECTION_HEADER, hourString, null));
                HourlyScheduleItemModel.defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItem.ListItemType.LIST_ITEM, hourString, null));
            }
        }

        return HourlyScheduleItemModel.defaultScheduleListData;
    }

    /** The detail view lists the day's items one row each (no hour rows until the first load). */
    public void setDetailView(boolean detailView) {
        this.isDetailView = detailView;
        this._data = detailView ? new ArrayList<ListItem<ScheduleItem>>() : getHourlySections();
    }

    /**
     *  Simple getter/setter methods
     */
    public void setQuery(String search)
    {
        this._search = search;
    }
    public String getQuery()
    {
        return this._search;
    }

    /**
     * Static, so restoring any instance from a Parcel clears and refills it for all instances.
     */
    public static List<ScheduleItem> expandedScheduleItems = new ArrayList<ScheduleItem>();
    public static final Object lock = new Object();

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The read order must match writeToParcel: superclass state, then the detail flag as an
        // int, then the item array.
        HourlyScheduleItemModel.expandedScheduleItems.clear();

        this.isDetailView = (in.readInt() == 1);
        Parcelable[] list = in.readParcelableArray(ScheduleItem.class.getClassLoader());
        List<Parcelable> parcList = Arrays.asList(list);
        for(Parcelable parcelable : parcList){
            HourlyScheduleItemModel.expandedScheduleItems.add((ScheduleItem) parcelable);
        }

    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt((this.isDetailView)?1:0);
        ScheduleItem[] list = new ScheduleItem[0];
        list = HourlyScheduleItemModel.expandedScheduleItems.toArray(list);
        parcel.writeParcelableArray(list, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Outer key is the "yyyy-MM-dd" date joined directly to the "h a" hour, with no separator. The
     * inner map groups that hour's items by start time interval.
     */
    private Map<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>> groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();

    private void initGroupedScheduleItems(List<ScheduleItem> items) {
        if (items != null) {
            if (groupedScheduleItems == null) {
                groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
            }

            // Built while holding the shared static lock, so readers using the same lock never see
            // a half-filled map.
            synchronized (HourlyScheduleItemModel.lock) {
                // clean up existing Map before refreshing with new one
                groupedScheduleItems.clear();
                for (ScheduleItem item : items) {
                    if (item != null) {
                        Date startDate = item.getStartDatetime();
                        String date = DateUtility.formattedTimestamp("yyyy-MM-dd", startDate);
                        String hour = DateUtility.formattedTimestamp("h a", startDate);
                        String key = date + hour; // key is date + hour

                        Map<ScheduleItem.TimeInterval, List<ScheduleItem>> itemsGroupedByTimeInterval = groupedScheduleItems.get(key);
                        if (itemsGroupedByTimeInterval == null) {
                            itemsGroupedByTimeInterval = new HashMap<ScheduleItem.TimeInterval, List<ScheduleItem>>();
                            groupedScheduleItems.put(key, itemsGroupedByTimeInterval);
                        }

                        ScheduleItem.TimeInterval timeInterval = item.getStartTimeInterval();
                        // Items with no start time interval are not added, but their date+hour
                        // entry is still created and may stay empty.
                        if (timeInterval != null) {
                            // Check to make sure that the time interval exists within in the map
                            if (itemsGroupedByTimeInterval.get(timeInterval) == null) {
                                List<ScheduleItem> list = new ArrayList<ScheduleItem>();
                                itemsGroupedByTimeInterval.put(timeInterval, list);
                            }

                            // Add the item to the list
                            itemsGroupedByTimeInterval.get(timeInterval).add(item);
                        }
                    }
                }            }

        }
    }

    /**
     * @param date -- iso 8601 date (yyyy-MM-dd)
     * @param hour -- shorthand version of hour (h a)
     * @return Key/value specifying ScheduleItems by time interval within the given date & hour
     */
    public Map<ScheduleItem.TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String date, String hour) {
        // The caller must format date and hour exactly as initGroupedScheduleItems does. Returns
        // null when no item starts in that hour.
        return groupedScheduleItems.get(date+hour);
    }


}
