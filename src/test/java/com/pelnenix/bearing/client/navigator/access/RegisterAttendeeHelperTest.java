/*
 * Runs RegisterAttendeeHelper.registerAttendee(true) for a signed-in user against a local
 * HubServer and then checks the user's link to event "ev-summit". setUp adds the user to the hub,
 * points the hub preference and the event's api_url at the server, selects the event, refreshes
 * the URL mapping, saves the token, reloads User and rebuilds the HTTP client. The helper register
 * overrides the start, finish and failure hooks and polls until one of the two end hooks fires.
 * The invite-only test is refused first and then succeeds once the user's email is invited.
 */
package com.pelnenix.bearing.client.navigator.access;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GATE: joining the selected event's attendee list through the hub stand-in, and an invite-only
 * event that takes only the users it invited.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterAttendeeHelperTest {

    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        hub.data().addUser("token-cleo", new JSONObject().put("oid", "user-cleo").put("first_name", "Cleo")
                .put("last_name", "Moreira").put("email", "cleo@example.org"));
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        EventDatabases.create("ev-summit");
        Event event = EventDatabases.downloadedEvent("ev-summit", "Mobile Guide Summit");
        event.put("api_url", hub.url("api/v3/events/ev-summit/"));
        event.save();
        Event.setSelectedEvent(event);
        CompassUriBuilder.refreshEventSpecificUrlMapping();
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-cleo")
                .put("user", new JSONObject().put("oid", "user-cleo")).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /** Registers and waits; the error it failed with, or null. */
    private static HubError register() throws Exception {
        // One-element arrays let the anonymous subclass write results back. done[1] records
        // didStart, while done[0] is set by either didFinish or didFail.
        final HubError[] outcome = new HubError[1];
        final boolean[] done = new boolean[2];
        new RegisterAttendeeHelper() {
            @Override
            public void didStart() {
                done[1] = true;
            }

            @Override
            protected void didFinish() {
                done[0] = true;
            }

            @Override
            protected void didFail(HubError error) {
                outcome[0] = error;
                done[0] = true;
            }
        }.registerAttendee(true);
        // didStart must already have run by the time registerAttendee returns.
        assertTrue("didStart", done[1]);
        // Polls up to 500 rounds of 20 ms, idling the main looper so the end hooks can run.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!done[0]) {
            fail("registration did not end");
        }
        // A null result means the registration finished without error.
        return outcome[0];
    }

    @Test
    public void joiningPutsTheUserOnTheList() throws Exception {
        assertFalse(User.getInstance().isAssociatedWithEvent("ev-summit"));

        // Success links the user to the event and makes them visible on its attendee list.
        assertEquals(null, register());

        assertTrue(User.getInstance().isAssociatedWithEvent("ev-summit"));
        assertTrue(User.getInstance().isVisibleOnAttendeeList("ev-summit"));
    }

    @Test
    public void inviteOnlyEventTakesOnlyInvitedUsers() throws Exception {
        // Only the hub's event is made invite-only; the local event is unchanged, and the refusal
        // comes back as a HubError.
        hub.data().event("ev-summit").put("invite_only", true);

        HubError refused = register();
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, refused.getStatusCode());
        assertFalse(User.getInstance().isAssociatedWithEvent("ev-summit"));

        // Adding the user's email to the hub event's invitees lets a second, fresh helper succeed
        // in the same test.
        hub.data().event("ev-summit").put("_invitees", new JSONArray().put("cleo@example.org"));
        assertEquals(null, register());
        assertTrue(User.getInstance().isAssociatedWithEvent("ev-summit"));
    }
}
