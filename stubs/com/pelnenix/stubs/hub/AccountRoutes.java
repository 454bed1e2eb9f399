/*
 * Stand-in for the app's back end (the "hub"): the account endpoints of the hub stand-in (issue
 * [core], AuthenticationHelper and friends) — the token exchange of a login (POST oauth/token: a
 * one-time code, handed out by the login page or by issueCode, for the access token and its user),
 * sign-out (POST api/v3/logout), joining an event's attendee list (POST <api_url>attendees/me: adds
 * the user to the event's attendees, which the user record then shows as a profile; an invite-only
 * event takes only the e-mails of its "_invitees"), and the profile photo (POST api/v3/user/avatar,
 * multipart field "avatar"; GET api/v3/user/avatar/{file}).
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccountRoutes implements HubRoute {

    private HubServer hub;
    /** one-time login codes → access token */
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> signedOut = new ArrayList<>();
    private final Map<String, byte[]> avatars = new HashMap<>();

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("POST", "oauth/token", this::token);
        hub.route("POST", "api/v3/logout", this::logout);
        hub.route("POST", "api/v3/events/{oid}/attendees/me", this::joinAttendees);
        hub.route("POST", "api/v3/user/avatar", this::uploadAvatar);
        hub.route("GET", "api/v3/user/avatar/{file}", this::avatar);
    }

    /** A one-time code for a good login of the user with that access token. */
    public synchronized String issueCode(String accessToken) {
        String code = "code-" + UUID.randomUUID();
        codes.put(code, accessToken);
        return code;
    }

    /** The access tokens that signed out, in order. */
    public synchronized List<String> signedOut() {
        return new ArrayList<>(signedOut);
    }

    private synchronized HubResponse token(HubRequest r) throws Exception {
        JSONObject body = r.json();
        if (!"authorization_code".equals(body.optString("grant_type"))) {
            throw new HubException(400, "unsupported grant_type");
        }
        String token = codes.remove(body.optString("code"));
        JSONObject user = hub.data().userForToken(token);
        if (user == null) {
            throw new HubException(401, "invalid or used code");
        }
        return HubResponse.ok(new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("user", new JSONObject(user.toString()).put("ident", user.getString("oid"))));
    }

    private synchronized HubResponse logout(HubRequest r) throws Exception {
        hub.data().requireUser(r);
        signedOut.add(r.accessToken());
        return HubResponse.ok(new JSONObject().put("signed_out", true));
    }

    private HubResponse joinAttendees(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject event = hub.data().requireEvent(r.param("oid"));
        String email = user.optString("email");
        if (event.optBoolean("invite_only") && !contains(event.optJSONArray("_invitees"), email)) {
            throw new HubException(403, "not invited to " + event.getString("oid"));
        }
        boolean visible = r.json().optBoolean("visible_on_attendee_list", true);
        JSONObject row = new JSONObject()
                .put("oid", event.getString("oid") + "-att-" + user.getString("oid"))
                .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
                .put("display_name", (user.optString("first_name") + " " + user.optString("last_name")).trim())
                .put("display_email", email).put("is_public", true).put("is_confirmed", true)
                .put("visible", visible).put("visible_on_attendee_list", visible);
        hub.group(SyncRoutes.class).changeRow(event.getString("oid"), "attendees", row);
        return HubResponse.ok(new JSONObject().put("attendee", row));
    }

    private HubResponse uploadAvatar(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        byte[] photo = filePart(r, "avatar");
        if (photo == null || photo.length == 0) {
            throw new HubException(400, "no avatar file");
        }
        String file = user.getString("oid") + "-" + UUID.randomUUID() + ".jpg";
        synchronized (this) {
            avatars.put(file, photo);
        }
        synchronized (hub.data()) {
            user.put("avatar_url", hub.url("api/v3/user/avatar/" + file));
        }
        return HubResponse.ok(new JSONObject().put("avatar_url", user.getString("avatar_url")));
    }

    private synchronized HubResponse avatar(HubRequest r) throws Exception {
        byte[] photo = avatars.get(r.param("file"));
        if (photo == null) {
            throw new HubException(404, "no avatar " + r.param("file"));
        }
        return new HubResponse(200, "image/jpeg", photo);
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** The content of the multipart/form-data part with that name, or null. */
    static byte[] filePart(HubRequest r, String name) throws HubException {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new HubException(400, "not a multipart form");
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so indexes are byte offsets
        String body = new String(r.bytes(), StandardCharsets.ISO_8859_1);
        int start = body.indexOf(boundary);
        while (start >= 0) {
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + boundary, start + boundary.length());
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = body.substring(start, headersEnd);
            if (headers.contains("name=\"" + name + "\"")) {
                return body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }
}
