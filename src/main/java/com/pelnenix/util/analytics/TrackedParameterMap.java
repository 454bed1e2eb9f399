package com.pelnenix.util.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of one tracked action, keyed by {@link TrackedParameterType}. It is Serializable
 * (a HashMap), so it travels in Intents to the analytics service.
 */
public class TrackedParameterMap extends HashMap<TrackedParameterType, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The properties as the analytics service takes them: each key by its name; enum values
     * (contexts, values, types) by their name, collections and arrays as JSON arrays, other values as they are. Null values are left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<TrackedParameterType, Object> entry : entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey() == null || value == null) {
                continue;
            }
            try {
                json.put(entry.getKey().toString(), value instanceof Enum ? value.toString() : JSONObject.wrap(value));
            } catch (JSONException e) {
                // a non-finite number cannot be sent; it is left out
            }
        }
        return json;
    }
}
