/*
 * Stand-in for the app's back end (the "hub"): what users share at an event.
 * The user's notes (POST notes, PUT and DELETE notes/{oid}; kept in the user's aggregate of
 * SyncRoutes, so the user sync brings them back), check-ins and posts (POST shares?socials=compass,
 * twitter,...: networks the user has not linked are refused; a check-in also joins the user's
 * aggregate; one posted to "compass" joins the event feed), the event feed built from them
 * (feeds/common and feeds/users/{oid} for the user's own, + /all for everyone's; newest first in
 * pages of per_page, "next" the whole URL of the next page, Last-Modified / If-Modified-Since), and
 * one-tap connections between users over the social networks they linked (GET one_tap/{oid}: the
 * networks of the hub user a person or attendee record names by e-mail, with the caller's status;
 * POST one_tap/{oid}/{network}: a LinkedIn request is pending, a follow on Twitter or Facebook
 * connected).
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class SharingRoutes implements HubRoute {

    private static final String API = SyncRoutes.EVENT_API;
    private static final Map<String, String> OBJECT_TYPES = new HashMap<>();

    static {
        OBJECT_TYPES.put("activities", "activity");
        OBJECT_TYPES.put("people", "person");
        OBJECT_TYPES.put("organizations", "organization");
        OBJECT_TYPES.put("attendees", "attendee");
        OBJECT_TYPES.put("locations", "location");
    }

    private HubServer hub;
    private int nextOid = 1;
    /** event oid → what was shared (with "_user" and "_socials") */
    private final Map<String, List<JSONObject>> shares = new HashMap<>();
    /** event oid → feed entries, oldest first */
    private final Map<String, List<JSONObject>> feeds = new HashMap<>();
    /** "from user oid/to user oid/network" → status */
    private final Map<String, String> connections = new HashMap<>();
    /** "from user oid/to user oid/network" → the connection request (subject, message) */
    private final Map<String, JSONObject> requests = new HashMap<>();

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("POST", API + "/notes", r -> saveNote(r, null));
        hub.route("PUT", API + "/notes/{oid}", r -> saveNote(r, r.param("oid")));
        hub.route("DELETE", API + "/notes/{oid}", r -> {
            JSONObject user = hub.data().requireUser(r);
            sync().deleteAggregateItem(r.param("event"), user.getString("oid"), "notes", r.param("oid"));
            return HubResponse.ok(new JSONObject());
        });
        hub.route("POST", API + "/shares", this::share);
        for (String feed : new String[]{"/feeds/common", "/feeds/common/all", "/feeds/users/{user}", "/feeds/users/{user}/all"}) {
            hub.route("GET", API + feed, this::feed);
        }
        hub.route("GET", API + "/one_tap/{oid}", this::oneTapState);
        hub.route("POST", API + "/one_tap/{oid}/{network}", this::oneTapConnect);
    }

    // ------------------------------------------------------------------ admin (tests, runs)

    /** The event's feed, newest first. */
    public synchronized List<JSONObject> feed(String eventOid) {
        List<JSONObject> feed = new ArrayList<>(list(feeds, eventOid));
        java.util.Collections.reverse(feed);
        return feed;
    }

    /** What was shared at the event (with the sharing user "_user" and the networks "_socials"). */
    public synchronized List<JSONObject> shares(String eventOid) {
        return new ArrayList<>(list(shares, eventOid));
    }

    /** The status of one user's connection to another on a network, or null. */
    public synchronized String connection(String fromUserOid, String toUserOid, String network) {
        return connections.get(fromUserOid + "/" + toUserOid + "/" + network);
    }

    /** The request (subject, message) sent with that connection, or null. */
    public synchronized JSONObject connectionRequest(String fromUserOid, String toUserOid, String network) {
        return requests.get(fromUserOid + "/" + toUserOid + "/" + network);
    }

    // ------------------------------------------------------------------ endpoints

    private HubResponse saveNote(HubRequest r, String oid) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject note = r.json().optJSONObject("note");
        if (note == null || note.optString("message").trim().isEmpty()) {
            throw new HubException(422, "note with a message missing");
        }
        synchronized (this) {
            note.put("oid", oid != null ? oid : note.optString("oid", "note-" + (nextOid++)));
        }
        note.put("share_type", "NOTE").put("status", "active");
        note = sync().putAggregateItem(r.param("event"), user.getString("oid"), "notes", note);
        return HubResponse.json(oid == null ? 201 : 200, new JSONObject().put("note", note));
    }

    private synchronized HubResponse share(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        String eventOid = r.param("event");
        hub.data().requireEvent(eventOid);
        JSONObject body = r.json();
        JSONObject share = body.optJSONObject("checkin") != null ? body.optJSONObject("checkin") : body.optJSONObject("share");
        if (share == null) {
            throw new HubException(422, "share missing");
        }
        List<String> socials = r.query("socials") == null || r.query("socials").isEmpty()
                ? new ArrayList<String>() : Arrays.asList(r.query("socials").split(","));
        for (String network : socials) {
            if (!"compass".equals(network) && !linked(user, network)) {
                throw new HubException(422, network + " is not linked to the account");
            }
        }
        if (!share.has("oid")) {
            share.put("oid", "share-" + (nextOid++));
        }
        share.put("_user", user.getString("oid")).put("_socials", new JSONArray(socials));
        list(shares, eventOid).add(share);
        boolean checkin = "CHECKIN".equals(share.optString("share_type"));
        if (checkin) {
            sync().putAggregateItem(eventOid, user.getString("oid"), "checkins", new JSONObject()
                    .put("oid", share.getString("oid")).put("share_type", "CHECKIN").put("status", "active")
                    .put("entity_table_name", share.optString("entity_table_name")).put("entity_record_oid", share.optString("entity_record_oid")));
        }
        if (socials.contains("compass") && (checkin || "ENTITY".equals(share.optString("share_type")))) {
            JSONObject entry = new JSONObject().put("id", "feed-" + (nextOid++)).put("verb", checkin ? "checked in" : "shared")
                    .put("published", SyncRoutes.timestamp(System.currentTimeMillis()))
                    .put("actor", new JSONObject().put("objectType", "person").put("id", user.getString("oid"))
                            .put("displayName", user.optString("first_name") + " " + user.optString("last_name")));
            if (!share.optString("message").trim().isEmpty()) {
                entry.put("object", new JSONObject().put("objectType", "note").put("content", share.getString("message")));
            }
            String type = OBJECT_TYPES.get(share.optString("entity_table_name"));
            if (type != null) {
                entry.put("target", new JSONObject().put("objectType", type).put("id", share.optString("entity_record_oid")));
            }
            list(feeds, eventOid).add(entry);
        }
        return HubResponse.json(201, new JSONObject().put("share", share));
    }

    /** A page of the feed: the user's own entries (feeds/users/{user}) or everyone's. */
    private synchronized HubResponse feed(HubRequest r) throws Exception {
        String eventOid = r.param("event");
        hub.data().requireEvent(eventOid);
        // the app asks for a user's feed by the user's oid, with no token
        String mine = r.path().endsWith("/all") ? null : r.param("user");
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject entry : feed(eventOid)) {
            if (mine == null || mine.equals(entry.getJSONObject("actor").optString("id"))) {
                entries.add(entry);
            }
        }
        long newest = entries.isEmpty() ? 0 : SyncRoutes.parseTime(entries.get(0).getString("published"));
        int offset = r.query("offset") == null ? 0 : Integer.parseInt(r.query("offset"));
        int perPage = r.query("per_page") == null ? 10 : Integer.parseInt(r.query("per_page"));
        Date since = httpDate(r.header("If-Modified-Since"));
        if (offset == 0 && since != null && newest / 1000 <= since.getTime() / 1000) {
            return new HubResponse(304, "application/json", new byte[0]);
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(entries.size(), offset + perPage); i++) {
            items.put(entries.get(i));
        }
        JSONObject page = new JSONObject().put("items", items);
        if (offset + perPage < entries.size()) {
            String token = r.accessToken() == null ? "" : "&access_token=" + URLEncoder.encode(r.accessToken(), "UTF-8");
            page.put("next", hub.url(r.path()) + "?offset=" + (offset + perPage) + "&per_page=" + perPage + token);
        }
        return HubResponse.ok(page).header("Last-Modified", httpDate(newest));
    }

    private synchronized HubResponse oneTapState(HubRequest r) throws Exception {
        JSONObject me = hub.data().userForToken(r.accessToken());
        JSONObject event = hub.data().requireEvent(r.param("event"));
        JSONObject person = userOfRecord(event, r.param("oid"));
        JSONArray list = new JSONArray();
        JSONObject accounts = person == null ? null : person.optJSONObject("social_accounts");
        for (String network : new String[]{"linkedin", "twitter", "facebook"}) {
            if (accounts == null || !accounts.has(network)) {
                continue;
            }
            String status = me == null ? null : connection(me.getString("oid"), person.getString("oid"), network);
            list.put(new JSONObject().put("service", network).put("status", status != null ? status : "not_connected")
                    .put("link_url", accounts.getString(network))
                    .put("default_subject", "Meeting at " + event.getString("name"))
                    .put("default_message", "Hello " + person.optString("first_name") + ", it was good to meet you at "
                            + event.getString("name") + "."));
        }
        return HubResponse.ok(new JSONObject().put("social_connections", list));
    }

    private synchronized HubResponse oneTapConnect(HubRequest r) throws Exception {
        JSONObject me = hub.data().requireUser(r);
        String network = r.param("network");
        JSONObject person = userOfRecord(hub.data().requireEvent(r.param("event")), r.param("oid"));
        if (person == null || person.optJSONObject("social_accounts") == null || !person.getJSONObject("social_accounts").has(network)) {
            throw new HubException(404, "no " + network + " account for " + r.param("oid"));
        }
        if (!linked(me, network)) {
            throw new HubException(422, network + " is not linked to the account");
        }
        String key = me.getString("oid") + "/" + person.getString("oid") + "/" + network;
        String status = "linkedin".equals(network) ? "pending" : "connected";
        connections.put(key, status);
        requests.put(key, r.json().optJSONObject("connection_request"));
        return HubResponse.ok(new JSONObject().put("social_connection", new JSONObject().put("service", network).put("status", status)));
    }

    // ------------------------------------------------------------------ data

    private SyncRoutes sync() {
        return hub.group(SyncRoutes.class);
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> byEvent, String eventOid) {
        List<JSONObject> list = byEvent.get(eventOid);
        if (list == null) {
            list = new ArrayList<>();
            byEvent.put(eventOid, list);
        }
        return list;
    }

    private static boolean linked(JSONObject user, String network) {
        JSONArray networks = user.optJSONArray("social_networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            if (network.equalsIgnoreCase(networks.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The hub user a person or attendee record of the event names by e-mail, or null. */
    private JSONObject userOfRecord(JSONObject event, String oid) throws JSONException {
        Map<String, List<JSONObject>> tables = HubSampleData.eventRows(event);
        for (String table : new String[]{"people", "attendees"}) {
            for (JSONObject row : tables.containsKey(table) ? tables.get(table) : new ArrayList<JSONObject>()) {
                if (oid.equals(row.optString("oid"))) {
                    for (JSONObject user : hub.data().users()) {
                        if (user.optString("email").equalsIgnoreCase(row.optString("display_email"))) {
                            return user;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String httpDate(long millis) {
        return httpFormat().format(new Date(millis));
    }

    private static Date httpDate(String text) {
        try {
            return text == null || text.isEmpty() ? null : httpFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
