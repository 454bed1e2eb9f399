package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of beacon region history, kept apart from the event databases. Its one
 * table is described by {@link BeaconHistoryTable}.
 */
public class BeaconsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "beacons.db";
    private static final int DATABASE_VERSION = 1;

    public BeaconsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        BeaconHistoryTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        BeaconHistoryTable.onUpgrade(database, oldVersion, newVersion);
    }
}
