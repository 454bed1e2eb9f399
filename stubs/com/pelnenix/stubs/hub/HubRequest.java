/*
 * Stand-in for the app's back end (the "hub"): one request as the hub stand-in's handlers see it
 * (method, path, path parameters, decoded query, headers, body, the caller's access token).
 */
package com.pelnenix.stubs.hub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HubRequest {

    private final String method;
    private final String path;
    private final Map<String, String> pathParams;
    private final Map<String, List<String>> query;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    HubRequest(String method, String path, String rawQuery, Map<String, String> pathParams,
               Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.pathParams = pathParams;
        this.query = parseForm(rawQuery);
        this.headers = headers;
        this.body = body;
    }

    public String method() { return method; }

    public String path() { return path; }

    /** The segment matched by {name} in the route pattern. */
    public String param(String name) { return pathParams.get(name); }

    /** First value of a query parameter, or null. */
    public String query(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public List<String> queryAll(String name) {
        List<String> values = query.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** First value of a header (name case-insensitive), or null. */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public byte[] bytes() { return body; }

    public String body() { return new String(body, StandardCharsets.UTF_8); }

    /** The body as a JSON object: a JSON body as it is, a form body as name → value. */
    public JSONObject json() throws HubException {
        String text = body().trim();
        try {
            if (text.isEmpty()) {
                return new JSONObject();
            }
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            JSONObject form = new JSONObject();
            for (Map.Entry<String, List<String>> e : parseForm(text).entrySet()) {
                form.put(e.getKey(), e.getValue().get(0));
            }
            return form;
        } catch (JSONException e) {
            throw new HubException(400, "malformed JSON body");
        }
    }

    /**
     * The token the app sends: query access_token, else an "Authorization: Bearer" header, else
     * an access_token field of the body (some calls send it there).
     */
    public String accessToken() {
        String token = query("access_token");
        if (token == null) {
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                token = auth.substring("Bearer ".length()).trim();
            }
        }
        if (token == null && body.length > 0) {
            try {
                token = json().optString("access_token", null);
            } catch (HubException | IllegalArgumentException notJson) {
                // no token in the body
            }
        }
        return token;
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = map.get(name);
            if (values == null) {
                values = new ArrayList<>();
                map.put(name, values);
            }
            values.add(value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
