/*
 * Lists every row of the beacon_triggers table with its region, beacon ID, schedule, proximity,
 * notify setting and URL, with pull to refresh. onCreate moves the ListActivity's list view into a
 * SwipeRefreshLayout, installs a CursorAdapter and starts loader 0. A swipe restarts that loader,
 * and both onLoadFinished and onLoaderReset stop the refresh spinner. Only onCreate and a swipe
 * reload the list.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Diagnostic view of region list.
 */
public class BeaconRegionsActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Obtained from StorageManager in onCreate and queried on the loader's background thread.
     */
    private SQLiteDatabaseHolder db;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = StorageManager.getInstance().getWritableDatabase();
        swipe = new SwipeRefreshLayout(this);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLoaderManager().restartLoader(0, null, BeaconRegionsActivity.this);
            }
        });
        ((ViewGroup)getListView().getParent()).removeView(getListView());
        // The list view is detached from its default parent and re-added as the layout's single
        // child; -1 is MATCH_PARENT for both width and height.
        swipe.addView(getListView(), -1, -1);
        swipe.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        setContentView(swipe);
        setListAdapter(new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Every column is looked up by name, so the query must return all of them; the
                // region shown comes from the oid column.
                String region = cursor.getString(cursor.getColumnIndex("oid"));
                String start_at = cursor.getString(cursor.getColumnIndex("start_at"));
                String end_at = cursor.getString(cursor.getColumnIndex("end_at"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String proximity = cursor.getString(cursor.getColumnIndex("proximity"));
                String notify = cursor.getString(cursor.getColumnIndex("notify_when"));
                String uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
                Integer major = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
                Integer minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                // String concatenation turns a null column into the text "null", so a trigger
                // without a URL shows "URL: null"; the beacon ID reads uuid:major:minor.
                tv.setText(name+"\n"+
                        "    Region: "+region+"\n"+
                        "    Beacon ID: "+uuid+":"+major+":"+minor+"\n"+
                        "    Start: "+start_at+"\n"+
                        "    End: "+end_at+"\n"+
                        "    Proximity: "+proximity+"\n"+
                        "    Notify: "+notify+"\n"+
                        "    URL: "+url);
            }
        });
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                // The SQLite rowid is aliased to _id because CursorAdapter requires that column,
                // and * adds every real column. The finishing check runs on the background thread,
                // so a load racing with finish yields a null cursor.
                return isFinishing() ? null : db.query("beacon_triggers", new String[] {
                        "rowid _id", "*"
                }, null, null, null, null, null, null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter)getListAdapter()).swapCursor(data);
        // Stops the spinner whether the load came from a swipe or from the initial load in
        // onCreate.
        swipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter)getListAdapter()).swapCursor(null);
        swipe.setRefreshing(false);
    }
}
