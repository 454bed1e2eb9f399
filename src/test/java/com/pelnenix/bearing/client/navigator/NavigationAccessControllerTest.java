package com.pelnenix.bearing.client.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigator.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GATE rules: what a user must do before an event page, by sign-in, attendee list and invitation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationAccessControllerTest {

    /**
     * The controller only answers getAuthenticationAction and shouldProceed. The attendee-list
     * queries are static, so they read the selected Event and the User singleton rather than this
     * instance.
     */
    private final NavigationAccessController controller = new NavigationAccessController();
    private Event event;

    @Before
    public void setUp() throws Exception {
        EventDatabases.create("ev-summit");
        event = EventDatabases.downloadedEvent("ev-summit", "Mobile Guide Summit");
        // Selecting the event matters: once the selection is cleared, the attendees page proceeds
        // without any login.
        Event.setSelectedEvent(event);
    }

    /**
     * Saves the token as a JSON string in the shape {"access_token":token,"user":{"oid":oid}},
     * then reloads the User singleton so the checks that follow treat the user as signed in.
     */
    private static void signIn(String token, String oid) throws Exception {
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", token)
                .put("user", new JSONObject().put("oid", oid)).toString(), "tokenInfo");
        User.getInstance().reload();
    }

    /**
     * Links the current user to event "ev-summit" as attendee "ev-summit-att9". With blocked false
     * the user counts as on the list; with blocked true the controller answers REMOVED_FROM_EVENT.
     * A second call reuses oid "profile-1", and the test expects the later blocked flag to be the
     * one seen.
     */
    private static void profile(boolean blocked) {
        UserProfile profile = new UserProfile();
        profile.setOid("profile-1");
        profile.put("event_oid", "ev-summit");
        profile.put("attendee_oid", "ev-summit-att9");
        profile.put("is_blocked", blocked);
        profile.save();
        User.getInstance().reload();
    }

    private AuthenticationAction action(String url, LaunchItem item) {
        // The second argument is always null here; only the URL and the launch item vary between
        // cases.
        return controller.getAuthenticationAction(url, null, item);
    }

    @Test
    public void signedOutUserMustLogInForAttendeePagesAndLockedButtons() {
        LaunchItem button = new LaunchItem();
        button.put("requires_login", true);

        // Signed out, an activity detail page still proceeds, while attendees, sendMessage and
        // myBadge all ask for a login. For notes, the launch item's requires_login flag is what
        // forces the login.
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://detail/?tableName=activities&oid=a1", null));
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, action("nx://attendees", null));
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, action("nx://sendMessage", null));
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, action("nx://notes", button));
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, action("nx://myBadge?listName=Badge", null));
        assertFalse(NavigationAccessController.isUserOnAttendeeList());
        assertFalse(NavigationAccessController.canUserJoinAttendeeList());

        Event.setSelectedEvent((Event) null);
        // With no event selected, nothing gates the attendees page.
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://attendees", null));
    }

    @Test
    public void signedInUserOffTheListIsAskedToJoinOrMustBeInvited() throws Exception {
        signIn("token-cleo", "user-cleo");
        // Signed in but with no profile, the attendees page only offers registration, while inbox
        // requires it. Joining is allowed because the event is not invite-only yet.
        assertEquals(AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED, action("nx://attendees", null));
        assertEquals(AuthenticationAction.MUST_REGISTER_TO_PROCEED, action("nx://inbox", null));
        assertTrue(NavigationAccessController.canUserJoinAttendeeList());

        event.setInviteOnly(true);
        // The flag is saved and the event selected again before isEventInviteOnly is read. After
        // that the attendees page needs an invitation and joining is no longer offered.
        event.save();
        Event.setSelectedEvent(event);
        assertTrue(NavigationAccessController.isEventInviteOnly());
        assertEquals(AuthenticationAction.MUST_BE_INVITED_TO_PROCEED, action("nx://attendees", null));
        assertFalse(NavigationAccessController.canUserJoinAttendeeList());
    }

    @Test
    public void attendeesProceedAndBlockedUsersAreTurnedAway() throws Exception {
        signIn("token-cleo", "user-cleo");
        profile(false);
        // An unblocked profile for the selected event puts the user on the list, so joining is not
        // offered and sendMessage proceeds.
        assertTrue(NavigationAccessController.isUserOnAttendeeList());
        assertFalse(NavigationAccessController.canUserJoinAttendeeList());
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://sendMessage", null));

        profile(true);
        assertFalse(NavigationAccessController.isUserOnAttendeeList());
        assertEquals(AuthenticationAction.REMOVED_FROM_EVENT, action("nx://attendees", null));
        assertEquals(AuthenticationAction.REMOVED_FROM_EVENT, action("nx://myBadge", null));
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://home", null));
    }

    @Test
    public void offTheMainThreadTheUserIsRefreshedFromTheHub() throws Exception {
        HubServer hub = new HubServer(0).start();
        try {
            // The hub knows the signed-in user and has a visible attendee row for the event with
            // the same email. No local profile exists, so the test expects the worker-thread check
            // to fetch the record from the hub.
            hub.data().addUser("token-cleo", new JSONObject().put("oid", "user-cleo").put("email", "cleo@example.org"));
            hub.group(SyncRoutes.class).changeRow("ev-summit", "attendees", new JSONObject()
                    .put("oid", "ev-summit-att9").put("display_email", "cleo@example.org").put("visible", true));
            // The hub URL is stored first, then the user is signed in, and then the HTTP client is
            // rebuilt so it is set up after both changes.
            PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                    .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
            signIn("token-cleo", "user-cleo");
            CompassHttpClient.reinitialize();

            final AtomicReference<AuthenticationAction> result = new AtomicReference<>();
            // The check runs on a new thread rather than the test thread. join waits up to 20
            // seconds; if the worker has not finished by then, result stays null and the assertion
            // fails.
            Thread worker = new Thread(() -> result.set(action("nx://sendMessage", null)));
            worker.start();
            worker.join(20000);

            assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, result.get());
            // The attendee record fetched during the worker's check stays in effect afterwards.
            assertTrue(NavigationAccessController.isUserOnAttendeeList());
        } finally {
            // The server is stopped even when an assertion fails.
            hub.stop();
        }
    }

    @Test
    public void hubPagesNeedANetwork() {
        Context context = ApplicationDelegate.getContext();
        // The default Robolectric network lets a userEdit page through.
        assertTrue(controller.shouldProceed("nx://userEdit/?url=account", context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(controller.shouldProceed("nx://detail/?tableName=activities&oid=a1", context));
        assertFalse(controller.shouldProceed("nx://authentication", context));
    }
}
