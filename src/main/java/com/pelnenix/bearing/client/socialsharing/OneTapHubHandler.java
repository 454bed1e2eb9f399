/*
 * Talks to the one-tap social endpoint and mirrors each contact's connection state in locally
 * cached SocialConnection records. getSocialConnections fetches the state for an oid with the
 * client's synchronous GET. It updates or creates a cached record for each entry that has a
 * supported service and a recognized status. It then deletes cached records for any of the three
 * listed networks that are missing from the result. connectWith posts a connection request on a
 * background thread, sends local start and finish broadcasts around it, and relays the outcome to
 * a callback.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for making Hub calls for the OneTap Social network
 * integration.
 *
 */
public class OneTapHubHandler {

    private static final String TAG = OneTapHubHandler.class.getSimpleName();
    /**
     * Only these networks are checked by deleteRemovedConnections, so a cached record for any
     * other network is never pruned.
     */
    private static final SocialNetwork[] NETWORKS = {
            SocialNetwork.LINKEDIN,
            SocialNetwork.TWITTER,
            SocialNetwork.FACEBOOK};

    /**
     * Builds the one-tap base path plus the oid, and appends the access token only when a local
     * token exists; with an empty token the URL carries no token.
     */
    static String buildStateUrl(String oid) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_ONE_TAP);
        builder.appendPath(oid);
        if (!StringUtility.isNullOrEmpty(AuthenticationHelper.getLocalAccessToken())) {
            builder.appendAccessToken();
        }
        return builder.toString();
    }

    /**
     * Carries no token in the URL, because connectWith sends the token in the POST body instead.
     */
    static String buildConnectUrl(String oid, SocialNetwork network) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_ONE_TAP);
        builder.appendPath(oid);
        builder.appendPath(network.getName());
        return builder.toString();
    }

    // region Connection

    public Map<SocialNetwork, SocialConnection> getSocialConnections(String oid) {
        // If the oid is invalid there is no save
        if (StringUtility.isNullOrEmpty(oid)) {
            CCLogger.error(TAG, "getSocialConnections", "Oid must not be null or empty.");
            return null;
        }

        // Returns null for an invalid oid, a non-200 or null HTTP result, a missing Result, or a
        // JSON error; otherwise it returns the map. If the result object is not a JSONObject, the
        // map stays empty and every cached record for the listed networks and this oid is deleted.
        try {
            // Populate map from server
            Map<SocialNetwork, SocialConnection> connectionMap = new HashMap<SocialNetwork, SocialConnection>();
            String url = buildStateUrl(oid);
            CompassHttpResult httpResult = CompassHttpClient.getInstance().synchronousGet(url);
            // Only 200 is accepted, so a 201 or 204 also returns null and leaves the cache
            // untouched.
            if (httpResult == null || httpResult.getStatusCode() != 200) {
                CCLogger.error(TAG, "getSocialConnections", String.format("Failed to make request. Server returned %s",
                        httpResult != null ? httpResult.getStatusCode() : "null result"));
                return null;
            }
            Result result = httpResult.getResult();

            if (result == null) {
                CCLogger.error(TAG, "getSocialConnections", "Failed to make request. Result cannot be determined.");
                return null;
            }

            Object obj = result.getObject();
            if (obj instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) obj;
                // A missing array or field throws into the catch below. Records saved earlier in
                // the loop stay saved, but the deletion step is skipped.
                JSONArray connections = jsonObj.getJSONArray("social_connections");
                for (int i = 0; i < connections.length(); i++) {
                    JSONObject connection = connections.getJSONObject(i);
                    String service = connection.getString("service");
                    // An entry with an unsupported service or an undefined status is logged and
                    // left out of the map. Its cached record for a listed network is therefore
                    // deleted afterwards.
                    SocialNetwork network = SocialNetwork.networkFor(service);
                    if (network != SocialNetwork.UNSUPPORTED) {
                        String status = connection.getString("status");
                        CompassItem.ConnectedStatus connectedStatus = CompassItem.ConnectedStatus.statusFor(status);
                        if(connectedStatus != CompassItem.ConnectedStatus.UNDEFINED) {
                            // Reuses the cached row when one exists, so save updates it rather
                            // than adding a second row; only a new record needs the contact oid
                            // set.
                            SocialConnection socialConnection = getConnectionForNetwork(oid, network);
                            if (socialConnection == null) {
                                socialConnection = new SocialConnection();
                                socialConnection.setContactOid(oid);
                            }
                            // Optional fields are written only when present, so a value cached
                            // earlier survives a response that omits the key.
                            if (connection.has("default_message")) {
                                socialConnection.setDefaultMessage(connection.getString("default_message"));
                            }
                            if (connection.has("default_subject")) {
                                socialConnection.setDefaultSubject(connection.getString("default_subject"));
                            }
                            socialConnection.setService(service);
                            socialConnection.setStatus(status);
                            if (connection.has("connect_url")) {
                                socialConnection.setConnectUrl(connection.getString("connect_url"));
                            }
                            if (connection.has("link_url")) {
                                socialConnection.setLinkUrl(connection.getString("link_url"));
                            }
                            // A save failure is only logged, and the connection is still put into
                            // the returned map.
                            try {
                                socialConnection.save();
                            } catch (Exception e) {
                                CCLogger.warn(TAG, "getSocialConnections", String.format("Social connection could not be cached - %s", e.getMessage()));
                            }
                            // If the response lists the same network twice, the later entry
                            // replaces the earlier one in the map.
                            connectionMap.put(network, socialConnection);
                        } else {
                            CCLogger.warn(TAG, "getSocialConnections", String.format("Unrecognized status - %s", status));
                        }
                    } else {
                        CCLogger.warn(TAG, "getSocialConnections", String.format("Unsupported network - %s", service));
                    }
                }
            }
            // Reached only after the whole response has parsed. For example, a response listing
            // only twitter removes the cached linkedin and facebook rows for this oid.
            deleteRemovedConnections(oid, connectionMap);
            return connectionMap;
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSocialConnections", "Unable to build request for connected status.", e);
            return null;
        }
    }

    /**
     * Sets the service and status from the enums and saves the record; a null connection is
     * ignored. A failed save is only logged, so the caller cannot tell whether the record was
     * cached.
     */
    public void saveConnectionStatus(SocialConnection socialConnection, SocialNetwork service, CompassItem.ConnectedStatus connectedStatus) {
        if (socialConnection != null) {
            socialConnection.setService(service);
            socialConnection.setStatus(connectedStatus);
            try {
                socialConnection.save();
            } catch (Exception e) {
                CCLogger.warn(TAG, "saveConnectionStatus", String.format("Social connection could not be cached - %s", e.getMessage()));
            }
        }
    }

    /**
     * For each listed network missing from the fresh map, deletes the cached record for this oid,
     * if there is one.
     */
    private void deleteRemovedConnections(String oid, Map<SocialNetwork, SocialConnection> connectionMap) {
        for (SocialNetwork network : NETWORKS) {
            if (!connectionMap.containsKey(network)) {
                SocialConnection connection = getConnectionForNetwork(oid, network);
                if (connection != null) {
                    connection.delete();
                }
            }
        }
    }

    /**
     * Matches cached rows on both contact oid and network name and returns the first found;
     * callers null-check the result. With the escaping, an oid of a'b becomes the literal 'a''b'.
     */
    public SocialConnection getConnectionForNetwork(String oid, SocialNetwork network) {
        // Escape single quotes so the oid cannot break out of the SQL literal
        String safeOid = oid != null ? oid.replace("'", "''") : null;
        return SocialConnection.findFirstByCriteria(SocialConnection.class, String.format("%s = '%s' and %s = '%s'", "contact_oid", safeOid, "service", network.getName()));
    }

    // endregion

    public void connectWith(final String oid, SocialNetwork network, HttpClientResultCallback delegate, Map<CompassItem.RequestDataType, String> requestData) {
        // Builds a body of the form {"access_token": token, "connection_request": {...}}. Each
        // request entry is keyed by its RequestDataType's getKey(), and a null requestData sends
        // an empty connection_request object.
        try {
            final String url = buildConnectUrl(oid, network);

            final JSONObject postData = new JSONObject();
            JSONObject connectionRequest = new JSONObject();
            if (requestData != null) {
                Iterator<CompassItem.RequestDataType> keys = requestData.keySet().iterator();
                while (keys.hasNext()) {
                    CompassItem.RequestDataType dataType = keys.next();
                    connectionRequest.put(dataType.getKey(), requestData.get(dataType));
                }
            }
            // If the local token is null, org.json's put removes the key, so the body has no
            // access_token field.
            postData.put("access_token", AuthenticationHelper.getLocalAccessToken());
            postData.put("connection_request", connectionRequest);

            // onPreExecute and onPostExecute run on the main thread and doInBackground on a
            // worker; the httpResult field carries the response between them.
            new AsyncTask<Void, Void, Void>() {
                private CompassHttpResult httpResult;

                @Override
                protected void onPreExecute() {
                    startProgressDialog();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    httpResult = CompassHttpClient.getInstance().synchronousPost(url, postData);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    stopProgressDialog();
                    if (delegate != null) {
                        // Any non-null result, including error status codes, goes to
                        // didFinishRequest; only a null result is turned into
                        // ERROR_PROCESSING_ITEM.
                        if (httpResult != null) {
                            delegate.didFinishRequest(httpResult.getStatusCode(), httpResult.getHeaders(), httpResult.getResult());
                        } else {
                            HubError error = new HubError();
                            error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                            delegate.didFinishWithError(error);
                        }
                    }
                }
            }.execute();
        } catch (JSONException e) {
            // A JSON failure here happens before the task starts, so no broadcasts are sent and
            // the delegate receives GENERIC_EXCEPTION on the calling thread.
            CCLogger.error(TAG, "connectWith", "Unable to build request for connecting.", e);
            if (delegate != null) {
                HubError error = new HubError();
                error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                delegate.didFinishWithError(error);
            }
        }
    }

    /**
     * Sends an app-local broadcast marking the start of a network action. It is paired with
     * stopProgressDialog in onPostExecute, so listeners see a matching start and finish.
     */
    private void startProgressDialog() {
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
      localBroadcastManager.sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
    }

    /**
     * Sends the matching finish broadcast after the POST completes, whether it succeeded or not.
     */
    private void stopProgressDialog() {
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
      localBroadcastManager.sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
    }
}
