/*
 * Turns one JSON row into a model object by reflection, and turns a model back into a wrapped JSON
 * row. fromJSON unwraps a single-key object, creates the model with its no-argument constructor,
 * and maps JSON keys to columns through the AggregateMappable pairs. It converts each value by the
 * column's declared type, then lets the model add derived values. toJSON inverts the same pairs
 * and skips "pk" and null columns. Dates go out in the hub format.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between model objects and the JSON rows of the hub's user aggregate and up-sync
 * replies, which wrap each object under its singular name: {"schedule_item": {...}}. Models that
 * are AggregateMappable rename some JSON keys to their columns and fill in derived values.
 */
public class AggregateDeserializer {
    private static final String TAG = AggregateDeserializer.class.getSimpleName();

    /**
     * Builds an object of clazz from a wrapped ({"name": {...}}) or bare JSON object. Keys that are
     * no column of the model are ignored. Returns null when the model cannot be created.
     */
    public static SyncObject fromJSON(final Class<? extends SyncObject> clazz, final JSONObject json) {
        String objectName = null;
        JSONObject values = json;
        // Unwraps only a single key whose value is an object. {"schedule_item": {...}} gives
        // objectName "schedule_item"; {"title": "x"} stays bare with objectName null, and that
        // null is passed to getMappingFrom.
        if (json.length() == 1) {
            final String key = json.keys().next();
            if (json.optJSONObject(key) != null) {
                objectName = key;
                values = json.optJSONObject(key);
            }
        }

        final SyncObject object;
        try {
            final Constructor<? extends SyncObject> constructor = clazz.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used. Any failure here, such
            // as a missing constructor or an abstract class, makes fromJSON return null.
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            CCLogger.error(TAG, "fromJSON", "cannot create " + clazz.getSimpleName(), e);
            return null;
        }

        final Map<String, String> columnForKey = new HashMap<String, String>();
        if (object instanceof AggregateMappable) {
            final String[][] mapping = ((AggregateMappable) object).getMappingFrom(objectName);
            if (mapping != null) {
                for (String[] pair : mapping) {
                    // Pairs are {json key, column}. If two pairs share a json key, the later one
                    // wins.
                    columnForKey.put(pair[0], pair[1]);
                }
            }
        }

        final Map<String, Class<?>> types = object.propertyNamesAndTypes();
        final Set<String> utcColumns = object.propertyNamesForUTCDateColumns();
        final Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // An unmapped key is used as the column name unchanged. Keys whose column has no
            // declared type are skipped, and "pk" is never taken from JSON.
            final String column = columnForKey.containsKey(key) ? columnForKey.get(key) : key;
            final Class<?> type = types.get(column);
            if (type == null || "pk".equals(column)) {
                continue;
            }
            putValue(object, column, type, values.opt(key), utcColumns.contains(column));
        }

        // Runs after all columns are set, so the model can derive values from them; it receives
        // the unwrapped values.
        if (object instanceof AggregateMappable) {
            ((AggregateMappable) object).appendExtraDeserializedValues(values, objectName);
        }
        return object;
    }

    private static void putValue(final SyncObject object, final String column, final Class<?> type,
                                 final Object value, final boolean utc) {
        // A JSON null clears the column through the String overload.
        if (value == null || JSONObject.NULL.equals(value)) {
            object.put(column, (String) null);
        } else if (Boolean.class.equals(type)) {
            // Non-boolean values go through Boolean.valueOf on their text: "TRUE" gives true,
            // while 1 or "yes" give false.
            object.put(column, value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString()));
        } else if (Integer.class.equals(type) && value instanceof Number) {
            object.put(column, ((Number) value).intValue());
        } else if (Long.class.equals(type) && value instanceof Number) {
            object.put(column, ((Number) value).longValue());
        } else if (Double.class.equals(type) && value instanceof Number) {
            object.put(column, ((Number) value).doubleValue());
        } else if (Date.class.equals(type)) {
            final Date date = DateUtility.stringToDate(value.toString());
            // The column's UTC flag decides how the parsed date is stored. toJSON reads it back
            // the same way.
            if (utc) {
                object.putUTC(column, date);
            } else {
                object.putEventTimeZone(column, date);
            }
        } else if (List.class.equals(type) && value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final java.util.ArrayList<String> list = new java.util.ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
            object.put(column, list);
        } else {
            // Every other case is stored as text; a nested object, for example, becomes its JSON
            // string.
            object.put(column, value.toString());
        }
    }

    /**
     * The object's columns (local pk left out) as {"wrapper": {...}}, columns renamed back to the
     * JSON keys of an AggregateMappable model; dates in the hub's format.
     */
    public static JSONObject toJSON(final SyncObject object, final String wrapper) {
        final Map<String, String> keyForColumn = new HashMap<String, String>();
        if (object instanceof AggregateMappable) {
            final String[][] mapping = ((AggregateMappable) object).getMappingFrom(wrapper);
            if (mapping != null) {
                for (String[] pair : mapping) {
                    // Inverted to column → json key, so a column renamed on read gets its JSON
                    // name back on write.
                    keyForColumn.put(pair[1], pair[0]);
                }
            }
        }

        final JSONObject values = new JSONObject();
        final JSONObject toReturn = new JSONObject();
        final Set<String> utcColumns = object.propertyNamesForUTCDateColumns();
        try {
            for (Map.Entry<String, Class<?>> entry : object.propertyNamesAndTypes().entrySet()) {
                final String column = entry.getKey();
                // Null columns are left out entirely instead of being written as JSON null.
                if ("pk".equals(column) || object.get(column) == null) {
                    continue;
                }
                final String key = keyForColumn.containsKey(column) ? keyForColumn.get(column) : column;
                final Class<?> type = entry.getValue();
                if (Boolean.class.equals(type)) {
                    values.put(key, object.getAsBoolean(column));
                } else if (Date.class.equals(type)) {
                    final Date date = utcColumns.contains(column) ? object.getAsUTCDate(column) : object.getAsEventDate(column);
                    // A date column that reads back as null is omitted.
                    if (date != null) {
                        values.put(key, DateUtility.HUB_DATE_FORMATTER.format(date));
                    }
                } else {
                    values.put(key, object.get(column));
                }
            }
            toReturn.put(wrapper, values);
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", "cannot serialize " + object, e);
        }
        return toReturn;
    }
}
