package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import de.greenrobot.dao.DbUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;

/**
 * Backs up an event database, selects the migration assets whose version prefix is newer than the
 * stored schema version, runs them in list order, and restores the backup if one fails.
 */
public class EventDatabaseMigrationUtility {

    public enum MigrationStatus {SUCCESS, OUT_OF_SPACE_ERROR, GENERAL_ERROR}

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();

    // ------------------------
    //  DEBUGGING
    // ------------------------
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DB_MIGRATION;

    // database to migrate
    private SQLiteDatabaseHolder db;

    // context object is held weakly
    private WeakReference<Context> contextRef;

    /**
     * Constructor to build event database migration utility, allowing the migration scripts to be
     * ran e.g. on the user's event database.
     *
     * @param context The application context.
     * @param db      The database to run the migration scripts against.
     */
    public EventDatabaseMigrationUtility(final Context context, final SQLiteDatabaseHolder db) {
        // The context is held weakly. If it has been collected before a later call, script listing
        // returns null and runMigration reports GENERAL_ERROR.
        this.contextRef = new WeakReference<Context>(context);
        this.db = db;

        // A null database is rejected with IllegalStateException, which migrateEventDatabase
        // catches and reports as GENERAL_ERROR.
        if (db == null) {
            throw new IllegalStateException("database cannot be null while migrating");
        }
    }

