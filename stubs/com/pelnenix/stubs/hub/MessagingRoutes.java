/*
 * Stand-in for the app's back end (the "hub"): its attendee-messaging API, under each event's
 * api_url (MessagingAPI's requests):
 *   GET  messaging/subscriptions          → {credentials {publish_key, subscribe_key, auth_key},
 *                                            targeted_channel, channels [channel]}
 *   POST messaging/channels {user_oids}   → the channel of the two users, opened when new
 *   POST messaging/channels/{name}/block {user_oid, block} → the channel, blocked or unblocked
 * A channel is {name, event_oid, users [{oid}], blocked_by [oid]}. Like a real back end it drives
 * the realtime network (RealtimeServer, given with connectRealtime): it grants each user's auth key
 * write access on the user's channels, takes it away from the other user while a channel is
 * blocked, and publishes a "new_channel" message on the other user's targeted channel when it
 * opens a channel.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessagingRoutes implements HubRoute {

    private static final String BASE = "api/v3/events/{oid}/messaging/";

    private final String publishKey = "pub-stand-in";
    private final String subscribeKey = "sub-stand-in";
    private volatile String realtimeOrigin;

    /** Channels by name. Guarded by this. */
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();

    private HubServer hub;

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("GET", BASE + "subscriptions", this::subscriptions);
        hub.route("POST", BASE + "channels", this::requestChannel);
        hub.route("POST", BASE + "channels/{name}/block", this::block);
    }

    /** The realtime network ("host:port") this back end grants access on and publishes to. */
    public void connectRealtime(String origin) {
        this.realtimeOrigin = origin;
    }

    private static String authKey(String userOid) {
        return "auth-" + userOid;
    }

    private static String targetedChannel(String userOid) {
        return "targeted-" + userOid;
    }

    private String userOid(HubRequest request) throws HubException, JSONException {
        return hub.data().requireUser(request).getString("oid");
    }

    private static boolean hasUser(JSONObject channel, String oid) throws JSONException {
        JSONArray users = channel.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (oid.equals(users.getJSONObject(i).getString("oid"))) {
                return true;
            }
        }
        return false;
    }

    private HubResponse subscriptions(HubRequest request) throws Exception {
        String oid = userOid(request);
        String eventOid = request.param("oid");
        JSONArray mine = new JSONArray();
        synchronized (this) {
            for (JSONObject channel : channels.values()) {
                if (eventOid.equals(channel.getString("event_oid")) && hasUser(channel, oid)) {
                    mine.put(channel);
                }
            }
        }
        JSONObject credentials = new JSONObject().put("publish_key", publishKey)
                .put("subscribe_key", subscribeKey).put("auth_key", authKey(oid));
        return HubResponse.ok(new JSONObject().put("credentials", credentials)
                .put("targeted_channel", targetedChannel(oid)).put("channels", mine));
    }

    private HubResponse requestChannel(HubRequest request) throws Exception {
        String oid = userOid(request);
        JSONArray userOids = request.json().optJSONArray("user_oids");
        if (userOids == null || userOids.length() != 2 || userOids.getString(0).equals(userOids.getString(1))) {
            throw new HubException(400, "user_oids must name two users");
        }
        String a = userOids.getString(0);
        String b = userOids.getString(1);
        if (!oid.equals(a) && !oid.equals(b)) {
            throw new HubException(403, "not a user of the channel");
        }
        String other = oid.equals(a) ? b : a;
        String eventOid = request.param("oid");
        String name = "chat-" + eventOid + "-" + (a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a);
        JSONObject channel;
        boolean opened = false;
        synchronized (this) {
            channel = channels.get(name);
            if (channel == null) {
                channel = new JSONObject().put("name", name).put("event_oid", eventOid)
                        .put("users", new JSONArray().put(new JSONObject().put("oid", a)).put(new JSONObject().put("oid", b)))
                        .put("blocked_by", new JSONArray());
                channels.put(name, channel);
                opened = true;
            }
        }
        if (opened) {
            grant(name, authKey(a), true);
            grant(name, authKey(b), true);
            JSONObject announcement = new JSONObject().put("type", "new_channel")
                    .put("metadata", new JSONObject().put("sender_oid", oid).put("receiver_oid", other));
            realtime("/publish/" + publishKey + "/" + subscribeKey + "/0/" + encode(targetedChannel(other)) + "/0/"
                    + encode(announcement.toString()));
        }
        return HubResponse.ok(channel);
    }

    private HubResponse block(HubRequest request) throws Exception {
        String oid = userOid(request);
        JSONObject body = request.json();
        String other = body.optString("user_oid", null);
        boolean block = body.optBoolean("block", true);
        String name = request.param("name");
        JSONObject channel;
        synchronized (this) {
            channel = channels.get(name);
            if (channel == null) {
                throw new HubException(404, "no channel " + name);
            }
            if (!hasUser(channel, oid) || other == null || !hasUser(channel, other)) {
                throw new HubException(403, "not users of the channel");
            }
            List<String> blockedBy = new ArrayList<>();
            JSONArray old = channel.getJSONArray("blocked_by");
            for (int i = 0; i < old.length(); i++) {
                if (!old.getString(i).equals(oid)) {
                    blockedBy.add(old.getString(i));
                }
            }
            if (block) {
                blockedBy.add(oid);
            }
            channel.put("blocked_by", new JSONArray(blockedBy));
        }
        grant(name, authKey(other), !block);
        return HubResponse.ok(channel);
    }

    private void grant(String channel, String auth, boolean write) throws IOException {
        realtime("/v1/auth/grant/sub-key/" + subscribeKey + "?channel=" + encode(channel) + "&auth=" + encode(auth)
                + "&r=1&w=" + (write ? 1 : 0));
    }

    private void realtime(String pathAndQuery) throws IOException {
        // With no realtime origin given through connectRealtime, this returns before any request,
        // so every grant and every new_channel publish is skipped while channels still open and
        // block here.
        if (realtimeOrigin == null) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + realtimeOrigin + pathAndQuery).openConnection();
        try (InputStream in = connection.getInputStream()) {
            while (in.read() >= 0) {
                // drain
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }
}
