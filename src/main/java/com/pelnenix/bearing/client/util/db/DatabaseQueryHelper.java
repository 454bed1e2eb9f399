package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;

/**
 * Thin wrapper over the per-context writable database from StorageManager. Every call looks the
 * database up again. When none is available, calls return a neutral value (null cursor, 0 rows, -1
 * row id, or no action) instead of failing. SQL errors from SQLCipher or Android are rethrown as
 * DatabaseException.
 */
public class DatabaseQueryHelper {

    public static final String TAG = DatabaseQueryHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    public DatabaseQueryHelper() {

    }

    public List<ContentValues> resultsForQuery(String query) {
        return resultsForQuery(query, DBContext.DBContextType.EVENT);
    }

    /**
     * Always returns a list, never null. A missing database or an SQLCipher SQLException gives
     * whatever rows were read so far, possibly none. The cursor is closed in every case, so the
     * returned values do not depend on it.
     */
    public List<ContentValues> resultsForQuery(String query, DBContext.DBContextType contextType) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        Cursor cursor = null;
        try {
            cursor = cursorForRawQuery(query, contextType);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues eachRow = new ContentValues();
                    cursorRowToContentValues(cursor, eachRow);
                    // An empty ContentValues means cursorRowToContentValues skipped the row, so it
                    // is not added to the results.
                    if (eachRow.size() > 0) {
                        rows.add(eachRow);
                    }
                }
            }
        } catch (SQLException e) {
            CCLogger.error(TAG, "resultsForQuery: ", e.getLocalizedMessage(), e);
            ErrorTracker.logSilentException(this.getClass(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Executes the query, returning a {@link Cursor} over the result set.
     *
     * @param table         The name of the table to retrieve values from.
     * @param columns       A list of which columns to return. Passing null will return
     *                      all columns, which is discouraged to prevent reading data from
     *                      storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return, formatted as an SQL
     *                      WHERE clause (excluding the WHERE itself). Passing null will
     *                      return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                      will cause the rows to not be grouped.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @param limit         Limits the number of rows returned by the query,
     *                      formatted as LIMIT clause. Passing null denotes no LIMIT clause.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not synchronized,
     * see the documentation for more details.
     */
    public Cursor cursorForQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit, DBContext.DBContextType contextType) throws DatabaseException {
        // Returns null when no database is available for the context. Otherwise the caller owns
        // the cursor and must close it. HAVING is always null here.
        Cursor cursor = null;
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (database != null) {
            try {
                cursor = database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return cursor;
    }


    /**
     * Returns null when no database is available. A non-null cursor must be closed by the caller.
     * selectionArgs may be null when the SQL has no placeholders.
     */
    private Cursor cursorForRawQuery(String sql, String[] selectionArgs, DBContext.DBContextType contextType) {
        Cursor cursor = null;
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (database != null) {
            try {
                cursor = database.rawQuery(sql, selectionArgs);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return cursor;
    }

    /**
     * Overloads without a context type run against the EVENT database.
     */
    public Cursor cursorForRawQuery(String sql) {
        return cursorForRawQuery(sql, null, DBContext.DBContextType.EVENT);
    }

    public Cursor cursorForRawQuery(String sql, DBContext.DBContextType contextType) {
        return cursorForRawQuery(sql, null, contextType);
    }

    public Cursor cursorForRawQuery(String sql, String[] selectionArgs) {
        return cursorForRawQuery(sql, selectionArgs, DBContext.DBContextType.EVENT);
    }

    /**
     * Runs the query provided and returns the results as a QueryJSON array, iterable by cursor.
     *
     * @param query the query to execute and convert results to JSON
     * @return A populated {@link QueryJSONArray} object
     */
    public QueryJSONArray jsonResultsForQuery(String query) {
        return jsonResultsForQuery(query, DBContext.DBContextType.EVENT);
    }

    /**
     * Runs the query provided and returns the results as a QueryJSON array, iterable by cursor.
     *
     * @param query the query to execute and convert results to JSON
     * @return A populated {@link QueryJSONArray} object
     */
    public QueryJSONArray jsonResultsForQuery(String query, DBContext.DBContextType contextType) {
        return new QueryJSONArray(query, contextType);
    }

    /**
     * The database is handed over exactly as StorageManager returns it, possibly null. Beginning,
     * committing and ending any transaction is up to the operation. Its boolean result is passed
     * through unchanged.
     */
    public boolean executeInTransaction(DBContext.DBContextType contextType, DBTransaction operation) {
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        return operation.run(database);
    }

    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     *
     * @param distinct      true if you want each row to be unique, false otherwise.
     * @param table         The name of the table to query.
     * @param columns       A list of which columns to return. Passing null will
     *                      return all columns, which is discouraged to prevent reading
     *                      data from storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return, formatted as an
     *                      SQL WHERE clause (excluding the WHERE itself). Passing null
     *                      will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                      will cause the rows to not be grouped.
     * @param having        A filter declare which row groups to include in the
     *                      cursor, if row grouping is being used, formatted as an SQL
     *                      HAVING clause (excluding the HAVING itself). Passing null will
     *                      cause all row groups to be included, and is required when row
     *                      grouping is not being used.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @param limit         Limits the number of rows returned by the query, formatted as
     *                      LIMIT clause. Passing null denotes no LIMIT clause.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not
     * synchronized, see the documentation for more details.
     * @see Cursor
     */
    public Cursor query(DBContext.DBContextType contextType, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DatabaseException {

        // Logging is compiled in only when DebugConstants.DEBUG_SQL is set.
        if (DEBUG) {
            CCLogger.log(TAG, "query", String.format("contextType = %s, distinct = %s, table = %s, columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s", contextType, distinct, table, Arrays.toString(columns), selection, Arrays.toString(selectionArgs), groupBy, having, orderBy, limit));
        }

        Cursor cursor = null;

        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (database != null) {
            try {
                cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (SQLException | android.database.SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }

        // getCount forces the query to execute here, so debug builds pay for reading the result
        // set before it is returned.
        if (DEBUG) {
            CCLogger.log(TAG, "query", String.format("contextType = %s, table = %s, cursor = %s, cursor count = %s, distinct = %s, columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s", contextType, table, cursor, (cursor != null ? cursor.getCount() : "NULL"), distinct, Arrays.toString(columns), selection, Arrays.toString(selectionArgs), groupBy, having, orderBy, limit));
        }

        return cursor;
    }

    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     *
     * @param distinct      true if you want each row to be unique, false otherwise.
     * @param table         The name of the table to query.
     * @param columns       A list of which columns to return. Passing null will
     *                      return all columns, which is discouraged to prevent reading
     *                      data from storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return, formatted as an
     *                      SQL WHERE clause (excluding the WHERE itself). Passing null
     *                      will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                      will cause the rows to not be grouped.
     * @param having        A filter declare which row groups to include in the
     *                      cursor, if row grouping is being used, formatted as an SQL
     *                      HAVING clause (excluding the HAVING itself). Passing null will
     *                      cause all row groups to be included, and is required when row
     *                      grouping is not being used.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @param limit         Limits the number of rows returned by the query, formatted as
     *                      LIMIT clause. Passing null denotes no LIMIT clause.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not
     * synchronized, see the documentation for more details.
     * @see Cursor
     */
    public Cursor query(com.pelnenix.bearing.client.util.db.DBContext context, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DatabaseException {

        if (DEBUG) {
            CCLogger.log(TAG, "query", String.format("contextType = %s, distinct = %s, table = %s, columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s", context, distinct, table, Arrays.toString(columns), selection, Arrays.toString(selectionArgs), groupBy, having, orderBy, limit));
        }

        // Same as the DBContextType overload, but resolves the database from a DBContext instance.
        Cursor cursor = null;

        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(context);
        if (database != null) {
            try {
                cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (SQLException | android.database.SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "query", String.format("contextType = %s, table = %s, cursor = %s, cursor count = %s, distinct = %s, columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s", context, table, cursor, (cursor != null ? cursor.getCount() : "NULL"), distinct, Arrays.toString(columns), selection, Arrays.toString(selectionArgs), groupBy, having, orderBy, limit));
        }
        return cursor;
    }

    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     *
     * @param table         The name of the table to query.
     * @param columns       A list of which columns to return. Passing null will
     *                      return all columns, which is discouraged to prevent reading
     *                      data from storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return, formatted as an
     *                      SQL WHERE clause (excluding the WHERE itself). Passing null
     *                      will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                      will cause the rows to not be grouped.
     * @param having        A filter declare which row groups to include in the
     *                      cursor, if row grouping is being used, formatted as an SQL
     *                      HAVING clause (excluding the HAVING itself). Passing null will
     *                      cause all row groups to be included, and is required when row
     *                      grouping is not being used.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not
     * synchronized, see the documentation for more details.
     * @see Cursor
     */
    public Cursor query(DBContext.DBContextType contextType, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws DatabaseException {
        return query(contextType, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Query for an insert using the given conflict algorithm. {@link android.database.sqlite.SQLiteDatabase}
     */
    public long insertWithOnConflict(DBContext.DBContextType contextType, String tableName, String nullColumnHack, ContentValues initialValues, int conflictAlgorythm) throws DatabaseException {
        // Stays -1 when no database is available, which is also the value the database returns
        // when no row is inserted. conflictAlgorythm takes the SQLiteDatabase CONFLICT_*
        // constants.
        long rowId = -1;
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (database != null) {
            try {
                rowId = database.insertWithOnConflict(tableName, nullColumnHack, initialValues, conflictAlgorythm);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowId;
    }

    /**
     * Query for an insert. On conflict, abort. Throw exception on conflict, it is not ignored. {@link android.database.sqlite.SQLiteDatabase#insertOrThrow(String, String, android.content.ContentValues)}
     */
    public long insertOrThrow(DBContext.DBContextType contextType, String tableName, String nullColumnHack, ContentValues initialValues) throws DatabaseException {
        // Returns -1 only when no database is available; a conflict raises instead. Only
        // SQLCipher's SQLException is wrapped, and other exceptions propagate as they are.
        long rowId = -1;
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (database != null) {
            try {
                rowId = database.insertOrThrow(tableName, nullColumnHack, initialValues);
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowId;
    }

    /**
     * Builds a parameterized IN filter with one placeholder per value, e.g. column "oid" and
     * valueCount 3 give "oid IN (?,?,?)". A valueCount of zero or less gives an empty string, not
     * a clause.
     */
    private String buildWhereClause(String column, int valueCount) {
        String whereClause = "";
        if (valueCount > 0) {
            StringBuilder where = new StringBuilder(column).append(" IN (");
            for (int i = 0; i < valueCount; i++) {
                where.append("?,");
            }
            // Cuts the trailing "?," and closes with "?)", so the placeholder count always equals
            // valueCount and matches the bound array length.
            whereClause = where.toString().substring(0, where.toString().lastIndexOf("?,")) + "?)";
        }
        return whereClause;
    }

    public int delete(DBContext.DBContextType contextType, String tableName, String column, List<String> values) throws DatabaseException {
        int rowsDeleted = 0;
        // An empty list would build an empty filter. Skipping here keeps this overload from
        // running an unfiltered delete. deleteAll is the explicit path for clearing a table.
        if (values.isEmpty()) {
            CCLogger.warn(TAG, "delete: ", "called to delete without where filter. ignoring.");
        } else {
            String whereClause = buildWhereClause(column, values.size());
            rowsDeleted = delete(contextType, tableName, whereClause, values.toArray(new String[values.size()]));
        }
        return rowsDeleted;
    }

    public int deleteAll(DBContext.DBContextType contextType, String tableName) {
        // The (String[]) cast picks the four-argument delete over the List overload, since a bare
        // null would be ambiguous. Null where clause and null args leave the delete unfiltered.
        return delete(contextType, tableName, null, (String[]) null);
    }

    public int delete(DBContext.DBContextType contextType, String tableName, String whereClause, String[] whereArgs) throws DatabaseException {
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        // Stays 0 when no database is available, so 0 does not prove that no rows matched.
        int rowsDeleted = 0;

        if (database != null) {
            try {
                rowsDeleted = database.delete(tableName, whereClause, whereArgs);

            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowsDeleted;
    }

    public int update(DBContext.DBContextType contextType, String tableName, ContentValues values, String whereClause, String[] whereArgs) throws DatabaseException {
        // Stays 0 when no database is available. Otherwise it is the count reported by the
        // database.
        int rowsUpdated = 0;
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (database != null) {
            try {
                rowsUpdated = database.update(tableName, values, whereClause, whereArgs);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowsUpdated;
    }

    /**
     * Runs against the EVENT database. With no database available, nothing is executed and no
     * error is raised.
     */
    public void execSQL(String sql) {
        execSQL(DBContext.DBContextType.EVENT, sql);
    }

    public void execSQL(com.pelnenix.bearing.client.util.db.DBContext contextType, String sql) throws SQLException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (db != null) {
            try {
                db.execSQL(sql);
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
    }

    public void execSQL(DBContext.DBContextType contextType, String sql) throws SQLException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        if (db != null) {
            try {
                db.execSQL(sql);
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Copies the cursor's current row into values. The cursor must already be positioned on a row.
     * A null, closed or empty cursor is only logged, and values is left untouched.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) throws DatabaseException {
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            CCLogger.error(TAG, "cursorRowToContentValues: cursor null or invalid. cursor=" + cursor);

        } else {
            try {
                // SQLCipher cursors need SQLCipher's DatabaseUtils. Any other cursor goes through
                // the Android version.
                if (cursor instanceof net.sqlcipher.Cursor) {
                    net.sqlcipher.Cursor cipherCursor = (net.sqlcipher.Cursor) cursor;
                    DatabaseUtils.cursorRowToContentValues(cipherCursor, values);

                } else {
                    android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
                CCLogger.warn(TAG, "cursorRowToContentValues: attempting to load list while cursor is invalid. e=", e.getLocalizedMessage());
                throw new DatabaseException(String.format("%s", e.getLocalizedMessage()), e);
            }
        }
    }

    public void createFeedItemTable(String tableName) {
        // Drops any existing table first, so all of its rows are lost and the table is recreated
        // empty. tableName is concatenated as is, so it must be a bare identifier without quotes
        // or spaces.
        String DROP_FEED_TABLE = "DROP TABLE IF EXISTS " + tableName;
        execSQL(DBContext.DBContextType.EVENT, DROP_FEED_TABLE);

        String CREATE_FEED_TABLE = "CREATE TABLE " + tableName + " (pk INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "`oid` varchar(255) NOT NULL, "
                + "`verb` varchar(20) NOT NULL, "
                + "`published` datetime, "
                + "`actor` text, "
                + "`object` text, "
                + "`target` text, "
                + "`created_at` datetime, "
                + "`updated_at` datetime, "
                + "`updated_by` varchar(255), "
                + "`last_sync` datetime"
                + ")";

        if (DEBUG) CCLogger.log(TAG, "createFeedItemTable", "creating feed_items table");
        execSQL(DBContext.DBContextType.EVENT, CREATE_FEED_TABLE);
    }


    public void createMessageHistoryTable() {
        if (DEBUG) CCLogger.log(TAG, "createMessageHistoryTable", "Creating message_history table");
        // IF NOT EXISTS makes this repeatable: an existing message_history table and its rows are
        // kept.
        execSQL(DBContext.DBContextType.EVENT, "CREATE TABLE IF NOT EXISTS message_history (" +
                "`key_name` varchar(255) NOT NULL," +
                "`key_value` blob NOT NULL" +
                ")");
    }

    public void alterContactsTable() {
        // Adds is_linkedin_connection to contacts only if it is missing. Rows that already exist
        // take the column default.
        alterTable("contacts", "is_linkedin_connection", "boolean DEFAULT ('f')");
    }

    public void alterAttendeesTable() {
        // Adds ident to attendees only if it is missing. Rows that already exist get NULL for it.
        alterTable("attendees", "ident", "varchar(255)");
    }


    private void alterTable(String tableName, String columnToAlter, String type) {
        String PRAGMA = "PRAGMA table_info(`" + tableName + "`)";
        Cursor cursor = null;

        boolean foundColumn = false;
        try {
            cursor = cursorForRawQuery(PRAGMA);
            // A missing table yields no table_info rows, so foundColumn stays false and the ALTER
            // is still attempted. Its failure surfaces as a DatabaseException from execSQL.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // column 1 of table_info is the column name
                    String tmpName = cursor.getString(1);
                    if (columnToAlter.equals(tmpName)) {
                        foundColumn = true;
                        // The first match is enough; the scan stops and the cursor is closed in
                        // finally.
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!foundColumn) {
            CCLogger.warn(TAG, "alterTable", "Adding missing column '" + columnToAlter + "' - the event may be out of date and likely needs to be rebuilt.");
            String ALTER_CONTACTS_TABLE = "ALTER TABLE " + tableName + " ADD COLUMN `" + columnToAlter + "` " + type;
            execSQL(ALTER_CONTACTS_TABLE);
        }
    }

    public boolean isTableExists(String tableName, DBContext.DBContextType contextType) {
        boolean tableExists = true;
        // Single quotes are doubled to keep the name inside the string literal, e.g. O'Brien
        // becomes 'O''Brien'. String.valueOf turns a null name into the text "null", so a null
        // argument looks up a table literally named null instead of throwing.
        String tableExistsQuery = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'", String.valueOf(tableName).replace("'", "''"));

        // Goes through StorageManager's helper rather than this instance. A query failure is
        // logged inside resultsForQuery and returns an empty list, which is reported here as
        // false.
        List<ContentValues> listResults = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(tableExistsQuery + "", contextType);

        if (listResults != null) {
            if (listResults.size() <= 0) {
                tableExists = false;
            }
        } else {
            tableExists = false;
        }

        return tableExists;
    }

}