    /**
     * Constructor to migrate an event database by OID.
     *
     * @param context  The application context.
     * @param eventOid The oid of the event database to migrate.
     */
    public EventDatabaseMigrationUtility(final Context context, final String eventOid) {
        // The oid constructor ends in the same null check, so an event whose database cannot be
        // opened fails here.
        this(context, StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb(eventOid)));
    }

    /**
     * This method gets all the necessary migration scripts defined within {@code /assets/migrations}.
     * It then checks which scripts need to be run. Then all of the valid scripts will be returned.
     * If migration scripts are incorrectly labeled, then null will be returned from this function.
     *
     * @return A list of in order filenames to run.
     */
    public List<String> getMigrationScriptsToRun() {
        List<String> scriptsToRun     = null;
        final Context context         = this.contextRef.get();

        if (context == null) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - context was destroyed");
            return scriptsToRun;
        }
        else {
            String[] assets;
            try {
                AssetManager assetManager = context.getResources().getAssets();
                assets = assetManager.list( "migrations" );
            }
            catch (IOException ioe) {
                CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to error listing assets.", ioe);
                return scriptsToRun;
            }

            // check what should be ran
            try {
                // if the table does not exist, we can't determine which scripts to run, so run them all
                if (!schemaMigrationsTableExists()) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "getMigrationScriptsToRun", "Running all migration scripts.");
                    }

                    // When the schema_migrations table does not exist, file names are not
                    // validated and every asset is returned.
                    scriptsToRun = Arrays.asList(assets);
                }
                else {

                    int integerVersion = getSchemaVersion();
                    if (DEBUG) {
                        CCLogger.log(TAG, "getMigrationScriptsToRun",
                            "Running scripts to migrate from schema version = " + integerVersion);
                    }

                    // A version of 0 or below, including the -1 returned for an empty table,
                    // leaves scriptsToRun null, and the caller treats that as an error.
                    if (integerVersion > 0) {
                        scriptsToRun = new ArrayList<String>();
                        int assetLen = assets.length;

                        // sometimes, there are no assets!
                        if (assetLen > 0) {
                            for (String asset : assets) {
                                // For example, "0000000042_add_notes.sql" parses to 42.
                                int assetVersion = getVersionFromName(asset);
                                if (DEBUG) {
                                    CCLogger.log(TAG, "getMigrationScriptsToRun", "Verifying migration = " + asset);
                                }
                                if (assetVersion > 0) {
                                    // The comparison is strict, so a script whose version equals
                                    // the stored version is treated as already applied.
                                    if (integerVersion < assetVersion) {
                                        if (DEBUG) {
                                            CCLogger.log(TAG, "getMigrationScriptsToRun", "Adding migration = " + asset);
                                        }

                                        scriptsToRun.add(asset);
                                    }
                                }
                                else {
                                    // A single badly named asset rejects the whole list, even if
                                    // scripts before it were valid.
                                    CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to invalid script = " + asset);

                                    // null since we found an incorrectly labeled migration, the caller should display
                                    // a general error in this case!
                                    return null;
                                }
                            }
                        }
                        else {
                            if (DEBUG) {
                                CCLogger.log(TAG, "getMigrationScriptsToRun", "No migration scripts to run.");
                            }
                        }
                    }
                    else {
                        CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - schema version could not determined");
                    }
                }
            }
            catch (MigrationException me) {
                CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to migration error", me );
            }
        }

        return scriptsToRun;
    }

    /**
     * Helper function that verifies the migration file name to make sure it begins with
     * a 10 char version and ends with .sql to be considered valid. This function will
     * parse the name to get the version.
     *
     * @param name The name of the migration file.
     *
     * @return If valid, the version of the migration is parsed from the name, else -1.
     */
    int getVersionFromName(final String name) {
        int version = -1;
        // The name needs at least 14 characters: 10 version characters plus ".sql". Ten digits
        // above 2147483647 overflow int, fail to parse and give -1.
        if (name.endsWith(".sql") && name.length() >= ".sql".length() + 10) {
            // the first 10 digits of the filename is the version
            int beginIndex = 0;
            int endIndex = 10;
            String sVersion = name.substring(beginIndex, endIndex);
            try {
                version = Integer.parseInt(sVersion);
            }
            catch (NumberFormatException nfe) {
                CCLogger.error(TAG, "getVersionFromName", "Invalid version in name = " + name );
            }
        }

        return version;
    }

    /**
     * Get the current schema version.
     *
     * @return The current schema version. -1 is returned if it could not be read.
     */
    private int getSchemaVersion() {
        int version = -1;
        Cursor cursor = null;
        try{
            String query = "select version from schema_migrations";

            // Only the first row is read; if the table holds several rows, the others are ignored.
            cursor = this.db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                // An empty table leaves the version at -1.
                version = cursor.getInt(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Checks to see if the schema migrations table exists. This table is created via a migration
     * script and will not exist unless the script was ran, so it tells us whether the database has
     * been migrated before.
     *
     * @return True if exists, false otherwise.
     *
     * @throws MigrationException if the event database encountered sqlite disk i/o error.
     */
    private boolean schemaMigrationsTableExists() throws MigrationException {
        // this query will return 0 or 1 rows
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'schema_migrations'";
        boolean exists = false;

        Cursor cursor = null;

        try {
            cursor = this.db.rawQuery(query, null);
            // A count of zero means the table is absent, which makes the caller run every script.
            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        }
        catch (SQLiteDiskIOException dio) {
            // the database is likely in a corrupted state
            throw new MigrationException("Unable to check schema due to sqlite disk i/o error", dio);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Runs the given migration script, assumes it exists in the migrations folder.
     *
     * @return The status of the migration.
     */
    public MigrationStatus runMigration(final String migration) {
        MigrationStatus status = MigrationStatus.SUCCESS;
        final Context context  = this.contextRef.get();

        if (context == null) {
            // migration context was destroyed, application error
            status = MigrationStatus.GENERAL_ERROR;
        }
        else {
            // sqlite sql exception and ioexceptions may be thrown by this utility
            try {
                // assumes the migration exists in the migration folder so included in the path so it can be found
                String path = "migrations/" + migration;
                // The path is relative to the assets root, matching the folder that
                // getMigrationScriptsToRun lists.
                int numStatementsExecuted = DbUtils.executeSqlScript(context, this.db, path, true);
                if (DEBUG) {
                    CCLogger.log(TAG, "runMigration", "Successfully ran " + numStatementsExecuted + " statements in " + migration + " during migration.");
                }
            }
            catch (SQLException sql) {
                CCLogger.error(TAG, "runMigration", "Unable to run migration " + migration + " due to sql error.", sql);
                status = MigrationStatus.GENERAL_ERROR;
            }
            catch (IOException ie) {
                CCLogger.error(TAG, "runMigration", "Unable to run migration " + migration + " due to I/O error.", ie);
                status = MigrationStatus.GENERAL_ERROR;
            }
            catch (SQLiteException se) {
                CCLogger.error(TAG, "runMigration", "Unable to run migration " + migration + " due to sqlcipher error.", se);
                status = MigrationStatus.GENERAL_ERROR;
            }
        }

        return status;
    }

    /**
     * Makes a backup copy of the event database to be safe and allow a revert
     * when the migrations are ran.
     *
     * If the backup has a parent directory, it is checked to make sure that
     * there is still enough space left for the backup and just a little bit of buffer.
     *
     * @param src The file source.
     *
     * @param dest The destination file.
     *
     * @return The migration status, if the backup was made and if not what was the cause.
     */
    public MigrationStatus makeBackup(final File src, final File dest) {
        MigrationStatus status = MigrationStatus.SUCCESS;

        if (src == null || dest == null) {
            status = MigrationStatus.GENERAL_ERROR;
        }
        else{
            try{
                // make sure that enough space exists before writing it!
                File destDir           = dest.getParentFile();

                // At least 1000000 bytes of headroom beyond the source size is required. For
                // example, a 40 MB database needs about 41 MB free. A file with no parent
                // directory skips the space check.
                if (destDir == null  || destDir.getUsableSpace() >= (src.length() + 1000000L)){
                    // note: this does not protect against another thread grabbing that space
                    int numberBytesWritten = FileManager.copy(src, dest);
                    // Zero bytes copied counts as a failure, so an empty source file gives
                    // GENERAL_ERROR.
                    if (numberBytesWritten > 0) {
                        status = MigrationStatus.SUCCESS;
                    }
                    else{
                        status = MigrationStatus.GENERAL_ERROR;
                    }
                } else {
                    status = MigrationStatus.OUT_OF_SPACE_ERROR;
                }
            }
            catch(IOException ioe){
                // running out of space while copying is reported through the exception message
                String ioExceptionMessage = ioe.getMessage();
                // This test only matches this exact message text; any other wording is reported as
                // GENERAL_ERROR.
                if("No space left on device".equals(ioExceptionMessage)) {
                    status = MigrationStatus.OUT_OF_SPACE_ERROR;
                }
                else {
                    status = MigrationStatus.GENERAL_ERROR;
                }
            }
        }

        return status;
    }

    /**
     * Backs up the event database, runs the pending migration scripts against it and restores
     * the backup if any migration fails.
     */
    public static MigrationStatus migrateEventDatabase(Context context, String eventOid) {
        // Any path that does not set a status, including an exception, reports a general error.
        MigrationStatus status = MigrationStatus.GENERAL_ERROR;

        try {
            // instantiate migration utility
            EventDatabaseMigrationUtility utility = new EventDatabaseMigrationUtility(context, eventOid);

            // make backup of the event database in case migration fails
            String eventDbPath = DatabaseHelper.getEventDBFullPathForOid(eventOid);
            if(eventDbPath != null){
                File src = new File(eventDbPath);
                // The backup sits beside the database, with ".copy" appended to its name.
                String destinationName = eventDbPath + ".copy";
                File dest = new File(destinationName);

                status = utility.makeBackup(src, dest);
                if (status == MigrationStatus.SUCCESS) {
                    // Scripts are chosen only after the backup succeeds, so a failed backup never
                    // touches the database.
                    List<String> migrationScripts = utility.getMigrationScriptsToRun();
                    if (migrationScripts != null) {
                        // run each migration in order
                        for (String migrationScript : migrationScripts) {
                            // Stops at the first failed script; later scripts never run, and the
                            // status that triggers the restore is the failing one.
                            status = utility.runMigration(migrationScript);
                            // if a migration fails, we can automatically just revert and not try to proceed
                            if (status != MigrationStatus.SUCCESS) {
                                break;
                            }
                        }

                        // cleanup if something went wrong and revert db
                        if (status != MigrationStatus.SUCCESS) {

                            // if true, source was deleted successfully
                            if (src.delete()) {
                                // restore backup
                                if (dest.renameTo(src)) {
                                    dest.delete();
                                } else {
                                    // really tricky state since backup could not be restored!
                                    CCLogger.error(TAG, "migrateAndLaunchEvent", "Unable to restore backup = " + destinationName + " to source = " + eventDbPath);
                                }
                            } else {
                                // the source event database could not be deleted before restoring backup
                                CCLogger.error(TAG, "migrateAndLaunchEvent", "Unable to restore backup = " + destinationName + " to source = " + eventDbPath);
                            }
                        } else {
                            // migration successful!
                            dest.delete();
                        }
                    } else {
                        // invalid or incorrectly labeled migration
                        status = MigrationStatus.GENERAL_ERROR;
                    }
                }
            } else {
                // No path for this oid means no backup is possible, so migration is not attempted.
                status = MigrationStatus.GENERAL_ERROR;
            }

        }
        catch(IllegalStateException e){
            // This is reached by the null-database check in the constructor.
            CCLogger.error(TAG, "doInBackground: ", e.getMessage());
            status = MigrationStatus.GENERAL_ERROR;
        }

        return status;
    }

}
