/*
 * Submits event passcodes through EventCodeClickListener.performSubmitEventCode for events whose
 * api_url points at a local HubServer. The helper submit records, as text, which ListenerCallback
 * methods fire and polls the main looper until an outcome arrives. The tests cover a right code, a
 * wrong one and a stopped server.
 */
package com.pelnenix.bearing.client.navigator.access;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The passcode of a private event is checked by the hub stand-in, which hands out the event secret. */
@RunWith(RobolectricTestRunner.class)
public class EventCodeClickListenerTest {

    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /** Submits the code and returns what the callback heard: "start", then one outcome. */
    private static String submit(Event event, String code) throws Exception {
        final StringBuilder heard = new StringBuilder();
        EventCodeClickListener.ListenerCallback callback = new EventCodeClickListener.ListenerCallback() {
            public void onStart(EventCodeClickListener l, Event e) { heard.append("start "); }
            public void onSuccess(EventCodeClickListener l, JSONObject response, Event e) { heard.append("secret=").append(response.optString("event_secret")); }
            public void onFailure(EventCodeClickListener l, Throwable error, Event e) { heard.append("refused"); }
            public void onConnectionError(EventCodeClickListener l, int status, Throwable error, Event e) { heard.append("error ").append(status); }
        };
        // The first argument is passed as null, and the code is handed over exactly as the test
        // wrote it.
        new EventCodeClickListener(event, callback).performSubmitEventCode(null, code);
        // Waits up to 500 rounds of 20 ms. onStart alone does not end the wait; only one of the
        // three outcome markers does.
        for (int i = 0; i < 500 && !heard.toString().matches(".*(secret=|refused|error).*"); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return heard.toString();
    }

    private Event event(String oid) throws Exception {
        // Builds the event from JSON alone, with its api_url on the running hub, so no event
        // database is needed.
        return Event.fromJSON(new JSONObject().put("oid", oid).put("name", oid).put("api_url", hub.url("api/v3/events/" + oid + "/")));
    }

    @Test
    public void rightCodeGivesTheSecretWrongCodeIsRefused() throws Exception {
        // The code with spaces around it and in lower case is accepted and returns the event
        // secret; an unknown code reaches onFailure.
        assertEquals("start secret=secret-members", submit(event("ev-members"), " forum24 "));
        assertEquals("start refused", submit(event("ev-members"), "GUESS"));
    }

    @Test
    public void unreachableHubIsAConnectionError() throws Exception {
        Event event = event("ev-members");
        // The server is stopped after the event is built, so its api_url points at a closed
        // address. The callback then reports status 0, meaning no HTTP response was received.
        hub.stop();
        String heard = submit(event, "FORUM24");
        assertTrue(heard, heard.endsWith("error 0"));
    }
}
