/*
 * Reads and writes one rating row, matched by entity table name and record oid. hasRating and
 * getRating share readRating, which returns null for a missing row, a NULL rating or a failed
 * query, so a read error looks like no rating (0). saveRating updates in place first and inserts
 * only when no row matched.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * The user's star rating of one record (table and oid), kept in the event database's ratings
 * table. A saved rating is marked as changed on the device ("C") so the user sync sends it.
 */
public class RatingManager {

    private static final String TAG = RatingManager.class.getSimpleName();
    private static final String TABLE = "ratings";
    /**
     * Its two placeholders are bound by args() in the same order: table name, then oid.
     */
    private static final String WHERE = "entity_table_name = ? AND entity_record_oid = ?";

    private final String tableName;
    private final String oid;

    public RatingManager(String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
    }

    /**
     * A stored 0 still counts as a rating; only a missing row or a NULL value does not.
     */
    public boolean hasRating() {
        return readRating() != null;
    }

    /** The saved rating, 0 when there is none. */
    public int getRating() {
        Integer rating = readRating();
        return rating != null ? rating : 0;
    }

    public void saveRating(int rating) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // One timestamp serves both updated_at and, on insert, created_at.
        String now = DateUtility.formatDatetimeForRESTURL(new Date());
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        values.put("updated_at", now);
        values.put("updated_by", "C");
        try {
            int updated = helper.update(DBContext.DBContextType.EVENT, TABLE, values, WHERE, args());
            // No row matched, so a new row is inserted with a fresh oid and the match columns,
            // alongside the rating and update fields already in values; existing rows keep their
            // oid and created_at.
            if (updated == 0) {
                values.put("oid", OidGenerator.generateOidString());
                values.put("created_at", now);
                values.put("entity_table_name", tableName);
                values.put("entity_record_oid", oid);
                helper.insertOrThrow(DBContext.DBContextType.EVENT, TABLE, "last_sync", values);
            }
        } catch (Exception e) {
            // Failures of either step are only logged, so the caller cannot tell that the rating
            // was not saved.
            CCLogger.error(TAG, "saveRating", "could not save the rating of " + tableName + "/" + oid, e);
        }
    }

    private Integer readRating() {
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT,
                    TABLE, new String[]{"rating"}, WHERE, args(), null, null, null);
            // moveToFirst is false on no rows; the isNull check keeps a NULL rating from reading
            // as 0 through getInt.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "readRating", "could not read the rating of " + tableName + "/" + oid, e);
        } finally {
            // Runs on the early return too, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private String[] args() {
        // String.valueOf turns a null field into the text "null", so the bind arguments never hold
        // null.
        return new String[]{String.valueOf(tableName), String.valueOf(oid)};
    }
}
