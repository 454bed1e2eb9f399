/*
 * Opens a ScheduleActivity for the selected event and calls GuideActivity.navigateToLaunchItem,
 * then follows the access dialogs shown under the tag "alertDialog" through login, joining the
 * attendee list, asking for an invitation and revoked access. setUp runs a HubServer and points
 * both the hub preference and the event's api_url at it. It then refreshes the event URL mapping,
 * reloads User, rebuilds CompassHttpClient and binds a real MessagingService. Dialogs arrive
 * through fragment transactions and hub replies arrive on other threads, so dialog and await poll
 * the main looper with a time limit before any assertion.
 */
package com.pelnenix.bearing.client.navigator.access;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.stubs.hub.AccountRoutes;
import com.pelnenix.stubs.hub.HubServer;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * GATE and INVITE: a drawer item inside an event (GuideActivity.navigateToLaunchItem) goes through
 * the guide's AccessHandler, which asks for a login, a place on the attendee list or an invitation
 * before the page, against the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessHandlerTest {

    private HubServer hub;
    private Event event;
    private GuideActivity guide;
    /** A drawer item of the event that only attendees may open. */
    private final LaunchItem scheduleItem = new LaunchItem();

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        EventDatabases.create("ev-summit");
        event = EventDatabases.downloadedEvent("ev-summit", "Mobile Guide Summit");
        // api_url sends the event's own requests to this server instead of the hub's general
        // address.
        event.put("api_url", hub.url("api/v3/events/ev-summit/"));
        event.save();
        Event.setSelectedEvent(event);
        // The mapping is refreshed only after the event with its api_url has been saved and
        // selected, so the event-specific URLs use that address.
        CompassUriBuilder.refreshEventSpecificUrlMapping();
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
        // Robolectric does not bind services by itself. The created service's binder is registered
        // for MessagingService's component, so a bindService call for it receives this binder.
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ApplicationDelegate.getContext(), MessagingService.class), messaging.onBind(new Intent()));
        scheduleItem.put("url", "nx://activities");
        scheduleItem.put("requires_attendee", true);
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    private void openGuide() {
        Intent intent = Navigator.getInstance().getIntentForUrl("nx://activities", ApplicationDelegate.getContext(), -1, null);
        guide = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /** A hub user who is on no event's attendee list (the sample users are on all of them). */
    private void newcomer(String token, String oid, String first, String email) throws Exception {
        // The last name is fixed, so only token, oid, first name and email vary between tests.
        hub.data().addUser(token, new JSONObject().put("oid", oid).put("first_name", first)
                .put("last_name", "Moreira").put("email", email));
    }

    /**
     * Unlike the helper in NavigationAccessControllerTest, this one also rebuilds the HTTP client
     * after the token changes.
     */
    private static void signIn(String token, String oid) throws Exception {
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", token)
                .put("user", new JSONObject().put("oid", oid)).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
    }

    /** Waits for the guide's dialog under that tag (dialogs are shown through fragment transactions). */
    private DialogFragment dialog(String tag) throws Exception {
        // Waits until the fragment exists and its Dialog has been created, not just until the
        // fragment is added; otherwise getDialog() would still be null for the callers.
        await(() -> guide.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Expects an AlertDialog. Idling afterwards runs whatever the click handler posted, such as
     * starting an activity or showing the next dialog.
     */
    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void signedOutUserLogsInThenJoinsTheAttendeeListAndCarriesOn() throws Exception {
        openGuide();
        guide.navigateToLaunchItem("nx://activities", scheduleItem);
        // Signed out, the attendee-only item first shows the LOGIN dialog, and its positive button
        // opens AuthenticationController.
        DialogFragment login = dialog("alertDialog");
        assertEquals(AccessDialogBuilder.Type.LOGIN, ((AccessDialog) login).getType());
        press(login, DialogInterface.BUTTON_POSITIVE);
        Intent loginPage = shadowOf(guide).getNextStartedActivity();
        assertEquals(AuthenticationController.class.getName(), loginPage.getComponent().getClassName());

        // the login page signs the user in and tells the app (User.broadcastUserChanged)
        guide.getSupportFragmentManager().beginTransaction().remove(login).commitNow();
        newcomer("token-cleo", "user-cleo", "Cleo", "cleo@example.org");
        signIn("token-cleo", "user-cleo");
        // Broadcasting the user change makes the guide check access again. Now signed in but off
        // the list, the user is offered the OPTIONALLY_REGISTER dialog.
        User.broadcastUserChanged();
        DialogFragment join = dialog("alertDialog");
        assertEquals(AccessDialogBuilder.Type.OPTIONALLY_REGISTER, ((AccessDialog) join).getType());
        press(join, DialogInterface.BUTTON_POSITIVE);

        // Joining goes to the hub, so the test waits for the confirmation toast. It then expects
        // the page to open in a ScheduleActivity and the user to be on the list.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.attendee_directory_joined_attendee_list_toast), ShadowToast.getTextOfLatestToast());
        Intent page = shadowOf(guide).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(NavigationAccessController.isUserOnAttendeeList());
    }

    /** Signing in from the "Sign in required" dialog (drawer → Attendees, signed out): a good login lands back in the guide. */
    @Test
    public void signInFromTheRequiredDialogLandsBackInTheGuide() throws Exception {
        openGuide();
        LaunchItem attendees = new LaunchItem();
        attendees.put("url", "nx://attendees");
        // This item has neither a requires_login nor a requires_attendee flag, yet the attendees
        // URL still leads to a sign-in dialog.
        guide.navigateToLaunchItem("nx://attendees", attendees);
        press(dialog("alertDialog"), DialogInterface.BUTTON_POSITIVE);
        ActivityController<AuthenticationController> auth = Robolectric.buildActivity(AuthenticationController.class,
                shadowOf(guide).getNextStartedActivity()).setup();
        // AuthenticationController starts an activity for result. The test answers it with
        // RESULT_OK and a callback URI carrying a code issued by the hub, which the controller
        // turns into the access token asserted below.
        shadowOf(auth.get()).receiveResult(shadowOf(auth.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("nx://authentication/callback?auth_method=pelnenix&code=" + hub.group(AccountRoutes.class).issueCode("token-ann"))));
        // The controller finishes on its own once the code has been handled, so its finishing is
        // what the test waits for.
        await(() -> auth.get().isFinishing());

        assertEquals("token-ann", User.getInstance().getAccessToken());
        Intent back = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), back.getComponent().getClassName());
        assertEquals("nx://home", back.getStringExtra("nxUrl"));
    }

    @Test
    public void invitedUserOfAnInviteOnlyEventIsLetIn() throws Exception {
        // Invite-only is set both on the hub's event, together with its invitee list, and on the
        // local event, so the hub and the controller agree.
        hub.data().event("ev-summit").put("invite_only", true).put("_invitees", new JSONArray().put("dana@example.org"));
        event.setInviteOnly(true);
        event.save();
        Event.setSelectedEvent(event);
        // This newcomer's email is on the invitee list.
        newcomer("token-dana", "user-dana", "Dana", "dana@example.org");
        signIn("token-dana", "user-dana");
        openGuide();

        scheduleItem.put("url", "nx://notes");
        // For an invited user no dialog appears. The page opens on its own, with the item's URL in
        // the nxUrl extra, and the user ends up on the attendee list.
        guide.navigateToLaunchItem("nx://notes", scheduleItem);
        await(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent page = shadowOf(guide).getNextStartedActivity();
        assertEquals("nx://notes", page.getStringExtra("nxUrl"));
        assertTrue(NavigationAccessController.isUserOnAttendeeList());
    }

    @Test
    public void inviteOnlyEventTakesAnInvitationRequest() throws Exception {
        hub.data().event("ev-summit").put("invite_only", true).put("_invitees", new JSONArray().put("dana@example.org"));
        event.setInviteOnly(true);
        event.save();
        Event.setSelectedEvent(event);
        // Same invite-only event, but this user's email is not on the invitee list.
        newcomer("token-cleo", "user-cleo", "Cleo", "cleo@example.org");
        signIn("token-cleo", "user-cleo");
        openGuide();

        guide.navigateToLaunchItem("nx://activities", scheduleItem);
        // Pressing the first dialog's positive button replaces it with the invitation request
        // form.
        press(dialog("alertDialog"), DialogInterface.BUTTON_POSITIVE);
        DialogFragment request = dialog("alertDialog");
        assertTrue(request instanceof RequestInviteDialog);
        AlertDialog form = (AlertDialog) request.getDialog();
        TextView first = form.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.request_invite_first_name);
        TextView last = form.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.request_invite_last_name);
        TextView email = form.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.request_invite_email);
        first.setText("Cleo");
        email.setText("cleo@example.org");
        // With first name and email filled in but the last name empty, the send button stays
        // disabled; filling the last name enables it.
        assertFalse("an empty field keeps the request back", form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        last.setText("Moreira");
        assertTrue(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        press(request, DialogInterface.BUTTON_POSITIVE);

        // Waits until the hub has recorded a request and the form has been replaced by the next
        // dialog.
        await(() -> !hub.group(AccountRoutes.class).inviteRequests("ev-summit").isEmpty()
                && !(guide.getSupportFragmentManager().findFragmentByTag("alertDialog") instanceof RequestInviteDialog));
        TextView thanks = (TextView) dialog("alertDialog").getDialog().findViewById(android.R.id.message);
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.invite_request_sent), thanks.getText().toString());
        // The hub stores the request under the email typed into the form.
        assertEquals("cleo@example.org", hub.group(AccountRoutes.class).inviteRequests("ev-summit").get(0));
    }

    @Test
    public void removedUserIsToldAccessWasRevoked() throws Exception {
        // Signs in with a token the test treats as a sample hub user, then saves a blocked profile
        // for the event before the guide opens.
        signIn("token-ann", "user-ann");
        UserProfile profile = new UserProfile();
        profile.setOid("profile-ann");
        profile.put("event_oid", "ev-summit");
        profile.put("attendee_oid", "ev-summit-att-ann");
        profile.put("is_blocked", true);
        profile.save();
        User.getInstance().reload();
        openGuide();

        // Opening the guide alone is enough to show ACCESS_REVOKED; no navigateToLaunchItem call
        // is made.
        DialogFragment revoked = dialog("alertDialog");
        assertEquals(AccessDialogBuilder.Type.ACCESS_REVOKED, ((AccessDialog) revoked).getType());
    }

    /**
     * Runs up to 1000 rounds, each advancing the main looper's clock by 10 ms and sleeping 10 ms
     * of real time so that background threads can finish. The final check fails the test if the
     * condition never became true.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("condition reached", condition.call());
    }
}
