/*
 * Turns one local SyncObject into a JSON body and sends it through the shared CompassHttpClient,
 * POST for doCreate and PUT for doUpdate. The caller's callback, which may be null, is wrapped in
 * a Handler. On success the Handler first passes the parsed reply to an IUpSyncable record and
 * then forwards it to the caller. Start and error events go straight on to the caller, and every
 * error is logged whether or not a callback was given.
 */
package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one record to the hub: doCreate POSTs it, doUpdate PUTs it. The body is the record's
 * up-sync form (IUpSyncable.getSyncable()) or, for other records, its columns without the ones
 * only this device keeps (pk, updated_by, last_sync). A record that can take the hub's reply
 * (IUpSyncable) gets it through onSyncSuccess; the callback, when given, hears the outcome.
 */
public class CompassHubHandler {

    private static final String TAG = CompassHubHandler.class.getSimpleName();

    /**
     * The Handler is handed to the client even when callback is null, so an offline device or a
     * failed request is still logged by Handler.didFinishWithError.
     */
    public void doCreate(String url, SyncObject object, HttpClientResultCallback callback) {
        CompassHttpClient.getInstance().post(url, body(object), new Handler("POST", url, object, callback));
    }

    /**
     * With no callback the PUT still runs and still updates an IUpSyncable record from the reply;
     * only the log shows a failure.
     */
    public void doUpdate(String url, SyncObject object) {
        doUpdate(url, object, null);
    }

    public void doUpdate(String url, SyncObject object, HttpClientResultCallback callback) {
        CompassHttpClient.getInstance().put(url, body(object), new Handler("PUT", url, object, callback));
    }

    /**
     * An IUpSyncable record's getSyncable() is sent exactly as it comes, without the column filter
     * below; a null from it goes out as "{}" through the client's jsonEntity.
     */
    private static JSONObject body(SyncObject object) {
        if (object instanceof IUpSyncable) {
            return ((IUpSyncable) object).getSyncable();
        }
        JSONObject body = new JSONObject();
        for (String column : object.propertyNames()) {
            // These columns are local bookkeeping, so for example columns pk, name and last_sync
            // give a body holding only name.
            if (column.equals("pk") || column.equals("updated_by") || column.equals("last_sync")) {
                continue;
            }
            try {
                // JSONObject.put removes the key for a null value, so null columns are left out of
                // the body. A value put rejects, such as a NaN double, is only logged, and the
                // other columns are still sent.
                body.put(column, object.get(column));
            } catch (JSONException e) {
                CCLogger.warn(TAG, "body", "column " + column + " left out: " + e.getMessage());
            }
        }
        return body;
    }

    /**
     * method and url are kept only for the error log line; the record and callback are the ones
     * the request was made for.
     */
    private static class Handler implements HttpClientResultCallback {
        private final String method;
        private final String url;
        private final SyncObject object;
        private final HttpClientResultCallback callback;

        Handler(String method, String url, SyncObject object, HttpClientResultCallback callback) {
            this.method = method;
            this.url = url;
            this.object = object;
            this.callback = callback;
        }

        @Override
        public void didStartRequest() {
            if (callback != null) {
                callback.didStartRequest();
            }
        }

        @Override
        public void didFinishRequest(int statusCode, Header[] headers, Object result) {
            // result is null for an empty reply body (Result.getObject()), so onSyncSuccess only
            // ever sees a JSONObject, JSONArray or text. It runs before the caller's callback, so
            // the caller sees the record already updated.
            if (object instanceof IUpSyncable && result != null) {
                ((IUpSyncable) object).onSyncSuccess(result);
            }
            if (callback != null) {
                callback.didFinishRequest(statusCode, headers, result);
            }
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            // Logged before forwarding, so failures reach the log even when no callback was
            // passed.
            CCLogger.error(TAG, "didFinishWithError", method + " " + url + ": " + hubError);
            if (callback != null) {
                callback.didFinishWithError(hubError);
            }
        }
    }
}
