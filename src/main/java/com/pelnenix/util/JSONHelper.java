package com.pelnenix.util;

import android.content.ContentValues;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONHelper {

    private static final String TAG = JSONHelper.class.getSimpleName();

    /**
     * Given a contentValue a jsonobject is created
     *
     * @param contentValues - values to copy, may be null
     * @return JSONObject, or null if contentValues is null
     */
    public static JSONObject contentValueToJSONObject(ContentValues contentValues) {
        JSONObject toReturn = null;

        if (contentValues != null) {
            toReturn = new JSONObject();

            Set<Map.Entry<String, Object>> s = contentValues.valueSet();
            Iterator<Map.Entry<String, Object>> itr = s.iterator();

            while (itr.hasNext()) {
                Map.Entry me = (Map.Entry) itr.next();

                try {
                    // Any entry JSONObject rejects is logged and skipped, and the remaining
                    // entries are still copied. A null value removes the key, so null-valued
                    // entries are absent from the result.
                    toReturn.put((String) me.getKey(), me.getValue());
                } catch (JSONException e) {
                    CCLogger.error(String.format("%s:contentValueToJSONObject failed to parse entry value. %s", JSONHelper.class.getSimpleName(), e));
                }
            }
        }

        return toReturn;
    }

    /**
     * @param A - first object to compare
     * @param B - second object to compare
     * @return True if both are equal. False if not equal or if we have encounter an error
     */
    public static boolean jsonEquals(JSONObject A, JSONObject B) {
        boolean toReturn = false;

        ObjectMapper mapper = new ObjectMapper();

        try {
            // Both objects are parsed into Jackson trees and compared by content, so key order
            // does not affect the result.
            JsonNode rootA = mapper.readTree(A.toString());
            JsonNode rootB = mapper.readTree(B.toString());

            toReturn = rootA.equals(rootB);

        } catch (IOException e) {
            CCLogger.error(TAG, "jsonEqual", "failed to parse json ", e);
        }

        // Also false when either side fails to parse.
        return toReturn;
    }

}
