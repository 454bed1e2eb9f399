package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base of the event compass models (what is on now and next for the user). A load runs the
 * subclass's queries (buildResults) in the background and keeps the rows as JSON objects in data,
 * with their oids in oids.
 */
public abstract class EventCompassModel extends Model<JSONArray> implements Parcelable {

    private static final String TAG = EventCompassModel.class.getSimpleName();

    protected JSONArray data = new JSONArray();
    protected List<String> oids = new ArrayList<String>();

    /** The rows of one load, in display order. Runs off the UI thread. */
    protected abstract List<ContentValues> buildResults();

    @Override
    public int getCount() {
        return data == null ? 0 : data.length();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.optJSONObject(position);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void loadWithMore(boolean more) {
        setState(ModelState.loading);
        didStartLoad();
        new AsyncTask<Void, Void, List<ContentValues>>() {
            @Override
            protected List<ContentValues> doInBackground(Void... params) {
                try {
                    return buildResults();
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "loadWithMore", "could not load the compass rows", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<ContentValues> results) {
                if (results == null) {
                    setState(ModelState.error);
                    didFailLoadWithError("could not load the compass rows");
                    return;
                }
                JSONArray rows = new JSONArray();
                List<String> rowOids = new ArrayList<String>();
                for (ContentValues values : results) {
                    rows.put(toJSON(values));
                    if (values.getAsString("oid") != null) {
                        rowOids.add(values.getAsString("oid"));
                    }
                }
                data = rows;
                oids = rowOids;
                setState(ModelState.loaded);
                didFinishLoad();
            }
        }.execute();
    }

    private static JSONObject toJSON(ContentValues values) {
        JSONObject row = new JSONObject();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            try {
                row.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSON", "skipped " + entry.getKey(), e);
            }
        }
        return row;
    }

    /**
     * The activities going on now (started, not yet ended), ordered by start and end time. With
     * userItemsOnly just those the user bookmarked, scheduled or set a reminder for.
     */
    protected String buildWhatsHappeningNowQuery(boolean userItemsOnly) {
        String now = getDateNow();
        String sql = "SELECT pk AS _id, oid, location_name, activity_name AS name, activity_code, start_datetime, end_datetime, asset_path, asset_url " +
                "FROM v_all_activities WHERE start_datetime <= '%s' AND end_datetime > '%s' ";
        if (userItemsOnly) {
            sql += "AND (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') " +
                    "OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') " +
                    "OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities')) ";
        }
        sql += "ORDER BY start_datetime, end_datetime";
        return String.format(sql, now, now);
    }

    /** Now, written as the event database writes its times (the selected event's time zone). */
    protected String getDateNow() {
        return SyncDateHelper.formatForDB(new Date(), Event.getSelectedEventTimeZone());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
