package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Tells whether the app database on the device is from an older schema: it is then rebuilt from
 * scratch (recopied) the next time it opens, and what it holds is lost.
 */
public class DataMigrationManager {

    private static DataMigrationManager instance;

    public static synchronized DataMigrationManager getInstance() {
        if (instance == null) {
            instance = new DataMigrationManager();
        }
        return instance;
    }

    public boolean databaseRecopyNeeded() {
        File file = ApplicationDelegate.getContext().getDatabasePath(AppDatabaseOpenHelper.DB_NAME);
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase.loadLibs(ApplicationDelegate.getContext());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), DatabaseHelper.PASSPHRASE, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion() < AppDatabaseOpenHelper.VERSION;
        } finally {
            db.close();
        }
    }
}
