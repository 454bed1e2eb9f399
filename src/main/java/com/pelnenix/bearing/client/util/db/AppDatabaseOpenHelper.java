/*
 * Describes the app database to DatabaseHelper: its file name and version, its path in the app's
 * database folder, and the fact that it is created here rather than downloaded. The schema is kept
 * in one array of table names paired with CREATE statements. onCreate runs the statements, and
 * onUpgrade drops every named table before running them again, so an upgrade discards all rows.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;


/**
 * Open helper of the app database (events directory, app settings, user profiles). Unlike an
 * event database it is made here. An older version is rebuilt from scratch (see DataMigrationManager).
 */
public class AppDatabaseOpenHelper extends DatabaseHelper {

    static final String DB_NAME = "app.db";
    /**
     * DataMigrationManager compares the file's stored version with this one; raising it makes the
     * next open drop and recreate every table.
     */
    static final int VERSION = 1;

    /** One table per APP model class (Event, AppSetting, UserProfile), with the columns it declares. */
    private static final String[] TABLES = {
            "events", "CREATE TABLE events (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255), created_at datetime,"
                    + " updated_at datetime, updated_by varchar(255), last_sync datetime, name varchar(255), short_name varchar(255),"
                    + " event_description text, time_zone varchar(255), start_date datetime, end_date datetime, sync_url varchar(255),"
                    + " database_url varchar(255), database_size varchar(255), asset_packages text, event_directory_icon_url varchar(255),"
                    + " event_url varchar(255), api_url varchar(255), event_thumb_url varchar(255), features text, invite_only boolean,"
                    + " locality varchar(255), venue varchar(255), published boolean, is_private boolean, is_hidden boolean,"
                    + " cc_branding boolean, checkin_disabled boolean, rating_disabled boolean, activity_scheduling_disabled boolean,"
                    + " is_downloaded boolean, event_secret varchar(255), feeds text, last_update datetime, hashtags text)",
            "app_settings", "CREATE TABLE app_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255), created_at datetime,"
                    + " updated_at datetime, updated_by varchar(255), last_sync datetime, attribute_name varchar(255),"
                    + " attribute_value text, user_setting boolean)",
            "user_profiles", "CREATE TABLE user_profiles (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255), created_at datetime,"
                    + " updated_at datetime, updated_by varchar(255), last_sync datetime, user_oid varchar(255), event_oid varchar(255),"
                    + " attendee_oid varchar(255), role varchar(255), is_blocked boolean, visible_on_attendee_list boolean,"
                    + " lead_submit_url varchar(255), lead_retrieval_survey_oid varchar(255))"
    };

    public AppDatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public DBContextType getDBContextType() {
        return DBContextType.APP;
    }

    @Override
    public String getDBName() {
        return DB_NAME;
    }

    @Override
    protected String getFullDBPath() {
        // With no context the path is null, and DatabaseHelper then opens no database.
        return getContext() == null ? null : getContext().getDatabasePath(DB_NAME).getPath();
    }

    @Override
    protected boolean createsDatabase() {
        // Returning true lets DatabaseHelper create a missing file and run onCreate for a new file
        // or one at version 0, instead of returning null.
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabaseHolder db) {
        // TABLES alternates name and statement, so the odd indexes hold the CREATE statements:
        // index 1 creates events, 3 creates app_settings and 5 creates user_profiles.
        for (int i = 1; i < TABLES.length; i += 2) {
            db.execSQL(TABLES[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        // The base class only logs the version change.
        super.onUpgrade(db, oldVersion, newVersion);
        // The even indexes hold the table names, and each table is dropped before onCreate
        // recreates it; a new table must be added as a name and statement pair for both loops to
        // handle it.
        for (int i = 0; i < TABLES.length; i += 2) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLES[i]);
        }
        onCreate(db);
    }
}
