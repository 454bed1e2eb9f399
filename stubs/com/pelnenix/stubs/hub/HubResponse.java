/*
 * Stand-in for the app's back end (the "hub"): one reply of the hub stand-in (status, content
 * type, extra headers, body). Errors go out as {"error": message, "status": code}.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HubResponse {

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    public HubResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A JSON reply; value is a JSONObject, a JSONArray or anything whose toString is JSON. */
    public static HubResponse json(int status, Object value) {
        return new HubResponse(status, "application/json; charset=utf-8",
                String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    public static HubResponse ok(Object value) {
        return json(200, value);
    }

    public static HubResponse error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public HubResponse header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public int status() { return status; }

    public String text() { return new String(body, StandardCharsets.UTF_8); }
}
