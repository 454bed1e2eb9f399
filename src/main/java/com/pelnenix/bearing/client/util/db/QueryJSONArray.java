package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a query as a JSON array: one JSONObject per row, keyed by column name, in cursor
 * order. Text, numbers and nulls keep their types; blobs are left out. The query runs when the
 * array is made; without a database the array is empty.
 */
public class QueryJSONArray extends JSONArray {

    private static final String TAG = QueryJSONArray.class.getSimpleName();

    public QueryJSONArray(String query, DBContext.DBContextType contextType) {
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, contextType);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(column, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(column, JSONObject.NULL);
                            break;
                        default:
                            break;
                    }
                }
                put(row);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "QueryJSONArray", "unable to convert row for query " + query, e);
        } finally {
            cursor.close();
        }
    }
}
