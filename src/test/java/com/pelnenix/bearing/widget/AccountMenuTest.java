package com.pelnenix.bearing.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.AccountRoutes;
import com.pelnenix.stubs.hub.HubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * MENU and LOGOUT: the account menu of a screen inside an event (a GuideActivity, here the
 * schedule that nx://activities opens), handled by MenuItemSelectionHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    private HubServer hub;
    private Event event;
    /**
     * Built once per test in setUp; menu and select both act on it.
     */
    private GuideActivity guide;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // The event database exists before downloadedEvent returns the record that is then edited
        // and saved.
        EventDatabases.create("ev-summit");
        event = EventDatabases.downloadedEvent("ev-summit", "Mobile Guide Summit");
        // Points the event's api_url at the hub's per-event path so requests scoped to this event
        // reach the local server.
        event.put("api_url", hub.url("api/v3/events/ev-summit/"));
        event.save();
        Event.setSelectedEvent(event);
        // Called after setSelectedEvent, so the mapping is rebuilt for the event now selected.
        CompassUriBuilder.refreshEventSpecificUrlMapping();
        // Signed in as user-ann with token-ann; reload has User read this token info, and
        // reinitialize rebuilds the client after the base URL change.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-ann")
                .put("user", new JSONObject().put("oid", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
        // the guide binds the messaging service; Robolectric hands out the service's own binder
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        // Any bindService to MessagingService now receives this binder, so the guide binds without
        // a running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ApplicationDelegate.getContext(), MessagingService.class), messaging.onBind(new Intent()));
        Intent intent = Navigator.getInstance().getIntentForUrl("nx://activities", ApplicationDelegate.getContext(), -1, null);
        guide = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        // Runs what the guide posted while starting before any test uses its menu.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /**
     * A new RoboMenu filled by the guide on every call, so a menu taken after sign-out shows the
     * new state.
     */
    private Menu menu() {
        RoboMenu menu = new RoboMenu(guide);
        guide.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Selects the menu item and returns the screen it started. */
    private Intent select(Menu menu, int id) {
        // Fails unless the guide handled the item; the looper is idled so posted work runs, and
        // getNextStartedActivity removes the intent it returns, so each started screen is read
        // once.
        assertTrue(guide.onOptionsItemSelected(menu.findItem(id)));
        shadowOf(getMainLooper()).idle();
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void accountMenuOpensProfileAccountAndUploadsTheChosenPhoto() throws Exception {
        Menu menu = menu();
        // Signed in, the menu has six items and no sign-in entry.
        assertEquals(6, menu.size());
        assertNull(menu.findItem(R.id.action_signin));

        Intent profile = select(menu, R.id.action_profile_setting);
        assertEquals(MyAccountController.class.getName(), profile.getComponent().getClassName());
        assertEquals("profile", profile.getStringExtra("url"));
        // Ann attends the event: the hub's user record carries her profile there
        Thread sync = new Thread(() -> User.getInstance().updateSynchronously());
        sync.start();
        sync.join(20000);
        assertTrue(User.getInstance().hasUserProfiles());
        // Not through select: this screen may start only after background work, so await turns the
        // looper until an intent is queued instead of idling once.
        assertTrue(guide.onOptionsItemSelected(menu.findItem(R.id.action_account_setting)));
        await(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent account = shadowOf(guide).getNextStartedActivity();
        assertEquals(MyAccountController.class.getName(), account.getComponent().getClassName());
        assertEquals("account", account.getStringExtra("url"));

        assertTrue(guide.onOptionsItemSelected(menu.findItem(R.id.action_edit_profile_photo)));
        // The photo item starts a chooser for a result; the request and intent are read back
        // without anything being launched.
        ShadowActivity.IntentForResult chooser = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(11, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A file in the guide's cache dir is handed back as the chosen image, and receiveResult
        // delivers it with the chooser's own intent.
        File photo = new File(guide.getCacheDir(), "chosen.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
        shadowOf(guide).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Checked on the hub side: the user record for token-ann gains avatar_url once the upload
        // completes.
        await(() -> hub.data().userForToken("token-ann").has("avatar_url"));
    }

    @Test
    public void myBadgeShowsEachTimeAndAllEventsLeadsBackToTheDirectory() throws Exception {
        Menu menu = menu();
        // Twice, to show the badge dialog opens again after it was dismissed.
        for (int i = 0; i < 2; i++) {
            assertTrue(guide.onOptionsItemSelected(menu.findItem(R.id.action_my_badge)));
            // The dialog is found by its tag myBadgeDialog; await allows for it being added by
            // posted work.
            await(() -> guide.getSupportFragmentManager().findFragmentByTag("myBadgeDialog") != null);
            ((DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("myBadgeDialog")).dismiss();
            // Idled so the dismissal is carried out before the next round looks for the tag.
            shadowOf(getMainLooper()).idle();
        }

        Intent directory = select(menu, R.id.action_back_to_all_events);
        assertEquals(EventDirectoryController.class.getName(), directory.getComponent().getClassName());
    }

    @Test
    public void signOutCallsTheHubWipesPersonalDataAndShowsSignIn() throws Exception {
        // Set while signed in so its removal shows that sign-out wipes personal data.
        assertTrue(Bookmark.toggleBookmark("activities", "act-keynote"));

        select(menu(), R.id.action_signout);
        // Sign-out finishes in background work, so the looper is turned until both the session and
        // the bookmark are gone.
        await(() -> !com.pelnenix.bearing.client.account.AuthenticationHelper.isAuthenticated() && !Bookmark.isBookmark("activities", "act-keynote"));

        // the cleanup ends by reopening the event's guide (GuideActivity.openEventGuide)
        await(() -> shadowOf(guide).peekNextStartedActivity() != null);
        assertEquals(EventGuideController.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The hub recorded token-ann as the first signed-out token.
        assertEquals("token-ann", hub.group(AccountRoutes.class).signedOut().get(0));
        Menu signedOut = menu();
        // Signed out, the rebuilt menu has a single item, the sign-in entry.
        assertEquals(1, signedOut.size());
        Intent login = select(signedOut, R.id.action_signin);
        assertEquals(AuthenticationController.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("auth_action"));
    }

    /** Turns the main looper until the condition holds (background tasks reply there). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of a looper idle and 10 ms sleep, about 10 s; the condition is checked
        // once more afterwards so the failure shows whether it ever held.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition reached", condition.call());
    }
}
