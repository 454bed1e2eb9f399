package com.pelnenix.bearing.client.notifications;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.urbanairship.UAirship;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes this device's push channel to an event's notifications at the hub (POST
 * <api_url>push_subscriptions {"channel_id"}) and cancels the subscription (DELETE
 * <api_url>push_subscriptions/<channel id>). Without a push channel nothing is sent: once the
 * channel exists, PushNotificationReceiver registers every downloaded event.
 */
public class NotificationSyncHelper {
    private static final String TAG = NotificationSyncHelper.class.getSimpleName();

    /** Subscribes to the notifications of every downloaded event. */
    public static void registerForEventNotifications() {
        for (Event event : Event.getDownloadedEvents()) {
            registerForEventNotifications(event.getOid());
        }
    }

    public static void registerForEventNotifications(final String eventOid) {
        send(Request.Method.POST, eventOid);
    }

    public static void unsubscribeFromNotifications(final String eventOid) {
        send(Request.Method.DELETE, eventOid);
    }

    private static void send(final int method, final String eventOid) {
        final String channelId = UAirship.shared().getPushManager().getChannelId();
        final Event event = eventOid == null ? null : SyncObject.findFirstByOid(Event.class, eventOid);
        if (TextUtils.isEmpty(channelId) || event == null || TextUtils.isEmpty(event.getApiUrl())) {
            return;
        }
        String url = event.getApiUrl() + "push_subscriptions";
        JSONObject body = null;
        if (method == Request.Method.DELETE) {
            url += "/" + channelId;
        } else {
            try {
                body = new JSONObject().put("channel_id", channelId);
            } catch (JSONException e) {
                return;
            }
        }
        final String token = User.getInstance().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            url += "?access_token=" + token;
        }
        final JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        CCLogger.log(TAG, "send", "push subscription of " + eventOid + " updated");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        CCLogger.warn(TAG, "send", "push subscription of " + eventOid + " failed: " + error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return NetworkQueue.insertStandardHeaders(super.getHeaders());
            }
        };
        NetworkQueue.getInstance().addToRequestQueue(request);
    }
}
