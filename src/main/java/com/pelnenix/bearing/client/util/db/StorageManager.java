package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.HashMap;

/**
 * Owns the app's database connections: the app database and one database per downloaded event.
 * The EVENT context means the database of the event set with setEventDatabaseOid (the selected
 * event); a DBContext.EventDb names the database of any event. Connections stay open until
 * closeEventDatabase.
 */
public class StorageManager {

    private static StorageManager instance;

    private static volatile String eventDatabaseOid;

    /** The application the open helpers belong to; a new application starts with no open database. */
    private Context context;
    private final DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper();
    private AppDatabaseOpenHelper appDatabaseHelper;
    private final HashMap<String, EventDatabaseOpenHelper> eventDatabaseHelpers = new HashMap<String, EventDatabaseOpenHelper>();

    private StorageManager() {
    }

    private synchronized void checkApplication() {
        Context current = ApplicationDelegate.getContext();
        if (current != context) {
            context = current;
            appDatabaseHelper = null;
            eventDatabaseHelpers.clear();
        }
    }

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }

    public static String getEventDBName(String eventOid) {
        return "event_" + eventOid + ".db";
    }

    public static String getEventDatabaseOid() {
        return eventDatabaseOid;
    }

    /** Selects the event whose database (and files) the EVENT context means. */
    public static void setEventDatabaseOid(String eventOid) {
        eventDatabaseOid = eventOid;
        FileManager.setSelectedEventOid(eventOid);
    }

    /** The database of the selected event (null without one). */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return getWritableDatabaseForDBContext(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT);
    }

    public SQLiteDatabaseHolder getWritableDatabaseForDBContext(com.pelnenix.bearing.client.annotation.DBContext.DBContextType contextType) {
        if (contextType == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP) {
            return getAppDatabaseHelper().getWritableDatabase();
        }
        return getEventDatabase(eventDatabaseOid);
    }

    /** A null context means the selected event's database. */
    public SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext dbContext) {
        if (dbContext == null) {
            return getWritableDatabase();
        }
        if (dbContext.getDBContextType() == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP) {
            return getAppDatabaseHelper().getWritableDatabase();
        }
        return getEventDatabase(dbContext.getEventOid());
    }

    public synchronized void closeEventDatabase(String eventOid) {
        EventDatabaseOpenHelper helper = eventDatabaseHelpers.remove(eventOid);
        if (helper != null) {
            helper.close();
        }
    }

    private synchronized AppDatabaseOpenHelper getAppDatabaseHelper() {
        checkApplication();
        if (appDatabaseHelper == null) {
            appDatabaseHelper = new AppDatabaseOpenHelper(context);
        }
        return appDatabaseHelper;
    }

    private synchronized SQLiteDatabaseHolder getEventDatabase(String eventOid) {
        if (eventOid == null) {
            return null;
        }
        checkApplication();
        EventDatabaseOpenHelper helper = eventDatabaseHelpers.get(eventOid);
        if (helper == null) {
            helper = new EventDatabaseOpenHelper(context, eventOid);
            eventDatabaseHelpers.put(eventOid, helper);
        }
        return helper.getWritableDatabase();
    }
}
