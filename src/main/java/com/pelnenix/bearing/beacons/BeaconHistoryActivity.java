/*
 * Shows the history table newest first, one line of text per row, and reloads it whenever the
 * table changes. onCreate opens the database, installs a CursorAdapter, registers for the
 * history-changed local broadcast and starts loader 0. A broadcast or the Clear menu item restarts
 * that loader, whose background query hands a cursor to onLoadFinished for the adapter. The
 * receiver registered in onCreate is unregistered in onDestroy, so the two must stay paired.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;

import java.text.DateFormat;

/**
 * Diagnostic view of region enter/exit history.
 */
public class BeaconHistoryActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Opened once in onCreate and shared by the loader's background query and the Clear action.
     */
    private SQLiteDatabase db;
    private BroadcastReceiver changedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new BeaconsDatabase(this).getWritableDatabase();
        // The adapter starts with no cursor, so rows appear only after the first load finishes;
        // CursorAdapter needs the _id column the history table provides.
        setListAdapter(new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                StringBuilder sb = new StringBuilder();
                sb.append("Region "+cursor.getString(cursor.getColumnIndex("region")));
                // Each timestamp is appended only when its column is non-null, so a row entered
                // but not yet exited reads "Region X entered <date>" with no exit part; the longs
                // are formatted as epoch milliseconds.
                if (!cursor.isNull(cursor.getColumnIndex("entered")))
                    sb.append(" entered "+DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("entered"))));
                if (!cursor.isNull(cursor.getColumnIndex("exited")))
                    sb.append(" exited "+DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("exited"))));
                if (!cursor.isNull(cursor.getColumnIndex("notified")))
                    sb.append(" notified "+DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("notified"))));
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setText(sb.toString());
            }
        });
        // Kept in a field so onDestroy unregisters this same instance.
        BeaconHistoryTable.registerOnChangedReceiver(this, changedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reload the list when the history table changes
                if (!isFinishing()) {
                    getLoaderManager().restartLoader(0, null, BeaconHistoryActivity.this);
                }
            }
        });
        // restartLoader rather than initLoader means every onCreate, including one after a
        // configuration change, runs a fresh query.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.button_clear, 0, "Clear")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_clear) {
            // A null where clause deletes every row; notifyChanged then reaches this activity's
            // own receiver, which reloads the now empty list.
            db.delete("history", null, null);
            BeaconHistoryTable.notifyChanged(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader is made once the activity is finishing. loadInBackground queries the database
        // directly, so refreshes come from the broadcast receiver.
        return isFinishing() ? null : new CursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                return db.query("history", null, null, null, null, null, "_id DESC");
            }
        };
    }

    /**
     * swapCursor does not close the previous cursor; the loader owns and closes the cursors it
     * delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter)getListAdapter()).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter)getListAdapter()).swapCursor(null);
    }
}
