package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * The few facts about a signed-in user that the device-wide account keeps (email, ident, name,
 * icon), read from the hub's user record.
 */
public class StubUser {

    private final String email;
    private final String ident;
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String userIconUrl;

    /** From the hub's user object (or {"user": {...}}). */
    public StubUser(JSONObject json) {
        JSONObject user = json.optJSONObject("user") != null ? json.optJSONObject("user") : json;
        this.email = user.optString("email", null);
        this.ident = user.optString("ident", null);
        this.firstName = user.optString("first_name", null);
        this.lastName = user.optString("last_name", null);
        this.displayName = user.optString("display_name", null);
        this.userIconUrl = user.optString("avatar_url", null);
    }

    public String getEmail() {
        return email;
    }

    public String getIdent() {
        return ident;
    }

    public String getUserIconUrl() {
        return userIconUrl;
    }

    /** The display name, or one made from the names, or the email. */
    public String displayName() {
        String name = ContactablePerson.generateDisplayName(firstName, lastName, displayName);
        return name == null || name.length() == 0 ? email : name;
    }
}
