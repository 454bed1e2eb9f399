/*
 * Stand-in for the app's back end (the "hub"): the event endpoints of the hub stand-in — the
 * event directory (GET api/v3/events/scoped: published events, preview events for users allowed
 * to preview them, search=, hidden events found by their access code), the per-event downloads
 * under each event's api_url (database, assets.zip, theme.json, thumb.png, files/<name>.pdf: a
 * one-page document naming the file and the event) and the access-code
 * check (POST <api_url>access_check {"code"} → {"event_secret"}), and the survey respondent
 * tokens (POST <api_url>survey_respondent: a new respondent; PUT with the old survey_token and a
 * user_oid: the same respondent, now the user's, with a new token). Private and hidden events'
 * downloads need ?event_secret=; preview events' need the access_token of a previewer.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EventRoutes implements HubRoute {

    /** The event-db schema script of the data layer (path from the project root). */
    static final File SCHEMA_SCRIPT = new File(System.getProperty("hub.eventSchema",
            "stubs/schema/event.sql"));

    private HubServer hub;
    private final Map<String, byte[]> databases = new HashMap<>();
    /** Survey respondents by "eventOid/survey_token": {"respondent_id", "user_oid"}. */
    private final Map<String, JSONObject> respondents = new HashMap<>();
    private int respondentCount;

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        try {
            HubSampleData.seed(hub.data());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        hub.route("GET", "api/v3/events/scoped", this::directory);
        hub.route("GET", "api/v3/events/{oid}/database", r -> zip(database(access(r))));
        hub.route("GET", "api/v3/events/{oid}/assets.zip", r -> {
            JSONObject event = access(r);
            return zip(EventPackages.assets(event, HubSampleData.theme(event)));
        });
        hub.route("GET", "api/v3/events/{oid}/theme.json", r -> HubResponse.ok(HubSampleData.theme(access(r))));
        hub.route("GET", "api/v3/events/{oid}/thumb.png",
                r -> new HubResponse(200, "image/png", EventPackages.icon(visible(r))));
        hub.route("GET", "api/v3/events/{oid}/files/{name}", r -> {
            JSONObject event = access(r);
            if (!r.param("name").endsWith(".pdf")) {
                throw new HubException(404, "no file " + r.param("name"));
            }
            return new HubResponse(200, "application/pdf",
                    EventPackages.pdf(r.param("name") + " - " + event.optString("name")));
        });
        hub.route("POST", "api/v3/events/{oid}/access_check", this::accessCheck);
        hub.route("POST", "api/v3/events/{oid}/survey_respondent", r -> respondent(r, false));
        hub.route("PUT", "api/v3/events/{oid}/survey_respondent", r -> respondent(r, true));
    }

    private HubResponse directory(HubRequest r) throws Exception {
        JSONObject user = null;
        if (r.accessToken() != null) {
            user = hub.data().requireUser(r);
        }
        boolean preview = "preview".equals(r.query("preview"));
        String timeframe = r.query("timeframe");
        String today = HubSampleData.day(0);
        if (timeframe != null && !timeframe.equals("timeline") && !timeframe.equals("upcoming") && !timeframe.equals("past")) {
            throw new HubException(400, "unknown timeframe " + timeframe);
        }
        String search = r.query("search");
        String needle = search == null ? "" : search.trim().toLowerCase(Locale.US);
        String since = r.query("since");

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : hub.data().events()) {
            boolean listed;
            if (!event.optBoolean("published")) {
                listed = preview && isPreviewer(user, event) && matches(event, needle);
            } else if (event.optBoolean("is_hidden")) {
                listed = !needle.isEmpty() && needle.equalsIgnoreCase(event.optString("_access_code"));
            } else {
                listed = matches(event, needle);
            }
            if (listed && since != null && event.optString("updated_at").compareTo(since) <= 0) {
                listed = false;
            }
            if (listed && "upcoming".equals(timeframe)) {
                listed = event.optString("end_date").compareTo(today) >= 0;
            } else if (listed && "past".equals(timeframe)) {
                listed = event.optString("end_date").compareTo(today) < 0;
            }
            if (listed) {
                found.add(event);
            }
        }
        Collections.sort(found, (a, b) -> a.optString("start_date").compareTo(b.optString("start_date")));
        JSONArray results = new JSONArray();
        for (JSONObject event : found) {
            results.put(new JSONObject().put("event", record(event)));
        }
        return HubResponse.ok(new JSONObject().put("search_results", results));
    }

    private HubResponse accessCheck(HubRequest r) throws Exception {
        JSONObject event = visible(r);
        String code = r.json().optString("code", "").trim();
        String expected = event.optString("_access_code", null);
        if (expected == null) {
            throw new HubException(400, "event " + event.optString("oid") + " needs no access code");
        }
        if (!expected.equalsIgnoreCase(code)) {
            throw new HubException(403, "wrong access code");
        }
        return HubResponse.ok(new JSONObject().put("event_secret", event.getString("_event_secret"))
                .put("event", record(event)));
    }

    private synchronized HubResponse respondent(HubRequest r, boolean update) throws Exception {
        String eventOid = visible(r).getString("oid");
        JSONObject body = r.json();
        String userOid = body.optString("user_oid", null);
        JSONObject respondent;
        if (update) {
            if (userOid == null) {
                throw new HubException(422, "user_oid required");
            }
            respondent = respondents.remove(eventOid + "/" + body.optString("survey_token"));
            if (respondent == null) {
                throw new HubException(422, "unknown survey_token");
            }
            respondent.put("user_oid", userOid);
        } else {
            respondent = new JSONObject().put("respondent_id", "respondent-" + (++respondentCount));
            if (userOid != null) {
                respondent.put("user_oid", userOid);
            }
        }
        String token = java.util.UUID.randomUUID().toString();
        respondents.put(eventOid + "/" + token, respondent);
        return HubResponse.json(update ? 200 : 201, new JSONObject().put("survey_token", token)
                .put("respondent_id", respondent.getString("respondent_id")));
    }

    /** The event of the path when the caller may see it (preview events: previewers only). */
    private JSONObject visible(HubRequest r) throws HubException {
        JSONObject event = hub.data().requireEvent(r.param("oid"));
        if (!event.optBoolean("published") && !isPreviewer(hub.data().userForToken(r.accessToken()), event)) {
            throw new HubException(404, "no event " + r.param("oid"));
        }
        return event;
    }

    /** The event of the path when the caller may download it (private / hidden: event_secret). */
    private JSONObject access(HubRequest r) throws HubException {
        JSONObject event = visible(r);
        String secret = event.optString("_event_secret", null);
        if (secret != null && !secret.equals(r.query("event_secret"))) {
            throw new HubException(403, "event_secret required for " + event.optString("oid"));
        }
        return event;
    }

    private synchronized byte[] database(JSONObject event) throws Exception {
        String oid = event.getString("oid");
        byte[] zip = databases.get(oid);
        if (zip == null) {
            zip = EventPackages.database(SCHEMA_SCRIPT, HubSampleData.eventRows(event));
            databases.put(oid, zip);
        }
        return zip;
    }

    private static HubResponse zip(byte[] bytes) {
        return new HubResponse(200, "application/zip", bytes);
    }

    private static boolean isPreviewer(JSONObject user, JSONObject event) {
        JSONArray previewers = event.optJSONArray("_previewers");
        if (user == null || previewers == null) {
            return false;
        }
        for (int i = 0; i < previewers.length(); i++) {
            if (previewers.optString(i).equals(user.optString("oid"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject event, String needle) {
        if (needle.isEmpty()) {
            return true;
        }
        for (String field : new String[]{"name", "short_name", "locality", "venue"}) {
            if (event.optString(field).toLowerCase(Locale.US).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /** The event as the app sees it: public fields plus the URLs of its downloads on this hub. */
    JSONObject record(JSONObject event) throws JSONException {
        JSONObject record = new JSONObject();
        for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("_")) {
                record.put(key, event.get(key));
            }
        }
        String oid = event.getString("oid");
        String api = hub.url("api/v3/events/" + oid + "/");
        record.put("api_url", api)
                .put("sync_url", api + "sync")
                .put("database_url", api + "database")
                .put("asset_packages", new JSONArray().put(api + "assets.zip").toString())
                .put("event_thumb_url", api + "thumb.png")
                .put("event_directory_icon_url", api + "thumb.png")
                .put("event_url", hub.url(event.getString("short_name")));
        record.put("feeds", new JSONObject().put("common", api + "feeds/common").put("user", api + "feeds/users/:user_oid").toString());
        try {
            record.put("database_size", String.valueOf(database(event).length));
        } catch (Exception noDatabase) {
            // built where Android's SQLite runs; GET database reports why it cannot be built
        }
        return record;
    }
}
