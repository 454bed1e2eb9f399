package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The HTTP client for hub requests (loopj async-http). Every request carries the client's headers:
 * for the shared instance the versioned API header and, for a signed-in user, the access token
 * ("Authorization: Bearer ..."), as they were when it was built (reinitialize() after the user or
 * event changes); a client built with its own headers sends those. Requests given an HttpClientResultCallback are answered with the parsed body (a
 * com.pelnenix.net.response.Result's object) or a HubError; when the device is offline they are
 * not sent and end with HubErrorCode.DEVICE_OFFLINE. The synchronous* methods block the calling
 * thread and return a CompassHttpResult.
 */
public class CompassHttpClient {

    private static final String TAG = CompassHttpClient.class.getSimpleName();
    private static final String JSON = "application/json";

    private static CompassHttpClient instance;

    private final Header[] headers;
    private final AsyncHttpClient asyncClient = new AsyncHttpClient();
    private final SyncHttpClient syncClient = new SyncHttpClient();
    private final List<RequestHandle> running = new ArrayList<RequestHandle>();

    public CompassHttpClient(Header[] headers) {
        this.headers = headers != null ? headers : new Header[0];
    }

    /** The shared client, built on first use with the standard headers. */
    public static synchronized CompassHttpClient getInstance() {
        if (instance == null) {
            instance = new CompassHttpClient(standardHeaders());
        }
        return instance;
    }

    /**
     * Drops the shared client after the user or the event changed: requests still running on it
     * are cancelled, and the next getInstance() builds a client with the current headers.
     */
    public static synchronized void reinitialize() {
        if (instance != null) {
            instance.cancelRunning();
        }
        instance = null;
    }

    /** Cancels every request of the shared client that is still running (the screen is leaving). */
    public static synchronized void cancelAllRequestsInContext(Context context) {
        if (instance != null) {
            instance.asyncClient.cancelRequests(context, true);
            instance.cancelRunning();
        }
    }

    private static Header[] standardHeaders() {
        Context context = ApplicationDelegate.getContext();
        List<Header> list = new ArrayList<Header>();
        list.add(new BasicHeader(context.getString(R.string.versioned_api_header), context.getString(R.string.cc_api_release)));
        String token = User.getInstance().getAccessToken();
        if (token != null && token.length() > 0) {
            list.add(new BasicHeader("Authorization", "Bearer " + token));
        }
        return list.toArray(new Header[list.size()]);
    }

    // ---- asynchronous, loopj handlers

    public void get(String url, ResponseHandlerInterface handler) {
        track(asyncClient.get(null, url, headers, null, handler));
    }

    public void get(String url, Header[] extraHeaders, ResponseHandlerInterface handler) {
        track(asyncClient.get(null, url, join(extraHeaders), null, handler));
    }

    public void post(String url, JSONObject data, ResponseHandlerInterface handler) {
        track(asyncClient.post(null, url, headers, jsonEntity(data), JSON, handler));
    }

    // ---- asynchronous, HttpClientResultCallback

    public void get(String url, HttpClientResultCallback callback) {
        if (isOffline(callback)) {
            return;
        }
        track(asyncClient.get(null, url, headers, null, new CallbackHandler(callback)));
    }

    public void post(String url, JSONObject data, HttpClientResultCallback callback) {
        if (isOffline(callback)) {
            return;
        }
        track(asyncClient.post(null, url, headers, jsonEntity(data), JSON, new CallbackHandler(callback)));
    }

    public void put(String url, JSONObject data, HttpClientResultCallback callback) {
        if (isOffline(callback)) {
            return;
        }
        track(asyncClient.put(null, url, headers, jsonEntity(data), JSON, new CallbackHandler(callback)));
    }

    /** Posts a multipart form (the upload form the hub handed out) to its target. */
    public void uploadFile(String url, RequestParams params, HttpClientResultCallback callback) {
        if (isOffline(callback)) {
            return;
        }
        if (url == null || params == null) {
            callback.didFinishWithError(new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, "no upload form"));
            return;
        }
        track(asyncClient.post(null, url, headers, params, null, new CallbackHandler(callback)));
    }

    // ---- synchronous

    public CompassHttpResult synchronousGet(String url) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return offlineResult();
        }
        SyncHandler handler = new SyncHandler();
        syncClient.get(null, url, headers, null, handler);
        return handler.result;
    }

    public CompassHttpResult synchronousPost(String url, JSONObject data) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return offlineResult();
        }
        SyncHandler handler = new SyncHandler();
        syncClient.post(null, url, headers, jsonEntity(data), JSON, handler);
        return handler.result;
    }

    public CompassHttpResult synchronousPut(String url, JSONObject data) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return offlineResult();
        }
        SyncHandler handler = new SyncHandler();
        syncClient.put(null, url, headers, jsonEntity(data), JSON, handler);
        return handler.result;
    }

    // ---- helpers

    private static HubError offlineError() {
        return new HubError(HubError.HubErrorCode.DEVICE_OFFLINE, "device is offline");
    }

    private static CompassHttpResult offlineResult() {
        return new CompassHttpResult(0, null, null, offlineError());
    }

    private static boolean isOffline(HttpClientResultCallback callback) {
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            return false;
        }
        callback.didFinishWithError(offlineError());
        return true;
    }

    private Header[] join(Header[] extra) {
        if (extra == null || extra.length == 0) {
            return headers;
        }
        Header[] all = new Header[headers.length + extra.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(extra, 0, all, headers.length, extra.length);
        return all;
    }

    private static StringEntity jsonEntity(JSONObject data) {
        try {
            StringEntity entity = new StringEntity(data != null ? data.toString() : "{}", "UTF-8");
            entity.setContentType(JSON);
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void track(RequestHandle handle) {
        for (Iterator<RequestHandle> it = running.iterator(); it.hasNext(); ) {
            if (it.next().isFinished()) {
                it.remove();
            }
        }
        running.add(handle);
    }

    private synchronized void cancelRunning() {
        for (RequestHandle handle : running) {
            handle.cancel(true);
        }
        running.clear();
    }

    private static String text(byte[] body) {
        return body != null ? new String(body, Charset.forName("UTF-8")) : null;
    }

    private static HubError errorFor(int statusCode, byte[] body, Throwable error) {
        if (statusCode == 0) {
            return new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, error != null ? String.valueOf(error.getMessage()) : null);
        }
        return HubError.fromResponse(statusCode, text(body));
    }

    /** Hands a loopj reply to an HttpClientResultCallback. */
    private static class CallbackHandler extends AsyncHttpResponseHandler {
        private final HttpClientResultCallback callback;

        CallbackHandler(HttpClientResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart() {
            callback.didStartRequest();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            callback.didFinishRequest(statusCode, headers, new Result(text(body)).getObject());
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            CCLogger.warn(TAG, "onFailure", "status " + statusCode + ": " + error);
            callback.didFinishWithError(errorFor(statusCode, body, error));
        }
    }

    /** Keeps the reply of a SyncHttpClient request (called on the requesting thread). */
    private static class SyncHandler extends AsyncHttpResponseHandler {
        CompassHttpResult result;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            result = new CompassHttpResult(statusCode, headers, new Result(text(body)), null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            result = new CompassHttpResult(statusCode, headers, new Result(text(body)), errorFor(statusCode, body, error));
        }
    }
}
