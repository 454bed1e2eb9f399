/*
 * Holds the history table's schema and a local broadcast that signals the table changed. Code that
 * modifies rows calls notifyChanged, and readers register a receiver with
 * registerOnChangedReceiver.
 */
package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class BeaconHistoryTable {

    static private String CHANGED = "BeaconHistoryChanged";
    /**
     * One Intent and one filter serve every send and registration; they share the action string,
     * which is what makes receivers match.
     */
    static private Intent changedIntent = new Intent(CHANGED);
    static private IntentFilter changedFilter = new IntentFilter(CHANGED);

    public static void registerOnChangedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, changedFilter);
    }
    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);
    }

    public static void onCreate(SQLiteDatabase database) {
        // region is unique, so the table holds at most one row per region.
        database.execSQL(
                "create table history("+
                        "_id integer primary key autoincrement, "+
                        "region string unique, "+
                        "entered long, exited long, notified long, "+
                        "event_oid varchar(255)"+
                        ");"
        );
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(BeaconHistoryTable.class.getSimpleName(), "erasing history table during upgrade from version "+oldVersion+" to "+newVersion);
        // Any version change discards all history rows instead of migrating them, then rebuilds
        // the empty table.
        database.execSQL("DROP TABLE IF EXISTS history");
        onCreate(database);
    }
}
