package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Opens one database file of the app (the app database, or the database of one event) through
 * SQLCipher and keeps it open. The file lives at getFullDBPath(). When the file's version is
 * below the helper's, onUpgrade runs and the version is stamped. A helper that creates its file
 * (the app database) says so with createsDatabase(); an event database arrives as a downloaded
 * file, so without that file there is no database (null).
 */
public abstract class DatabaseHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /** The event and app database files are plain SQLite files; SQLCipher opens them with an empty key. */
    static final String PASSPHRASE = "";

    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private Context context;
    private SQLiteDatabaseHolder database;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.name = name;
        this.factory = factory;
        this.version = version;
        init(context);
    }

    /**
     * Loads the SQLCipher libraries and makes sure the folder of the database file exists.
     */
    protected void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SQLiteDatabase.loadLibs(this.context);
        String path = getFullDBPath();
        File folder = path == null ? null : new File(path).getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            CCLogger.error(TAG, "init", "unable to create the database folder " + folder);
        }
    }

    public abstract com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType();

    public abstract String getDBName();

    protected abstract String getFullDBPath();

    /** The event whose database this is, null for the app database. */
    protected String getEventOid() {
        return null;
    }

    protected Context getContext() {
        return context;
    }

    /** True when the helper makes its database file itself (onCreate) instead of finding it. */
    protected boolean createsDatabase() {
        return false;
    }

    /** Creates the tables of a new database; only called for helpers that create their file. */
    public void onCreate(SQLiteDatabaseHolder db) {
    }

    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        CCLogger.log(TAG, "onUpgrade", String.format("%s from version %s to %s", getDBName(), oldVersion, newVersion));
    }

    public int getVersion() {
        return version;
    }

    /**
     * The open database, or null when its file is missing (and not made here) or cannot be
     * opened.
     */
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        String path = getFullDBPath();
        if (path == null) {
            return null;
        }
        File file = new File(path);
        boolean isNew = !file.exists();
        if (isNew && !createsDatabase()) {
            CCLogger.warn(TAG, "getWritableDatabase", "no database file at " + path);
            return null;
        }
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, PASSPHRASE, factory);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "getWritableDatabase", "unable to open " + path, e);
            return null;
        }
        SQLiteDatabaseHolder holder = new SQLCipherDatabase(db);
        try {
            int currentVersion = db.getVersion();
            if (currentVersion != version) {
                holder.beginTransaction();
                try {
                    if (isNew || currentVersion == 0 && createsDatabase()) {
                        onCreate(holder);
                    } else if (currentVersion < version) {
                        onUpgrade(holder, currentVersion, version);
                    }
                    db.setVersion(version);
                    holder.setTransactionSuccessful();
                } finally {
                    holder.endTransaction();
                }
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        database = holder;
        return database;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            ((SQLiteDatabase) database.get()).close();
        }
        database = null;
    }

    /** Where the downloaded database file of the event is kept. */
    public static String getEventDBFullPathForOid(String eventOid) {
        if (eventOid == null) {
            return null;
        }
        return ApplicationDelegate.getContext().getDatabasePath(StorageManager.getEventDBName(eventOid)).getPath();
    }
}
