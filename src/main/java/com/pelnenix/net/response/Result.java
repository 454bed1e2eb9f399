package com.pelnenix.net.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The body of a hub response. The body text is parsed as JSON: getObject() gives a JSONObject or
 * JSONArray for JSON bodies, the text itself for any other body, and null for an empty one.
 */
public class Result {

    private final String body;
    private final Object object;

    public Result(String body) {
        this.body = body;
        this.object = parse(body);
    }

    private static Object parse(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value;
            }
        } catch (JSONException e) {
            // not JSON: the text is the result
        }
        return body;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return body;
    }
}
