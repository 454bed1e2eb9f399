/*
 * Presents several cursors as one: positions run through each open member in the order added,
 * onMove finds the member holding a position and moves it there, and each getter forwards to that
 * member. Closed members are skipped in counting, moving and column names, so their rows drop out
 * of the positions. Closing closes every member.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Build;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over several cursors one after the other (the pages of a paged list) that can grow:
 * add appends the next page. Its notification Uri is the first page's.
 */
public class MutableMergeCursor extends AbstractCursor {

    private final List<Cursor> cursors = new ArrayList<Cursor>();
    /**
     * Set by onMove and null until a move lands on a row, so getters may only be called at a valid
     * position.
     */
    private Cursor current;

    /**
     * AbstractCursor skips onMove when asked for the position it already has; resetting mPos after
     * any member change makes the next move locate the row again.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPos = -1;
        }

        @Override
        public void onInvalidated() {
            mPos = -1;
        }
    };

    public MutableMergeCursor(Cursor[] cursors) {
        if (cursors != null) {
            for (Cursor cursor : cursors) {
                add(cursor);
            }
        }
    }

    /** Appends a page; false for null or a cursor already added. */
    public boolean add(Cursor cursor) {
        // Refusing a cursor already present keeps its rows from being counted twice.
        if (cursor == null || cursors.contains(cursor)) {
            return false;
        }
        cursors.add(cursor);
        cursor.registerDataSetObserver(observer);
        // Cursor.getNotificationUri exists only from KITKAT on; the first member with a URI sets
        // it, and later pages never replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getNotificationUri() == null
                && cursor.getNotificationUri() != null) {
            setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), cursor.getNotificationUri());
        }
        return true;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Cursor cursor : cursors) {
            // Recomputed on every call, so an added page or a closed member changes the count at
            // once.
            if (!cursor.isClosed()) count += cursor.getCount();
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        current = null;
        int start = 0;
        for (Cursor cursor : cursors) {
            if (cursor.isClosed()) continue;
            int count = cursor.getCount();
            // Example with pages of 20 and 15 rows, position 27: the first page covers 0 to 19,
            // start becomes 20, the second page covers 20 to 34, so it moves to its row 7.
            // Position 35 or more finds no page and returns false with current null.
            if (newPosition < start + count) {
                current = cursor;
                return cursor.moveToPosition(newPosition - start);
            }
            start += count;
        }
        return false;
    }

    @Override
    public String[] getColumnNames() {
        for (Cursor cursor : cursors) {
            // Columns come from the first open member, so every page must share them.
            if (!cursor.isClosed()) return cursor.getColumnNames();
        }
        return new String[0];
    }

    @Override
    public String getString(int column) {
        return current.getString(column);
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return current.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column);
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            // Each member's observer is removed before it is closed; super.close then marks this
            // cursor closed.
            cursor.unregisterDataSetObserver(observer);
            cursor.close();
        }
        super.close();
    }
}
