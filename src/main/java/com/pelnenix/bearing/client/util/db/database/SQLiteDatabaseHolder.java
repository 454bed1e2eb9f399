/*
 * Declares the database operations the app's data code calls, under the same names SQLiteDatabase
 * uses, so code such as ScansDatabase works against this type rather than a concrete database
 * class.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Interface to hide the way SQLiteDatabase is implemented
 */
public interface SQLiteDatabaseHolder {
    /**
     * Returns the wrapped database untyped; the caller must know its concrete class and cast to
     * it.
     */
    Object get();

    boolean isOpen();

    void execSQL(String sql);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    boolean yieldIfContendedSafely();

    boolean inTransaction();

    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    int delete(String table, String whereClause, String[] whereArgs);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    Cursor rawQuery(String sql, String[] selectionArgs);

    Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    long insert(String table, String nullColumnHack, ContentValues values);

    /**
     * SQLCipherDatabase passes conflictAlgorythm unchanged to SQLCipher's insertWithOnConflict,
     * which expects its CONFLICT_* constants.
     */
    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorythm);
}
