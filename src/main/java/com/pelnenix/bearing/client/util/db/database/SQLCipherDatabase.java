/*
 * Adapts SQLCipher's SQLiteDatabase to the SQLiteDatabaseHolder interface by forwarding each call
 * to the wrapped instance. Every method first checks for a null database. In that case actions do
 * nothing, boolean checks return false, counts and row ids return 0, and queries return a null
 * cursor that callers must handle.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Handle SQLCipher Database connection.
 */
public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * May be null; each method below guards against that instead of failing.
     */
    private SQLiteDatabase db;


    public SQLCipherDatabase(SQLiteDatabase db) {
        this.db = db;
    }


    /**
     * Exposes the underlying net.sqlcipher SQLiteDatabase as a plain Object, so callers cast it to
     * reach features the interface lacks.
     */
    @Override
    public Object get() {
        return db;
    }


    @Override
    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    @Override
    public void execSQL(String sql) {
        if (db != null) {
            db.execSQL(sql);
        }
    }

    @Override
    public void beginTransaction() {
        if (db != null) {
            db.beginTransaction();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    @Override
    public void endTransaction() {
        if (db != null) {
            db.endTransaction();
        }
    }

    @Override
    public boolean yieldIfContendedSafely() {
        // Returns false both when there is no database and when SQLCipher did not yield.
        return db != null && db.yieldIfContendedSafely();
    }

    @Override
    public boolean inTransaction() {
        return db != null && db.inTransaction();
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Unlike insert, SQLCipher's insertOrThrow reports failure with an exception rather than
        // -1. Without a database it still returns 0.
        return db != null ? db.insertOrThrow(table, nullColumnHack, values) : 0;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db != null ? db.delete(table, whereClause, whereArgs) : 0;
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // A null cursor here means no database, as distinct from an empty result.
        return db != null ? db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit) : null;
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db != null ? db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy) : null;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db != null ? db.rawQuery(sql, selectionArgs) : null;
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db != null ? db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit) : null;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db != null ? db.update(table, values, whereClause, whereArgs) : 0;
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        // A return of 0 means no database, whereas SQLCipher itself returns -1 for a failed
        // insert.
        return db != null ? db.insert(table, nullColumnHack, values) : 0;
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        return db != null ? db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm) : 0;
    }

}
