package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.content.ContentResolver;
import android.provider.Settings;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking client of the hub's messaging API for the selected event (call it off the main thread):
 * the user's subscriptions (PubNub credentials and channels), a channel between two users, and
 * blocking a channel. Requests carry the user's access token and, once set, the device id.
 */
public class MessagingAPI {

    private static final String TAG = MessagingAPI.class.getSimpleName();

    private String deviceId;

    public void setDeviceId(ContentResolver resolver) {
        deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    private CompassUriBuilder messagingUrl() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_URL);
    }

    private JSONObject post(String url, JSONObject data) throws JSONException {
        data.put("access_token", User.getInstance().getAccessToken());
        data.put("device_id", deviceId);
        return answer("post", CompassHttpClient.getInstance().synchronousPost(url, data));
    }

    private static JSONObject answer(String call, CompassHttpResult result) {
        if (result == null || result.getStatusCode() != 200 || result.getResult() == null
                || !(result.getResult().getObject() instanceof JSONObject)) {
            CCLogger.error(TAG, call, "Messaging request failed: " + (result != null ? result.getStatusCode() + " " + result.getError() : "no result"));
            return null;
        }
        return (JSONObject) result.getResult().getObject();
    }

    /**
     * Retrieves the user's subscriptions and stores their channels for offline use.
     *
     * @return the subscriptions, or null when they cannot be retrieved.
     */
    public MessagingSubscriptions getSubscriptions() {
        CompassUriBuilder builder = messagingUrl().appendPath("subscriptions");
        builder.appendQueryParameter("access_token", User.getInstance().getAccessToken());
        if (deviceId != null) {
            builder.appendQueryParameter("device_id", deviceId);
        }
        JSONObject json = answer("getSubscriptions", CompassHttpClient.getInstance().synchronousGet(builder.toString()));
        if (json == null) {
            return null;
        }
        try {
            MessagingSubscriptions subscriptions = new MessagingSubscriptions(json);
            subscriptions.writeChannels();
            return subscriptions;
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSubscriptions", "Invalid subscriptions = " + json, e);
            return null;
        }
    }

    /**
     * Asks for the channel between two users; the server opens one when there is none yet.
     *
     * @return the channel, or null when it cannot be had.
     */
    public MessagingChannel requestChannel(String userOid, String otherUserOid) {
        try {
            JSONObject data = new JSONObject().put("user_oids", new JSONArray().put(userOid).put(otherUserOid));
            JSONObject json = post(messagingUrl().appendPath("channels").toString(), data);
            return json != null ? new MessagingChannel(json) : null;
        } catch (JSONException e) {
            CCLogger.error(TAG, "requestChannel", "Unable to request channel for users " + userOid + ", " + otherUserOid, e);
            return null;
        }
    }

    /**
     * Blocks (or unblocks) the channel for the current user, so the other user cannot write to it.
     *
     * @return whether the server did it.
     */
    public Boolean block(String channel, String otherUserOid, boolean block) {
        try {
            JSONObject data = new JSONObject().put("user_oid", otherUserOid).put("block", block);
            return post(messagingUrl().appendPath("channels").appendPath(channel).appendPath("block").toString(), data) != null;
        } catch (JSONException e) {
            CCLogger.error(TAG, "block", "Unable to block channel = " + channel, e);
            return false;
        }
    }
}
