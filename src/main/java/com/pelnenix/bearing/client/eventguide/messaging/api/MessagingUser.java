/*
 * Wraps a channel member's oid, read from and written to a JSON object whose one key is "oid"; the
 * JSON constructor throws JSONException when that key is missing.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One participant of a messaging channel, as the messaging API names it.
 */
public class MessagingUser {

    private final String oid;

    public MessagingUser(String oid) {
        this.oid = oid;
    }

    MessagingUser(JSONObject json) throws JSONException {
        this(json.getString("oid"));
    }

    public String getOid() {
        return oid;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("oid", oid);
    }

    @Override
    public String toString() {
        return oid;
    }
}
