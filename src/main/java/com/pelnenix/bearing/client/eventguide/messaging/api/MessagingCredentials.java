package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pubnub.api.Pubnub;

import org.json.JSONObject;

/**
 * The PubNub keys the messaging API hands out with the subscriptions: the publish and subscribe
 * keys of the app and the user's own auth key.
 */
public class MessagingCredentials {

    /**
     * The setting (a default shared preference, "host:port" with a dotted host) that points the
     * realtime client at another origin than PubNub's own, over plain HTTP.
     */
    public static final String ORIGIN_PREFERENCE = "messaging_realtime_origin";

    private final String publishKey;
    private final String subscribeKey;
    private final String authKey;

    MessagingCredentials(JSONObject json) {
        publishKey = json.optString("publish_key", null);
        subscribeKey = json.optString("subscribe_key", null);
        authKey = json.optString("auth_key", null);
    }

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    /**
     * Points the client at the origin of the ORIGIN_PREFERENCE setting, when one is set. The client
     * builds its address as "http://" + origin + "." + domain, so the host is split at its last dot.
     */
    public static void applyOrigin(Pubnub pubnub) {
        String origin = PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
                .getString(ORIGIN_PREFERENCE, null);
        if (origin != null && !origin.isEmpty()) {
            int colon = origin.indexOf(':');
            int dot = origin.lastIndexOf('.', colon < 0 ? origin.length() : colon);
            pubnub.setCacheBusting(false);
            pubnub.setOrigin(origin.substring(0, dot));
            pubnub.setDomain(origin.substring(dot + 1));
        }
    }

    @Override
    public String toString() {
        return "publishKey = " + publishKey + ", subscribeKey = " + subscribeKey;
    }
}
