/*
 * Holds one messaging channel: its name, event oid, member users and the oids of users who block
 * it. It is built either directly or from the API's JSON object, and toJSON writes the same keys
 * back for storage. The JSON constructor passes name, event and users to the main constructor,
 * then fills the blocked set.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A PubNub channel between attendees of an event, as the messaging API describes it: its name, its
 * event, its users and the users who block it.
 */
public class MessagingChannel {

    private final String name;
    private final String eventOid;
    private final List<MessagingUser> users;
    /**
     * A set, so an oid repeated in "blocked_by" is kept once.
     */
    private final Set<String> blockedBy = new HashSet<String>();

    public MessagingChannel(String name, String eventOid, List<MessagingUser> users) {
        this.name = name;
        this.eventOid = eventOid;
        // A null list becomes an empty one, so getUsers and toJSON never meet null.
        this.users = users != null ? users : new ArrayList<MessagingUser>();
    }

    MessagingChannel(JSONObject json) throws JSONException {
        // Only "name" is required (getString throws JSONException without it); a missing
        // "event_oid" gives null and missing "users" gives no users.
        this(json.getString("name"), json.optString("event_oid", null), parseUsers(json.optJSONArray("users")));
        JSONArray blocking = json.optJSONArray("blocked_by");
        if (blocking != null) {
            for (int i = 0; i < blocking.length(); i++) {
                blockedBy.add(blocking.getString(i));
            }
        }
    }

    /**
     * A null array gives an empty list; each element must be an object with "oid", or
     * JSONException ends the parse.
     */
    private static List<MessagingUser> parseUsers(JSONArray json) throws JSONException {
        List<MessagingUser> users = new ArrayList<MessagingUser>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                users.add(new MessagingUser(json.getJSONObject(i)));
            }
        }
        return users;
    }

    JSONObject toJSON() throws JSONException {
        JSONArray usersJson = new JSONArray();
        for (MessagingUser user : users) {
            usersJson.put(user.toJSON());
        }
        return new JSONObject()
                .put("name", name)
                .put("event_oid", eventOid)
                .put("users", usersJson)
                .put("blocked_by", new JSONArray(blockedBy));
    }

    public String getName() {
        return name;
    }

    public List<MessagingUser> getUsers() {
        return users;
    }

    /**
     * @return true when the user with this oid blocks the channel.
     */
    public boolean isBlockedBy(String oid) {
        // A null oid answers false without touching the set.
        return oid != null && blockedBy.contains(oid);
    }

    @Override
    public String toString() {
        return name;
    }
}
