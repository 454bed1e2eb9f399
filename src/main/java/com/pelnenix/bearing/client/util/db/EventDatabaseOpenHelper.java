package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Database helper for a single event database, identified by the event oid. Used for
 * creating and upgrading an event database.
 */
public class EventDatabaseOpenHelper extends DatabaseHelper {
    private String eventOid;

    public EventDatabaseOpenHelper(Context context, String eventOid) {
        // If the superclass constructor calls init, eventOid is still null at that point, so the
        // override skips it. init is then called again here, after the field is set.
        super(context, StorageManager.getEventDBName(eventOid), null, 1);

        this.eventOid = eventOid;
        init(context);
    }

    /**
     * Performs the initial setup of the helper, but only once the event oid is known.
     *
     * @param context The context used for initialization.
     */
    @Override
    protected void init(Context context) {
        // Initialisation is skipped until eventOid is set, because the database name and path both
        // depend on it.
        if (eventOid != null) {
            super.init(context);
        }
    }

    /**
     * Returns the context type of the Helper.
     *
     * @return DBContextType of this event database helper.
     */
    @Override
    public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
        return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
    }

    /**
     * Returns the Disk name in our File Storage.
     *
     * @return The name on disk of this database.
     */
    @Override
    public String getDBName() {
        return StorageManager.getEventDBName(eventOid);
    }

    /**
     * Returns the complete path to this event database.
     *
     * @return the Full path to this database.
     */
    @Override
    protected String getFullDBPath() {
        return DatabaseHelper.getEventDBFullPathForOid(eventOid);
    }

    @Override
    protected String getEventOid() {
        return eventOid;
    }

    /**
     * Adds the columns missing from older versions of the event database.
     *
     * @param db The database to upgrade.
     * @param oldVersion The version the database currently has.
     * @param newVersion The version to upgrade to.
     */
    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        // This performs the version upgrade as defined by the DatabaseHelper class.
        super.onUpgrade(db, oldVersion, newVersion);
        // The cases fall through on purpose, so a version 0 or 1 database gets all three steps in
        // order. Each step probes for its column first, so rerunning one does no harm.
        switch (oldVersion) {
            case 0:
            case 1: {
                try {
                    // The probe query throws SQLiteException when the column is missing, and that
                    // triggers the ALTER below.
                    db.rawQuery("SELECT visible_on_attendee_list FROM Attendees", null).close();
                } catch (SQLiteException e) {
                    // If the attendee dbs don't have this column, just add the column and clear out the attendees table
                    db.execSQL("ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");
                    // The existing attendee rows are dropped, along with the stored
                    // attendeesLastSyncDate setting.
                    db.execSQL(String.format("DELETE FROM %s", "attendees"));
                    db.execSQL(String.format("DELETE FROM %s where %s = '%s'", "event_settings", "attribute_name",
                            "attendeesLastSyncDate"));
                }
            }
            case 2: {
                try {
                    db.rawQuery("SELECT sort_index FROM Attendees", null).close();
                } catch (SQLiteException sqle) {
                    // Add a sort index column that will allow people to be sorted by an indexed amount.
                    db.execSQL("ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                }
            }
            case 3: {
                try {
                    db.rawQuery("SELECT lead_retrieval_survey_oid FROM organizations", null).close();
                } catch (SQLiteException sqle) {
                    // add lead_retrieval_survey_oid column used for lead retrieval
                    db.execSQL("ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
                }
            }
        }
    }

}
