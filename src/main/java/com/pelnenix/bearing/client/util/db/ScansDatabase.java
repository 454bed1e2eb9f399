/*
 * Keeps a local table of scanned codes in a database opened through SQLCipher, and tells listeners
 * inside the app whenever that table changes. Each scan is inserted with the current time and an
 * uploaded_at of 0. Scans are read back either filtered by the selected event and the user's
 * submit URL, or as the set still awaiting upload. Once a scan is sent, updateScan stores its
 * upload time. Every read and write goes through the SQLiteDatabaseHolder returned by
 * getWritableDatabase(), and each add or update ends with a local broadcast that receivers
 * attached through registerReceiver pick up.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ScansDatabase extends SQLiteOpenHelper {

    public static final String TAG = ScansDatabase.class.getSimpleName();

    /**
     * Kept so that onDataChanged can reach the LocalBroadcastManager long after construction.
     */
    private Context context;

    public ScansDatabase(Context nContext) {
        super(nContext, "scans.db", null, 1);
        // SQLCipher's native libraries must be loaded before this helper opens any database.
        SQLiteDatabase.loadLibs(nContext);
        context = nContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create scan tables
        setUpDatabase(new SQLCipherDatabase(db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Drops the scans table before recreating it, so calling this on an existing database discards
     * every stored scan. The column order fixes the positions createScan reads: _id 0, raw_code 1,
     * scanned_at 2, uploaded_at 3, event_oid 4, submit_url 5, uuid 6.
     */
    public void setUpDatabase(SQLiteDatabaseHolder db) {
        db.execSQL("DROP TABLE IF EXISTS scans");

        db.execSQL("CREATE TABLE scans(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "raw_code" + " TEXT," +
                "scanned_at" + " INTEGER DEFAULT 0," +
                "uploaded_at" + " INTEGER DEFAULT 0," +
                "event_oid" + " TEXT," +
                "submit_url" + " TEXT," +
                "uuid" + " TEXT" +
                ")");
    }


    // CRUD

    /**
     * Adds scan info to the scans database.
     *
     * @param scan the new scan to add to the database
     * @return the same scan object
     */
    public Scan addScan(Scan scan) {
        SQLiteDatabaseHolder db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("raw_code", scan.getRawCode());
        // The scan time is taken here rather than from the Scan object. uploaded_at is left out,
        // so the column default of 0 marks the new row as not yet uploaded.
        values.put("scanned_at", System.currentTimeMillis());
        values.put("event_oid", scan.getEventOid());
        values.put("submit_url", scan.getSubmitUrl());
        values.put("uuid", scan.getOid());

        // The row id returned by insert becomes the scan's id, which updateScan later uses as its
        // key. SQLCipher returns -1 for a failed insert, and the wrapper returns 0 when it holds
        // no database.
        scan.setId(db.insert("scans", null, values));
        onDataChanged();
        return scan;
    }

    /**
     * Returns all scans associated with this submit url.
     *
     * @return List of all scans associated with a given submit url
     */
    public List<Scan> getScansForCurrentLeadGatherer() {
        List<Scan> scans = new ArrayList<Scan>();
        String query = "SELECT * FROM scans WHERE event_oid = ? AND submit_url = ? "
                + "ORDER BY scanned_at DESC";
        // String.valueOf turns a null event oid or submit URL into the text "null", so the query
        // then matches only rows holding that text, never SQL NULL.
        String[] args = new String[] { String.valueOf(Event.getSelectedEventOid()),
                String.valueOf(User.getInstance().getLeadSubmitUrl()) };

        Cursor cursor = getWritableDatabase().rawQuery(query, args);
        try {
            // The do/while loop only starts after moveToFirst succeeds, so an empty result, or a
            // null cursor from the wrapper, gives an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    scans.add(createScan(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return scans;
    }

    /**
     * Returns all unsynced scans to the API
     *
     * @return List of all scans that have yet to be synchronized to the server.
     */
    public List<Scan> getUnsyncedScans() {
        List<Scan> scans = new ArrayList<Scan>();
        // Rows whose uploaded_at is still the default 0 count as unsynced, and the newest scans
        // come first.
        String query = "SELECT * FROM scans WHERE uploaded_at = 0 ORDER BY scanned_at DESC";

        Cursor cursor = getWritableDatabase().rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    scans.add(createScan(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return scans;
    }

    /**
     * Updates the given scan.
     *
     * @param scan a pointer to the scan to be updated.
     */
    public int updateScan(Scan scan) {
        SQLiteDatabaseHolder db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("raw_code", scan.getRawCode());
        // Only raw_code and uploaded_at are written. Setting a non-zero uploaded_at removes the
        // row from getUnsyncedScans.
        values.put("uploaded_at", scan.getUploadedAt());

        // Returns the number of rows matched by _id, which is 0 when no row has that id. The
        // broadcast below is sent either way.
        int rows = db.update("scans", values, "_id = ?", new String[] { String.valueOf(scan.getId()) });
        onDataChanged();
        return rows;
    }

    // Private methods

    private Scan createScan(Cursor cursor) {
        // Reads columns by position, so this depends on SELECT * returning them in the order set
        // by the CREATE TABLE in setUpDatabase.
        return new Scan(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
                cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
    }


    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // This action string must match the one sent in onDataChanged, or the receiver never
        // fires.
        IntentFilter intentFilter = new IntentFilter("scans-database-changed");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    void onDataChanged() {
        Intent broadcastIntent = new Intent("scans-database-changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    SQLiteDatabaseHolder getWritableDatabase() {
        // Each call wraps, in a new SQLCipherDatabase, the database that SQLCipher's helper opens
        // with the passphrase StringUtility.convertBase64String produces from this constant.
        return new SQLCipherDatabase(getWritableDatabase(StringUtility.convertBase64String("YzYwMjQyYzYzOTQ5YzQ3ZDJjMzFjM2M1NjczZDFiMDQzN2Y1N2ExYjI3ODE3MzMyYmYwNWI0YTI2OGJjZDBjNgo")));
    }
}
