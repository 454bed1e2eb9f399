/*
 * Builds the rows for a content slider from two database queries: activities happening now, then
 * upcoming activities the user has bookmarked, scheduled or set a reminder for. Each row is tagged
 * with a "header" value of "now" or "upcoming" so the two groups can be told apart. A delegate can
 * be attached to receive start and finish callbacks, which setLoading and setLoaded forward to it.
 * Parcel support writes the superclass fields and then the data array as a list of JSON strings,
 * and readFromParcel rebuilds them in the same order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartContentSliderModel extends EventCompassModel {
    private static final String TAG = SmartContentSliderModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * Optional receiver of load callbacks. While it is null, setLoading does nothing and setLoaded
     * only logs. Calls are not queued, so a delegate attached later misses earlier callbacks.
     */
    private ISmartContentSliderModelDelegate delegate;

    public SmartContentSliderModel() {
        super();
        // The list of oids always starts empty here.
        oids = new ArrayList<String>();
    }

    public void clearDelayedLoadDelegate() {
        if (DEBUG) CCLogger.log(TAG, "clearDelayedLoadDelegate", this + " clearing delegate " + delegate);
        delegate = null;
    }

    public void setDelayedLoadDelegate(ISmartContentSliderModelDelegate delegate) {
        if (DEBUG) CCLogger.log(TAG, "setDelayedLoadDelegate", this + " setting delegate to " + delegate);
        this.delegate = delegate;
    }

    public void setLoading() {
        if (delegate != null) {
            delegate.onStartLoad();
        }
    }

    public void setLoaded() {
        if (delegate != null) {
            if (DEBUG) CCLogger.log(TAG, "setLoaded", "Calling delayed load delegate.");
            delegate.onDelayedLoad();
        } else {
            if (DEBUG) CCLogger.log(TAG, "setLoaded", this + " unable to call delayed load delegate.");
        }
    }

    /**
     * Reads the superclass state and data first, then assigns oids a new empty list.
     */
    public SmartContentSliderModel(Parcel in) {
        readFromParcel(in);
        oids = new ArrayList<String>();
    }

    public static final Parcelable.Creator<SmartContentSliderModel> CREATOR
            = new Parcelable.Creator<SmartContentSliderModel>() {

        @Override
        public SmartContentSliderModel createFromParcel(Parcel in) {
            return new SmartContentSliderModel(in);
        }

        @Override
        public SmartContentSliderModel[] newArray(int size) {
            return new SmartContentSliderModel[size];
        }
    };

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // A fresh array is created on every read, so any rows the model held before are replaced.
        data = new JSONArray();

        List<String> strings = new ArrayList<String>();
        in.readStringList(strings);

        // A string that fails to parse ends the loop. Rows parsed before it stay in data and the
        // rest are dropped.
        try {
            for (String str : strings) {
                data.put(new JSONObject(str));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "Unable to read from parcel - " + e.getMessage());
        }

    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        super.writeToParcel(parcel, flag);


        try {
            if (data != null) {
                // Each row is sent as its JSON text, the same form readFromParcel parses back with
                // new JSONObject.
                List<String> strings = new ArrayList<String>();
                for (int i = 0; i < data.length(); i++) {
                    strings.add(data.get(i).toString());
                }

                parcel.writeStringList(strings);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "Unable to write to parcel - " + e.getMessage());
        }

    }

    @Override
    protected List<ContentValues> buildResults() {
        List<ContentValues> sliderContents = new ArrayList<ContentValues>();

        // The now rows are added before the upcoming rows, so the result lists the "now" group
        // first and the "upcoming" group after it.
        String query = buildWhatsHappeningNowQuery(true);
        List<ContentValues> nowStuff = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
        setHeaders(nowStuff, "now");
        sliderContents.addAll(nowStuff);

        query = buildWhatsUpcomingQuery();
        List<ContentValues> upcomingStuff = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
        setHeaders(upcomingStuff, "upcoming");
        sliderContents.addAll(upcomingStuff);

        return sliderContents;
    }

    /**
     * Changes the given ContentValues in place, adding or overwriting the "header" key on every
     * row.
     */
    private void setHeaders(List<ContentValues> results, String headerTag) {
        for (ContentValues cv : results) {
            cv.put("header", headerTag);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private String buildWhatsUpcomingQuery() {
        // Matches activity rows whose oid appears in bookmarks, schedule_items or reminders for
        // the activities table. The three tests are ORed against one row of v_all_activities, so
        // an activity linked from several tables is returned once. Results are ordered by start
        // time, then end time.
        final String sql = "SELECT pk AS _id, oid, location_name, activity_name AS name, activity_code, start_datetime, end_datetime, asset_path, asset_url " +
                "FROM v_all_activities " +
                "WHERE (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') " +
                "OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') " +
                "OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities')) " +
                "AND start_datetime >= '%s' ORDER BY start_datetime, end_datetime";

        // The current date text replaces %s inside quotes and is compared with start_datetime as a
        // value.
        return String.format(sql, getDateNow());
    }
}
