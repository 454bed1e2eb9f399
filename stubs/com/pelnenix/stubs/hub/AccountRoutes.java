/*
 * Stand-in for the app's back end (the "hub"): the account endpoints of the hub stand-in (those
 * AuthenticationHelper and friends call) — the plain login and sign-up pages (GET/POST
 * oauth/authorize and oauth/sign_up: a good e-mail and password send the browser to the redirect_uri
 * with a one-time code and auth_method=pelnenix, a new account (credential_status "pending"; the
 * sample users' are "merged") with its access_token; a wrong one shows the page
 * again with the error; sample passwords: ann@example.org "ann-password", bob@example.org
 * "bob-password"), the token exchange of a login (POST oauth/token: a one-time code, handed out by
 * the login page or by issueCode, for the access token and its user),
 * sign-out (POST api/v3/logout), joining an event's attendee list (POST <api_url>attendees/me: adds
 * the user to the event's attendees, which the user record then shows as a profile; an invite-only
 * event takes only the e-mails of its "_invitees"), and the profile photo (POST api/v3/user/avatar,
 * multipart field "avatar"; GET api/v3/user/avatar/{file}), the account and sharing-profile web
 * pages (GET account/edit, account/profile with the access_token: a form; POST saves it and sends
 * the browser to the redirect_uri), and the request for an invitation to an invite-only event (POST
 * api/v3/events/request_attendance: name and e-mail; result_code invitation_requested,
 * confirmation_resent for a repeated request, user_already_confirmed for an invitee).
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class AccountRoutes implements HubRoute {

    private HubServer hub;
    /** one-time login codes → access token */
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> signedOut = new ArrayList<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    /** e-mail → password, and → access token, of the accounts that can sign in on the login page */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokensByEmail = new HashMap<>();
    /** event oid → e-mails that asked for an invitation */
    private final Map<String, List<String>> inviteRequests = new HashMap<>();

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        passwords.put("ann@example.org", "ann-password");
        passwords.put("bob@example.org", "bob-password");
        tokensByEmail.put("ann@example.org", HubSampleData.ANN_TOKEN);
        tokensByEmail.put("bob@example.org", HubSampleData.BOB_TOKEN);
        // the sample users' event profiles belong to their login accounts
        for (JSONObject user : hub.data().users()) {
            synchronized (hub.data()) {
                try {
                    user.put("credential_status", "merged");
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        hub.route("GET", "oauth/authorize", r -> page(r, false, null));
        hub.route("POST", "oauth/authorize", this::login);
        hub.route("GET", "oauth/sign_up", r -> page(r, true, null));
        hub.route("POST", "oauth/sign_up", this::signUp);
        hub.route("POST", "oauth/token", this::token);
        hub.route("POST", "api/v3/logout", this::logout);
        hub.route("POST", "api/v3/events/{oid}/attendees/me", this::joinAttendees);
        hub.route("POST", "api/v3/user/avatar", this::uploadAvatar);
        hub.route("GET", "api/v3/user/avatar/{file}", this::avatar);
        hub.route("GET", "account/edit", r -> accountPage(r, "account"));
        hub.route("POST", "account/edit", r -> saveAccountPage(r, "account"));
        hub.route("GET", "account/profile", r -> accountPage(r, "profile"));
        hub.route("POST", "account/profile", r -> saveAccountPage(r, "profile"));
        hub.route("POST", "api/v3/events/request_attendance", this::requestAttendance);
    }

    /** A one-time code for a good login of the user with that access token. */
    public synchronized String issueCode(String accessToken) {
        String code = "code-" + UUID.randomUUID();
        codes.put(code, accessToken);
        return code;
    }

    /** Lets the user of that access token sign in on the login page with the password. */
    public synchronized void setPassword(String accessToken, String password) throws HubException {
        JSONObject user = hub.data().userForToken(accessToken);
        if (user == null) {
            throw new HubException(404, "no user for " + accessToken);
        }
        String email = user.optString("email").toLowerCase(Locale.US);
        passwords.put(email, password);
        tokensByEmail.put(email, accessToken);
    }

    /** The login or sign-up form; the redirect_uri travels in a hidden field. */
    private HubResponse page(HubRequest r, boolean signUp, String error) {
        String redirect = r.query("redirect_uri") != null ? r.query("redirect_uri") : formValue(r, "redirect_uri");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(signUp ? "Sign up" : "Sign in").append("</title></head><body><h1>")
                .append(signUp ? "Create your account" : "Sign in").append("</h1>");
        if (error != null) {
            html.append("<p id=\"error\">").append(escape(error)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/oauth/").append(signUp ? "sign_up" : "authorize").append("\">")
                .append("<input type=\"hidden\" name=\"redirect_uri\" value=\"").append(escape(redirect)).append("\">");
        if (signUp) {
            html.append("<input name=\"first_name\" placeholder=\"First name\"><input name=\"last_name\" placeholder=\"Last name\">");
        }
        html.append("<input name=\"email\" type=\"email\" placeholder=\"E-mail\">")
                .append("<input name=\"password\" type=\"password\" placeholder=\"Password\">")
                .append("<button type=\"submit\">").append(signUp ? "Sign up" : "Sign in").append("</button></form></body></html>");
        return new HubResponse(error == null ? 200 : 401, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private HubResponse login(HubRequest r) throws Exception {
        String email = formValue(r, "email").trim().toLowerCase(Locale.US);
        String password = formValue(r, "password");
        String token = null;
        synchronized (this) {
            if (!password.isEmpty() && password.equals(passwords.get(email))) {
                token = tokenForEmail(email);
            }
        }
        if (token == null) {
            return page(r, false, "Wrong e-mail or password.");
        }
        return backToApp(r, token);
    }

    private HubResponse signUp(HubRequest r) throws Exception {
        String email = formValue(r, "email").trim().toLowerCase(Locale.US);
        String password = formValue(r, "password");
        if (email.isEmpty() || password.isEmpty() || formValue(r, "first_name").trim().isEmpty()) {
            return page(r, true, "Please fill in your name, e-mail and password.");
        }
        String token;
        synchronized (this) {
            if (passwords.containsKey(email) || tokenForEmail(email) != null) {
                return page(r, true, "There is already an account for " + email + ".");
            }
            token = "token-" + UUID.randomUUID();
            hub.data().addUser(token, new JSONObject().put("oid", "user-" + UUID.randomUUID())
                    .put("first_name", formValue(r, "first_name").trim()).put("last_name", formValue(r, "last_name").trim())
                    .put("email", email).put("credential_status", "pending"));
            passwords.put(email, password);
            tokensByEmail.put(email, token);
        }
        // a new account comes back with its access token itself (no code to exchange)
        String redirect = formValue(r, "redirect_uri");
        if (redirect.isEmpty()) {
            throw new HubException(400, "no redirect_uri");
        }
        return new HubResponse(302, "text/plain; charset=utf-8", new byte[0]).header("Location",
                redirect + (redirect.contains("?") ? "&" : "?") + "access_token=" + token + "&auth_method=pelnenix");
    }

    /** Sends the browser to the app's callback with a code for the token. */
    private HubResponse backToApp(HubRequest r, String token) throws HubException {
        String redirect = formValue(r, "redirect_uri");
        if (redirect.isEmpty()) {
            throw new HubException(400, "no redirect_uri");
        }
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + issueCode(token) + "&auth_method=pelnenix";
        return new HubResponse(302, "text/plain; charset=utf-8", new byte[0]).header("Location", location);
    }

    private String tokenForEmail(String email) {
        return tokensByEmail.get(email);
    }

    private static String formValue(HubRequest r, String name) {
        try {
            return r.json().optString(name, "");
        } catch (HubException e) {
            return "";
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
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

    /** The signed-in user's account (name) or sharing-profile (e-mail shown to attendees) form. */
    private HubResponse accountPage(HubRequest r, String kind) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append("account".equals(kind) ? "Account settings" : "Sharing settings").append("</title></head><body>")
                .append("<form method=\"post\" action=\"/account/").append("account".equals(kind) ? "edit" : "profile").append("\">")
                .append("<input type=\"hidden\" name=\"access_token\" value=\"").append(escape(r.accessToken())).append("\">")
                .append("<input type=\"hidden\" name=\"redirect_uri\" value=\"").append(escape(r.query("redirect_uri"))).append("\">");
        synchronized (hub.data()) {
            if ("account".equals(kind)) {
                html.append("<input name=\"first_name\" value=\"").append(escape(user.optString("first_name"))).append("\">")
                        .append("<input name=\"last_name\" value=\"").append(escape(user.optString("last_name"))).append("\">");
            } else {
                html.append("<p>").append(escape(r.query("requested_event"))).append("</p><input name=\"share_email\" type=\"checkbox\"")
                        .append(user.optBoolean("share_email", true) ? " checked" : "").append(">");
            }
        }
        html.append("<button type=\"submit\">Save</button></form></body></html>");
        return new HubResponse(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private HubResponse saveAccountPage(HubRequest r, String kind) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject form = r.json();
        synchronized (hub.data()) {
            if ("account".equals(kind)) {
                user.put("first_name", form.optString("first_name", user.optString("first_name")).trim());
                user.put("last_name", form.optString("last_name", user.optString("last_name")).trim());
            } else {
                user.put("share_email", "on".equals(form.optString("share_email")));
            }
        }
        return new HubResponse(302, "text/plain; charset=utf-8", new byte[0]).header("Location", formValue(r, "redirect_uri"));
    }

    private HubResponse requestAttendance(HubRequest r) throws Exception {
        JSONObject body = r.json();
        JSONObject event = hub.data().requireEvent(body.optString("event_oid"));
        String email = body.optString("email").trim().toLowerCase(Locale.US);
        if (body.optString("first_name").trim().isEmpty() || body.optString("last_name").trim().isEmpty() || !email.contains("@")) {
            throw new HubException(422, "name and e-mail needed");
        }
        String result;
        synchronized (this) {
            List<String> requests = inviteRequests.computeIfAbsent(event.getString("oid"), k -> new ArrayList<>());
            if (contains(event.optJSONArray("_invitees"), email)) {
                result = "user_already_confirmed";
            } else if (requests.contains(email)) {
                result = "confirmation_resent";
            } else {
                requests.add(email);
                result = "invitation_requested";
            }
        }
        return HubResponse.ok(new JSONObject().put("result_code", result));
    }

    /** The e-mails that asked for an invitation to the event, in order. */
    public synchronized List<String> inviteRequests(String eventOid) {
        return new ArrayList<>(inviteRequests.getOrDefault(eventOid, new ArrayList<>()));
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
