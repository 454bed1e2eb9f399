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
        this.email = optStringOrNull(user, "email");
        this.ident = optStringOrNull(user, "ident");
        this.firstName = optStringOrNull(user, "first_name");
        this.lastName = optStringOrNull(user, "last_name");
        this.displayName = optStringOrNull(user, "display_name");
        this.userIconUrl = optStringOrNull(user, "avatar_url");
    }

    private static String optStringOrNull(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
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
