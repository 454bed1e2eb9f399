/*
 * Stand-in for the app's back end (the "hub"): the endpoints the background sync of an open event
 * calls, replacing the hub's sync API. Per event it keeps the rows of the event's
 * database (seeded from HubSampleData) with a change log, the attendee directory, the
 * notifications and push subscriptions, and per user the aggregate (bookmarks, schedule items,
 * notes...), contacts and deleted items. Changes are made through the admin methods (changeRow,
 * deleteRow, putAggregateItem, ...) or by the app's up-sync (schedule items and invitees), and
 * every reply is computed from this data: the user record, the database delta since a time (or a
 * big sync when the time is older than the log), the attendee pages (Paging header) and the newer
 * directory (next_sync), the aggregate since a date, the event record.
 */
package com.pelnenix.stubs.hub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public final class SyncRoutes implements HubRoute {

    /** Where an event's API lives on the hub (the event record's api_url). */
    static final String EVENT_API = "api/v3/events/{event}";

    private static final Map<String, String> SINGULAR = new HashMap<>();

    static {
        SINGULAR.put("bookmarks", "bookmark");
        SINGULAR.put("photos", "photo");
        SINGULAR.put("checkins", "checkin");
        SINGULAR.put("ratings", "rating");
        SINGULAR.put("schedule_items", "schedule_item");
        SINGULAR.put("notes", "note");
        SINGULAR.put("deleted_items", "deleted_item");
        SINGULAR.put("schedule_item_invitees", "schedule_item_invitee");
    }

    private HubServer hub;
    /** The change logs start when the hub starts. */
    private final long started = System.currentTimeMillis();
    private final Map<String, EventState> states = new HashMap<>();
    private int nextOid = 1;
    /** The most attendees one page of the old attendee list holds, whatever per_page asks. */
    private int attendeePageLimit = 100;

    /** One change of an event's database. */
    private static final class Change {
        final long time;
        final String table;
        final JSONObject row;
        final String deletedOid;

        Change(long time, String table, JSONObject row, String deletedOid) {
            this.time = time;
            this.table = table;
            this.row = row;
            this.deletedOid = deletedOid;
        }
    }

    private static final class EventState {
        final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>();
        final List<Change> log = new ArrayList<>();
        /** Changes older than this are no longer in the log: an older "since" gets a big sync. */
        long horizon;
        boolean changesReady = true;
        int generation;
        final Map<String, Integer> generations = new HashMap<>();
        final Map<String, Boolean> removed = new HashMap<>();
        final List<JSONObject> notifications = new ArrayList<>();
        /** user oid → plural name → oid → row */
        final Map<String, Map<String, Map<String, JSONObject>>> aggregates = new HashMap<>();
        final Map<String, Map<String, JSONObject>> contacts = new HashMap<>();
        /** The push channels subscribed to the event's notifications. */
        final java.util.Set<String> pushChannels = new java.util.LinkedHashSet<>();
    }

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("GET", "api/v3/user", this::userRecord);
        hub.route("GET", EVENT_API + "/event", this::eventRecord);
        hub.route("GET", EVENT_API + "/sync", this::databaseChanges);
        hub.route("GET", EVENT_API + "/attendees", this::attendeePage);
        hub.route("GET", EVENT_API + "/attendee_directory", this::attendeeDirectory);
        hub.route("GET", EVENT_API + "/sync/user_aggregate", this::userAggregate);
        hub.route("GET", EVENT_API + "/badge/qrcode.png", this::badge);
        hub.route("GET", EVENT_API + "/contacts", this::contacts);
        hub.route("GET", EVENT_API + "/notifications", this::notifications);
        hub.route("POST", EVENT_API + "/push_subscriptions", r -> {
            String channel = r.json().optString("channel_id", null);
            if (channel == null) {
                throw new HubException(422, "channel_id missing");
            }
            synchronized (this) {
                state(r.param("event")).pushChannels.add(channel);
            }
            return HubResponse.json(201, new JSONObject().put("channel_id", channel));
        });
        hub.route("DELETE", EVENT_API + "/push_subscriptions/{channel}", r -> {
            synchronized (this) {
                state(r.param("event")).pushChannels.remove(r.param("channel"));
            }
            return HubResponse.ok(new JSONObject());
        });
        for (String plural : new String[]{"schedule_items", "schedule_item_invitees"}) {
            hub.route("POST", EVENT_API + "/" + plural, r -> createItem(r, plural));
            hub.route("PUT", EVENT_API + "/" + plural + "/{oid}", r -> updateItem(r, plural));
            hub.route("DELETE", EVENT_API + "/" + plural + "/{oid}", r -> deleteItem(r, plural));
        }
    }

    // ------------------------------------------------------------------ admin (tests, runs)

    /** Adds or replaces a row of an event's database (by its oid); the delta will carry it. */
    public synchronized void changeRow(String eventOid, String table, JSONObject row) throws Exception {
        EventState state = state(eventOid);
        long now = System.currentTimeMillis();
        row.put("updated_at", timestamp(now)).put("updated_by", "S");
        if (!row.has("created_at")) {
            row.put("created_at", timestamp(now));
        }
        rows(state, table).put(row.getString("oid"), row);
        state.log.add(new Change(now, table, row, null));
        if ("attendees".equals(table)) {
            state.generations.put(row.getString("oid"), ++state.generation);
            state.removed.remove(row.getString("oid"));
        }
    }

    /** Deletes a row of an event's database; the delta and the attendee directory report it. */
    public synchronized void deleteRow(String eventOid, String table, String oid) throws Exception {
        EventState state = state(eventOid);
        rows(state, table).remove(oid);
        state.log.add(new Change(System.currentTimeMillis(), table, null, oid));
        if ("attendees".equals(table)) {
            state.generations.put(oid, ++state.generation);
            state.removed.put(oid, true);
        }
    }

    public synchronized void setAttendeePageLimit(int limit) {
        attendeePageLimit = limit;
    }

    /** Forgets the change log up to now: a "since" before now gets a big sync. */
    public synchronized void dropChangeLog(String eventOid) throws Exception {
        EventState state = state(eventOid);
        state.log.clear();
        state.horizon = System.currentTimeMillis();
    }

    /** While false, the database delta and the attendee directory answer 202 (not ready). */
    public synchronized void setChangesReady(String eventOid, boolean ready) throws Exception {
        state(eventOid).changesReady = ready;
    }

    /** Adds or replaces an item of a user's aggregate ("bookmarks", "schedule_items", ...). */
    public synchronized JSONObject putAggregateItem(String eventOid, String userOid, String plural, JSONObject item) throws Exception {
        long now = System.currentTimeMillis();
        if (!item.has("oid")) {
            item.put("oid", "hub-" + plural + "-" + (nextOid++));
        }
        item.put("updated_at", timestamp(now));
        if (!item.has("created_at")) {
            item.put("created_at", timestamp(now));
        }
        aggregate(state(eventOid), userOid, plural).put(item.getString("oid"), item);
        return item;
    }

    /** Removes an item of a user's aggregate; the aggregate then lists it under deleted_items. */
    public synchronized void deleteAggregateItem(String eventOid, String userOid, String plural, String oid) throws Exception {
        EventState state = state(eventOid);
        if (aggregate(state, userOid, plural).remove(oid) != null) {
            putAggregateItem(eventOid, userOid, "deleted_items", new JSONObject()
                    .put("oid", "del-" + oid).put("entity_table_name", plural).put("entity_record_oid", oid));
        }
    }

    public synchronized void putContact(String eventOid, String userOid, JSONObject contact) throws Exception {
        contact.put("updated_at", timestamp(System.currentTimeMillis()));
        contacts(state(eventOid), userOid).put(contact.getString("oid"), contact);
    }

    public synchronized void addNotification(String eventOid, JSONObject notification) throws Exception {
        notification.put("event_oid", eventOid).put("published_at", timestamp(System.currentTimeMillis()));
        if (!notification.has("oid")) {
            notification.put("oid", "ntf-" + (nextOid++));
        }
        state(eventOid).notifications.add(notification);
    }

    public synchronized java.util.Set<String> pushChannels(String eventOid) throws Exception {
        return new java.util.LinkedHashSet<>(state(eventOid).pushChannels);
    }

    /** The rows of a table of an event's database by oid (the hub's own objects; change them with changeRow). */
    public synchronized Map<String, JSONObject> rows(String eventOid, String table) throws Exception {
        return rows(state(eventOid), table);
    }

    /** A user's contacts at an event by oid (the hub's own objects; change them with putContact). */
    public synchronized Map<String, JSONObject> contacts(String eventOid, String userOid) throws Exception {
        return contacts(state(eventOid), userOid);
    }

    /** The schedule items of a user's aggregate (what the up-sync created). */
    public synchronized List<JSONObject> scheduleItems(String eventOid, String userOid) throws Exception {
        return new ArrayList<>(aggregate(state(eventOid), userOid, "schedule_items").values());
    }

    /** The items of a user's aggregate of that kind ("notes", "checkins", ...). */
    public synchronized List<JSONObject> aggregateItems(String eventOid, String userOid, String plural) throws Exception {
        return new ArrayList<>(aggregate(state(eventOid), userOid, plural).values());
    }

    /** The invitees of a user's aggregate (answers and invitations the up-sync changed). */
    public synchronized List<JSONObject> invitees(String eventOid, String userOid) throws Exception {
        return new ArrayList<>(aggregate(state(eventOid), userOid, "schedule_item_invitees").values());
    }

    // ------------------------------------------------------------------ endpoints

    /**
     * The signed-in user's record with a profile for every event that lists the user (by email)
     * among its attendees.
     */
    private synchronized HubResponse userRecord(HubRequest r) throws Exception {
        JSONObject user = new JSONObject(hub.data().requireUser(r).toString());
        user.put("ident", user.getString("oid"));
        JSONArray profiles = new JSONArray();
        for (JSONObject event : hub.data().events()) {
            String eventOid = event.getString("oid");
            for (JSONObject attendee : rows(state(eventOid), "attendees").values()) {
                if (user.optString("email").equalsIgnoreCase(attendee.optString("display_email"))) {
                    profiles.put(new JSONObject().put("oid", "profile-" + eventOid + "-" + user.getString("oid"))
                            .put("event_oid", eventOid).put("attendee_oid", attendee.getString("oid"))
                            .put("role", "attendee").put("is_blocked", false)
                            .put("visible_on_attendee_list", attendee.optBoolean("visible", true)));
                }
            }
        }
        hub.group(LeadRoutes.class).addLeadFields(user, profiles);
        return HubResponse.ok(new JSONObject().put("user", user.put("profiles", profiles)));
    }

    private HubResponse eventRecord(HubRequest r) throws Exception {
        JSONObject event = hub.data().requireEvent(r.param("event"));
        return HubResponse.ok(new JSONObject().put("event", hub.group(EventRoutes.class).record(event)));
    }

    private synchronized HubResponse databaseChanges(HubRequest r) throws Exception {
        String eventOid = r.param("event");
        // as the download, a published event's delta needs no user (a private or hidden one its
        // event_secret, which the app's delta request does not carry: a signed-in user will do)
        JSONObject event = hub.data().requireEvent(eventOid);
        String secret = event.optString("_event_secret", null);
        if (!event.optBoolean("published") || secret != null && !secret.equals(r.query("event_secret"))) {
            hub.data().requireUser(r);
        }
        EventState state = state(eventOid);
        if (!state.changesReady) {
            return HubResponse.json(202, new JSONObject().put("status", "not ready"));
        }
        long now = System.currentTimeMillis();
        String since = r.query("since");
        if (since == null || Long.parseLong(since) < state.horizon) {
            return HubResponse.ok(new JSONObject().put("sync_time", now)
                    .put("big_sync_url", hub.url(EVENT_API.replace("{event}", eventOid) + "/database")));
        }
        long from = Long.parseLong(since);
        JSONObject changes = new JSONObject();
        JSONObject deleted = new JSONObject();
        for (Change c : state.log) {
            if (c.time <= from) {
                continue;
            }
            if (c.row != null) {
                put(changes, c.table, c.row);
            } else {
                put(deleted, c.table, c.deletedOid);
            }
        }
        return HubResponse.ok(new JSONObject().put("sync_time", now).put("changes", changes).put("deleted", deleted));
    }

    /**
     * The old attendee list: pages of per_page (at most the page limit) from offset, rows updated
     * since; the Paging header gives the total and the next page's URL.
     */
    private synchronized HubResponse attendeePage(HubRequest r) throws Exception {
        hub.data().requireUser(r);
        String eventOid = r.param("event");
        EventState state = state(eventOid);
        int perPage = Math.min(intQuery(r, "per_page", 500), attendeePageLimit);
        int offset = intQuery(r, "offset", 0);
        long since = r.query("since") == null ? 0 : parseTime(r.query("since"));
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject a : rows(state, "attendees").values()) {
            if (parseTime(a.optString("updated_at", "1970-01-01T00:00:00Z")) >= since) {
                matching.add(a);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(matching.size(), offset + perPage); i++) {
            page.put(new JSONObject().put("attendee", withIdent(matching.get(i))));
        }
        JSONObject paging = new JSONObject().put("total", matching.size());
        if (offset + perPage < matching.size()) {
            paging.put("next", hub.url(EVENT_API.replace("{event}", eventOid) + "/attendees")
                    + "?offset=" + (offset + perPage) + "&per_page=" + perPage);
        }
        return HubResponse.ok(new JSONObject().put("attendee_directory", page)).header("Paging", paging.toString());
    }

    /**
     * The newer directory: every attendee changed after generation since_generation; next_sync is
     * the whole URL of the next request (the app calls it as it is), with the caller's token.
     */
    private synchronized HubResponse attendeeDirectory(HubRequest r) throws Exception {
        hub.data().requireUser(r);
        String eventOid = r.param("event");
        EventState state = state(eventOid);
        if (!state.changesReady) {
            return HubResponse.json(202, new JSONObject().put("status", "not ready"));
        }
        int after = intQuery(r, "since_generation", 0);
        JSONArray attendees = new JSONArray();
        for (Map.Entry<String, Integer> g : state.generations.entrySet()) {
            if (g.getValue() <= after) {
                continue;
            }
            if (Boolean.TRUE.equals(state.removed.get(g.getKey()))) {
                attendees.put(new JSONObject().put("oid", g.getKey()).put("removed", true).put("generation", g.getValue()));
            } else {
                JSONObject a = withIdent(rows(state, "attendees").get(g.getKey()));
                JSONObject profile = new JSONObject();
                for (String key : new String[]{"first_name", "last_name", "suffix", "display_name", "job_title", "organization_name", "display_email",
                        "bio", "compass_url", "avatar_url", "phone_work", "phone_mobile", "phone_other", "phone_other_type", "website", "website_2",
                        "twitter_url", "linkedin_url", "facebook_url"}) {
                    profile.putOpt(key, a.opt(key));
                }
                JSONObject address = new JSONObject();
                for (String key : new String[]{"address", "address_2", "city", "state", "country", "zipcode"}) {
                    address.putOpt(key, a.opt(key));
                }
                attendees.put(new JSONObject().put("oid", a.getString("oid")).put("removed", false)
                        .put("generation", g.getValue()).put("ident", a.getString("ident"))
                        .put("is_confirmed", a.optBoolean("is_confirmed", true)).put("is_public", a.optBoolean("is_public", true))
                        .put("visible", a.optBoolean("visible", true)).put("profile", profile.put("address", address))
                        .putOpt("contact_id", a.opt("contact_id")).putOpt("messaging_id", a.opt("messaging_id"))
                        .putOpt("messaging_activated", a.opt("messaging_activated")).putOpt("sort_key", a.opt("sort_key")));
            }
        }
        String next = hub.url(EVENT_API.replace("{event}", eventOid) + "/attendee_directory")
                + "?since_generation=" + state.generation + "&access_token=" + java.net.URLEncoder.encode(r.accessToken(), "UTF-8");
        return HubResponse.ok(new JSONObject().put("attendees", attendees).put("next_sync", next));
    }

    private synchronized HubResponse userAggregate(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        String eventOid = r.param("event");
        EventState state = state(eventOid);
        long since = r.query("since") == null ? 0 : parseTime(r.query("since"));
        JSONObject aggregate = new JSONObject();
        for (Map.Entry<String, String> type : SINGULAR.entrySet()) {
            JSONArray items = new JSONArray();
            for (JSONObject item : aggregate(state, user.getString("oid"), type.getKey()).values()) {
                if (parseTime(item.getString("updated_at")) >= since) {
                    items.put(new JSONObject().put(type.getValue(), item));
                }
            }
            aggregate.put(type.getKey(), items);
        }
        // the badge: the user's name, and job title and company of the user's attendee row; its QR image shows the user's badge code
        JSONObject details = new JSONObject().put("name", (user.optString("first_name") + " " + user.optString("last_name")).trim());
        for (JSONObject attendee : rows(state, "attendees").values()) {
            if (user.optString("email").equalsIgnoreCase(attendee.optString("display_email"))) {
                details.putOpt("job_title", attendee.opt("job_title")).putOpt("organization_name", attendee.opt("organization_name"));
            }
        }
        String code = eventOid + "-" + user.getString("oid");
        String qr = hub.url(EVENT_API.replace("{event}", eventOid) + "/badge/qrcode.png") + "?code=" + java.net.URLEncoder.encode(code, "UTF-8");
        return HubResponse.ok(new JSONObject().put("aggregate", aggregate).put("badge", new JSONObject()
                .put("code", code).put("details", details).put("qrcode", new JSONObject().put("url", qr))));
    }

    /** A user's badge code (query code) as a QR code PNG. */
    private HubResponse badge(HubRequest r) throws IOException, HubException {
        if (r.query("code") == null) {
            throw new HubException(404, "no badge code");
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(r.query("code"), BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException e) {
            throw new HubException(422, e.getMessage());
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new HubResponse(200, "image/png", out.toByteArray());
    }

    private synchronized HubResponse contacts(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONArray list = new JSONArray();
        for (JSONObject c : contacts(state(r.param("event")), user.getString("oid")).values()) {
            list.put(new JSONObject().put("contact", c));
        }
        return HubResponse.ok(new JSONObject().put("contacts", list));
    }

    private synchronized HubResponse notifications(HubRequest r) throws Exception {
        EventState state = state(r.param("event"));
        long since = r.query("since") == null ? 0 : Long.parseLong(r.query("since"));
        JSONArray list = new JSONArray();
        for (JSONObject n : state.notifications) {
            if (parseTime(n.getString("published_at")) >= since) {
                list.put(new JSONObject().put("notification", n));
            }
        }
        return HubResponse.ok(new JSONObject().put("sync_time", System.currentTimeMillis()).put("notifications", list));
    }

    /** Up-sync of a new item: the hub gives it its own oid and answers with the item. */
    private synchronized HubResponse createItem(HubRequest r, String plural) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject item = itemOf(r, plural);
        item.put("oid", SINGULAR.get(plural) + "-" + (nextOid++));
        putAggregateItem(r.param("event"), user.getString("oid"), plural, item);
        deliver(r.param("event"), user.getString("oid"), plural, item);
        return HubResponse.json(201, new JSONObject().put(SINGULAR.get(plural), item));
    }

    private synchronized HubResponse updateItem(HubRequest r, String plural) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject item = aggregate(state(r.param("event")), user.getString("oid"), plural).get(r.param("oid"));
        if (item == null) {
            throw new HubException(404, "no " + SINGULAR.get(plural) + " " + r.param("oid"));
        }
        JSONObject changes = itemOf(r, plural);
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"oid".equals(key)) {
                item.put(key, changes.get(key));
            }
        }
        putAggregateItem(r.param("event"), user.getString("oid"), plural, item);
        deliver(r.param("event"), user.getString("oid"), plural, item);
        return HubResponse.ok(new JSONObject().put(SINGULAR.get(plural), item));
    }

    /**
     * An appointment's organizer and invitees (hub users by ident) each keep a copy of it and of its
     * invitees: a user newly invited gets the item and all its invitees, the others the changed
     * invitee (an invitation, an answer), or the item the organizer changed.
     */
    private void deliver(String eventOid, String callerOid, String plural, JSONObject changed) throws Exception {
        EventState state = state(eventOid);
        String itemOid = "schedule_items".equals(plural) ? changed.getString("oid") : changed.optString("schedule_item_oid");
        JSONObject item = aggregate(state, callerOid, "schedule_items").get(itemOid);
        if (item == null || !item.has("organizer") || "schedule_items".equals(plural) && !callerOid.equals(item.getString("organizer"))) {
            return;
        }
        List<JSONObject> invitees = new ArrayList<>();
        List<String> group = new ArrayList<>();
        group.add(item.getString("organizer"));
        for (JSONObject invitee : aggregate(state, callerOid, "schedule_item_invitees").values()) {
            if (itemOid.equals(invitee.optString("schedule_item_oid"))) {
                invitees.add(invitee);
                group.add(invitee.optString("ident"));
            }
        }
        for (JSONObject user : hub.data().users()) {
            String userOid = user.getString("oid");
            if (userOid.equals(callerOid) || !group.contains(userOid)) {
                continue;
            }
            if (aggregate(state, userOid, "schedule_items").containsKey(itemOid)) {
                putAggregateItem(eventOid, userOid, plural, new JSONObject(changed.toString()));
            } else {
                putAggregateItem(eventOid, userOid, "schedule_items", new JSONObject(item.toString()));
                for (JSONObject invitee : invitees) {
                    putAggregateItem(eventOid, userOid, "schedule_item_invitees", new JSONObject(invitee.toString()));
                }
            }
        }
    }

    private synchronized HubResponse deleteItem(HubRequest r, String plural) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        deleteAggregateItem(r.param("event"), user.getString("oid"), plural, r.param("oid"));
        return HubResponse.ok(new JSONObject());
    }

    private static JSONObject itemOf(HubRequest r, String plural) throws HubException {
        JSONObject item = r.json().optJSONObject(SINGULAR.get(plural));
        if (item == null) {
            throw new HubException(422, SINGULAR.get(plural) + " missing");
        }
        return item;
    }

    // ------------------------------------------------------------------ data

    private synchronized EventState state(String eventOid) throws Exception {
        EventState state = states.get(eventOid);
        if (state == null) {
            JSONObject event = hub.data().requireEvent(eventOid);
            state = new EventState();
            state.horizon = started;
            for (Map.Entry<String, List<JSONObject>> table : HubSampleData.eventRows(event).entrySet()) {
                for (JSONObject row : table.getValue()) {
                    rows(state, table.getKey()).put(row.getString("oid"), row);
                    if ("attendees".equals(table.getKey())) {
                        state.generations.put(row.getString("oid"), ++state.generation);
                    }
                }
            }
            for (Map.Entry<String, Map<String, List<JSONObject>>> user : HubSampleData.userItems(event).entrySet()) {
                for (Map.Entry<String, List<JSONObject>> items : user.getValue().entrySet()) {
                    for (JSONObject item : items.getValue()) {
                        aggregate(state, user.getKey(), items.getKey()).put(item.getString("oid"), new JSONObject(item.toString()));
                    }
                }
            }
            states.put(eventOid, state);
        }
        return state;
    }

    private static Map<String, JSONObject> rows(EventState state, String table) {
        Map<String, JSONObject> rows = state.tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            state.tables.put(table, rows);
        }
        return rows;
    }

    private static Map<String, JSONObject> aggregate(EventState state, String userOid, String plural) {
        Map<String, Map<String, JSONObject>> byType = state.aggregates.get(userOid);
        if (byType == null) {
            byType = new HashMap<>();
            state.aggregates.put(userOid, byType);
        }
        Map<String, JSONObject> items = byType.get(plural);
        if (items == null) {
            items = new LinkedHashMap<>();
            byType.put(plural, items);
        }
        return items;
    }

    private static Map<String, JSONObject> contacts(EventState state, String userOid) {
        Map<String, JSONObject> contacts = state.contacts.get(userOid);
        if (contacts == null) {
            contacts = new LinkedHashMap<>();
            state.contacts.put(userOid, contacts);
        }
        return contacts;
    }

    /**
     * An attendee row as the app reads it: ident is the attendee's user identity (the hub user of
     * the same email, else one of the attendee's own).
     */
    private JSONObject withIdent(JSONObject attendee) throws JSONException {
        if (!attendee.has("ident")) {
            String ident = "ident-" + attendee.getString("oid");
            for (JSONObject user : hub.data().users()) {
                if (user.optString("email").equalsIgnoreCase(attendee.optString("display_email"))) {
                    ident = user.getString("oid");
                }
            }
            attendee.put("ident", ident);
        }
        return attendee;
    }

    private static void put(JSONObject byTable, String table, Object value) throws JSONException {
        JSONArray list = byTable.optJSONArray(table);
        if (list == null) {
            list = new JSONArray();
            byTable.put(table, list);
        }
        list.put(value);
    }

    private static int intQuery(HubRequest r, String name, int otherwise) {
        String value = r.query(name);
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    static String timestamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseTime(String text) throws HubException {
        SimpleDateFormat f = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text).getTime();
        } catch (ParseException e) {
            throw new HubException(400, "bad date " + text);
        }
    }
}
