/*
 * Stand-in for the app's back end (the "hub"): the data the hub stand-in holds while it runs
 * (users by access token, the events of the directory). Endpoint groups read and change it;
 * groups with data of their own keep it in their HubRoute.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HubData {

    private final Map<String, JSONObject> usersByToken = new LinkedHashMap<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();

    public synchronized void addUser(String accessToken, JSONObject user) {
        usersByToken.put(accessToken, user);
    }

    public synchronized List<JSONObject> users() {
        return new ArrayList<>(usersByToken.values());
    }

    /** The user an access token belongs to, or null. */
    public synchronized JSONObject userForToken(String accessToken) {
        return accessToken == null ? null : usersByToken.get(accessToken);
    }

    /** The user of the request's token; 401 when the token is missing or unknown. */
    public JSONObject requireUser(HubRequest request) throws HubException {
        JSONObject user = userForToken(request.accessToken());
        if (user == null) {
            throw new HubException(401, "invalid or missing access token");
        }
        return user;
    }

    /** Adds or replaces an event record (keyed by its "oid"). */
    public synchronized void putEvent(JSONObject event) {
        events.put(event.optString("oid"), event);
    }

    public synchronized JSONObject event(String oid) {
        return events.get(oid);
    }

    /** The event with that oid; 404 when there is none. */
    public JSONObject requireEvent(String oid) throws HubException {
        JSONObject event = event(oid);
        if (event == null) {
            throw new HubException(404, "no event " + oid);
        }
        return event;
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events.values());
    }
}
