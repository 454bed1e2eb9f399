package com.pelnenix.bearing.client.navigator.access;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Sends the access code of a private or hidden event to the hub (POST access_check under the
 * event's api_url, {"code"}); the hub answers {"event_secret"} that the event's downloads need.
 * The callback hears the start, the secret (the code dialog, if any, is then closed), a refused
 * code (onFailure) or any other failure with its HTTP status, 0 when the hub was not reached
 * (onConnectionError). As the code dialog's button listener it closes the dialog on cancel.
 */
public class EventCodeClickListener implements DialogInterface.OnClickListener {
    private static final String TAG = EventCodeClickListener.class.getSimpleName();

    public interface ListenerCallback {
        void onStart(EventCodeClickListener listener, Event event);

        void onSuccess(EventCodeClickListener listener, JSONObject response, Event event);

        void onFailure(EventCodeClickListener listener, Throwable error, Event event);

        void onConnectionError(EventCodeClickListener listener, int statusCode, Throwable error, Event event);
    }

    private final Event event;
    private final ListenerCallback callback;

    public EventCodeClickListener(Event event, ListenerCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    /** Checks code for the event; dialog (the code dialog, or null) is dismissed once the code is accepted. */
    public void performSubmitEventCode(final DialogFragment dialog, String code) {
        String apiUrl = event == null ? null : event.getApiUrl();
        if (TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(code)) {
            callback.onFailure(this, new IllegalArgumentException("no event api url or no code"), event);
            return;
        }
        String url = Uri.parse(apiUrl).buildUpon().appendEncodedPath("access_check").build().toString();
        JSONObject post = new JSONObject();
        try {
            post.put("code", code.trim());
        } catch (JSONException e) {
            callback.onFailure(this, e, event);
            return;
        }
        CompassHttpClient.getInstance().post(url, post, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                callback.onStart(EventCodeClickListener.this, event);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                JSONObject response;
                try {
                    response = new JSONObject(body == null ? "" : new String(body, Charset.forName("UTF-8")));
                    response.getString("event_secret");
                } catch (JSONException e) {
                    callback.onFailure(EventCodeClickListener.this, e, event);
                    return;
                }
                if (dialog != null && dialog.getFragmentManager() != null) {
                    dialog.dismissAllowingStateLoss();
                }
                callback.onSuccess(EventCodeClickListener.this, response, event);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                CCLogger.warn(TAG, "performSubmitEventCode", "status " + statusCode + ": " + error);
                if (statusCode == 401 || statusCode == 403) {
                    callback.onFailure(EventCodeClickListener.this, error, event);
                } else {
                    callback.onConnectionError(EventCodeClickListener.this, statusCode, error, event);
                }
            }
        });
    }
}
