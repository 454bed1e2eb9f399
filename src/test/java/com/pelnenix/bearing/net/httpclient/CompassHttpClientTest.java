/*
 * Runs CompassHttpClient requests against a local hub server started fresh for each test. Setup
 * writes the hub's base URL into the preference CompassUriBuilder reads, then reinitializes the
 * client, so every URL built afterwards goes to this server. Requests go either through the
 * callback API, with Recorder collecting the outcome while the main looper is turned, or through
 * the synchronous methods, which return a CompassHttpResult directly. Teardown stops the server,
 * deletes the saved token info and has User update from it, so a sign-in made by one test is gone
 * before the next.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubServer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hub requests through CompassHttpClient / CompassUriBuilder against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompassHttpClientTest {

    /**
     * Created with 0 in startHub and stopped in stopHub; tests build addresses only from its
     * baseUrl and url, never from a fixed port.
     */
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = new HubServer(0).start();
        // Written with commit, which stores the value synchronously, before the client is rebuilt.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // Rebuilds the client after the base URL changes; every test then reaches it through
        // getInstance.
        CompassHttpClient.reinitialize();
    }

    @After
    public void stopHub() {
        hub.stop();
        // Deleting the stored token and then updating User's copy undoes the sign-in that
        // eventDirectoryReturnsTheHubsEvents makes, so the other tests run signed out whatever the
        // order.
        AppSetting.deleteSettingForName("tokenInfo");
        User.getInstance().updateAppAccessTokenInfo();
    }

    /** The directory call as MyEventsModel builds it: the hub's listed events, by start date. */
    @Test
    public void eventDirectoryReturnsTheHubsEvents() throws Exception {
        // With no token appended, the hub answers with only its listed events.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        builder.appendQueryParameter("timeframe", "timeline");
        // get waits for the callback and fails on any HubError or null result, so the result here
        // is the parsed JSON body.
        Recorder all = get(builder.toString());
        JSONArray events = ((JSONObject) all.result).getJSONArray("search_results");
        // Four events in this order; a hidden or preview event in an unsigned request would change
        // the count.
        assertEquals(4, events.length());
        assertEquals("Harbour Tech Days", events.getJSONObject(0).getJSONObject("event").getString("name"));
        assertEquals("Mobile Guide Summit", events.getJSONObject(1).getJSONObject("event").getString("name"));
        assertEquals("Members Forum", events.getJSONObject(2).getJSONObject("event").getString("name"));
        assertEquals("Garden Design Fair", events.getJSONObject(3).getJSONObject("event").getString("name"));

        // a hidden event is found only by its code
        builder.appendQueryParameter("search", "boardroom");
        // builder still carries timeframe=timeline, so this request sends both parameters, and a
        // single match shows the search reaches an event the plain listing left out.
        JSONArray byCode = ((JSONObject) get(builder.toString()).result).getJSONArray("search_results");
        assertEquals(1, byCode.length());
        assertEquals("ev-board", byCode.getJSONObject(0).getJSONObject("event").getString("oid"));

        // signed in (as MyEventsModel asks then): the preview events the user may see come too
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN).toString(), "tokenInfo");
        User.getInstance().updateAppAccessTokenInfo();
        // A new builder, so the earlier timeframe and search values are not sent; only the token,
        // preview and search go.
        CompassUriBuilder signedIn = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        signedIn.appendAccessToken();
        signedIn.appendQueryParameter("preview", "preview");
        signedIn.appendQueryParameter("search", "expo");
        JSONArray preview = ((JSONObject) get(signedIn.toString()).result).getJSONArray("search_results");
        assertEquals(1, preview.length());
        assertEquals("ev-preview", preview.getJSONObject(0).getJSONObject("event").getString("oid"));
    }

    /** A POST (the access-code check) reaches the hub, and its JSON reply comes back parsed. */
    @Test
    public void postReachesTheHubAndComesBackParsed() throws Exception {
        // A callback POST, so await must turn the looper before the recorder holds the reply.
        Recorder recorder = new Recorder();
        CompassHttpClient.getInstance().post(hub.url("api/v3/events/ev-members/access_check"),
                new JSONObject().put("code", "forum24"), recorder);
        recorder.await();
        assertNull(recorder.error);
        assertEquals(200, recorder.status);
        assertEquals("secret-members", ((JSONObject) recorder.result).getString("event_secret"));
    }

    /** Error statuses become the HubError codes callers switch on, with the hub's message. */
    @Test
    public void hubErrorStatusBecomesHubError() throws Exception {
        Recorder recorder = new Recorder();
        CompassHttpClient.getInstance().post(hub.url("api/v3/events/ev-members/access_check"),
                new JSONObject().put("code", "nope"), recorder);
        recorder.await();
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, recorder.error.getStatusCode());
        assertEquals("wrong access code", recorder.error.getMessage());

        // synchronousGet blocks and returns the result itself, so no Recorder or looper turning is
        // needed; a missing item gives status 404 mapped to ERROR_PROCESSING_ITEM.
        CompassHttpResult missing = CompassHttpClient.getInstance().synchronousGet(hub.url("api/v3/events/ev-none/theme.json"));
        assertEquals(404, missing.getStatusCode());
        assertEquals(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, missing.getError().getStatusCode());
    }

    /** Offline, nothing is sent: callbacks and synchronous calls end with DEVICE_OFFLINE. */
    @Test
    public void offlineDeviceGivesDeviceOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the client treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Recorder recorder = new Recorder();
        CompassHttpClient.getInstance().get(hub.url("api/v3/events/scoped"), recorder);
        // Checked without await: the offline error is delivered during get itself, before it
        // returns, and the synchronous PUT carries the same code in its result.
        assertEquals(HubError.HubErrorCode.DEVICE_OFFLINE, recorder.error.getStatusCode());
        assertEquals(HubError.HubErrorCode.DEVICE_OFFLINE,
                CompassHttpClient.getInstance().synchronousPut(hub.url("api/v3/events/scoped"), new JSONObject()).getError().getStatusCode());
    }

    /**
     * Shared path for GETs that must succeed; the error's text becomes the failure message when
     * one comes back.
     */
    private static Recorder get(String url) throws InterruptedException {
        Recorder recorder = new Recorder();
        CompassHttpClient.getInstance().get(url, recorder);
        recorder.await();
        assertNull(String.valueOf(recorder.error), recorder.error);
        assertNotNull(recorder.result);
        return recorder;
    }

    /**
     * Keeps the last outcome of one request; either finishing method sets done, which await polls.
     */
    static class Recorder implements HttpClientResultCallback {
        boolean done;
        int status;
        Object result;
        HubError error;

        @Override public void didStartRequest() {}

        @Override public void didFinishRequest(int statusCode, Header[] headers, Object result) {
            this.status = statusCode;
            this.result = result;
            done = true;
        }

        @Override public void didFinishWithError(HubError hubError) {
            this.error = hubError;
            done = true;
        }

        /** loopj answers on the main looper of the thread that asked. */
        void await() throws InterruptedException {
            // Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s, before
            // the test fails with "request finished".
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("request finished", true, done);
        }
    }
}
