/*
 * Drives the event directory's account drawer under Robolectric against a local hub server, with a
 * signed-in user saved as token info and one device-wide account registered to this app's
 * authenticator. Each test builds the directory activity, or a bare fragment activity, and taps
 * drawer rows by their text through rows and tap. It then waits with await, which keeps running
 * the main looper while background tasks finish. The first test follows one path end to end: the
 * account page, a photo upload seen on the hub, sign out down to the account-removal service, and
 * then sign in asking to add an account. The other tests check the account picker and sign-out
 * progress across a recreated activity.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.account.CCAccountLogoutService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTask;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.AccountRoutes;
import com.pelnenix.stubs.hub.HubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * ACCOUNT and LOGOUT from the event directory's drawer (MyAccountFragment): account pages, profile
 * photo, sign out (hub, personal data, the device-wide account) and sign in through the device-wide
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAccountTest {

    /**
     * Started fresh in setUp and stopped in tearDown; its base URL goes into preferences so the
     * app's HTTP client sends requests to it.
     */
    private HubServer hub;
    private AccountManager accounts;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so baseUrl() is only meaningful after
        // start().
        hub = new HubServer(0).start();
        // commit() writes synchronously, so the URL is stored before the HTTP client is
        // reinitialized below.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // Saves the signed-in user's token and profile under tokenInfo; the drawer header later
        // shows the first and last name joined by a space.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-ann")
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")
                        .put("first_name", "Ann").put("last_name", "Archer")).toString(), "tokenInfo");
        // The user and the HTTP client keep state between tests, so both are rebuilt from the
        // settings just written.
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
        // Clears any selected event an earlier test left behind.
        Event.setSelectedEvent((Event) null);
        // what the manifest registers: this app's authenticator of the device-wide account
        accounts = AccountManager.get(ApplicationDelegate.getContext());
        // Registers an authenticator for the account type under the app's own package, so accounts
        // of that type belong to this app.
        shadowOf(accounts).addAuthenticator(new AuthenticatorDescription("com.pelnenix.login.android",
                ApplicationDelegate.getContext().getPackageName(), 0, 0, 0, 0));
        // The ident matches the token's user, which lets sign out find this account to remove.
        Bundle userData = new Bundle();
        userData.putString("ident", "user-ann");
        userData.putString("production", "true");
        Account account = new Account("ann@example.org", "com.pelnenix.login.android");
        accounts.addAccountExplicitly(account, null, userData);
        // Robolectric's AccountManager asks no authenticator; it is told what CCAccountAuthenticator.hasFeatures answers
        shadowOf(accounts).setFeatures(account, new String[]{"production"});
    }

    @After
    public void tearDown() {
        // Background tasks from this test may keep retrying against the stopped hub, which is why
        // await allows a long wait.
        hub.stop();
    }

    /**
     * Reads the adapter's items as strings in list order, so it relies on the drawer adapter
     * holding row titles.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * A missing row fails with its text; the click is sent with no view, and the looper is then
     * run so that posted work and launched intents appear.
     */
    private static void tap(ListView list, String row) {
        int position = rows(list).indexOf(row);
        assertTrue(row, position >= 0);
        list.performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerOpensTheAccountPageSignsOutAndSignsInAgain() throws Exception {
        // setup() runs create, start and resume; the extra idle lets posted fragment work finish
        // before the drawer is looked up.
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        shadowOf(getMainLooper()).idle();
        MyAccountFragment drawer = (MyAccountFragment) directory.getSupportFragmentManager().findFragmentByTag("drawerFragment");
        ListView list = drawer.getListView();
        // Signed in, the drawer lists five rows; after sign out it shrinks to two.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Ann Archer", ((TextView) drawer.getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_account_header_title)).getText().toString());

        // five taps on the user's picture tell the build
        View icon = drawer.getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_account_icon_async);
        // All events share one down time and each tap starts 50 ms after the previous one, with up
        // 10 ms after down, so the last up comes 210 ms after the first down.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, MotionEvent.ACTION_DOWN, 1, 1, 0));
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50 + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertEquals("Build 1", ShadowToast.getTextOfLatestToast());

        tap(list, directory.getString(R.string.cc_account_settings));
        // getNextStartedActivity takes the queued intent off, so each tap's launch has to be read
        // before the next tap.
        Intent page = shadowOf(directory).getNextStartedActivity();
        assertEquals(MyAccountController.class.getName(), page.getComponent().getClassName());
        assertEquals("account", page.getStringExtra("url"));

        tap(list, directory.getString(R.string.edit_profile_photo));
        // The photo row starts a chooser for a result, and the test answers it directly.
        ShadowActivity.IntentForResult chooser = shadowOf(directory).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A tiny file in the cache directory serves as the picked image.
        File photo = new File(directory.getCacheDir(), "chosen.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 7, (byte) 0xFF, (byte) 0xD9});
        // RESULT_OK with the file's URI starts the upload in the background, hence the await on
        // the user the hub has stored.
        shadowOf(directory).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        await(() -> hub.data().userForToken("token-ann").has("avatar_url"));

        // Sign out runs in the background; the drawer only drops to its two signed-out rows when
        // that work ends.
        tap(list, directory.getString(R.string.cc_sign_out));
        await(() -> list.getAdapter().getCount() == 2);
        // The hub records each token that signed out; index 0 is the first.
        assertEquals("token-ann", hub.group(AccountRoutes.class).signedOut().get(0));
        assertFalse(AuthenticationHelper.isAuthenticated());
        // Started services come back in order, so the loop skips others until it reaches the
        // logout service.
        Intent removal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (removal != null && !CCAccountLogoutService.class.getName().equals(removal.getComponent().getClassName())) {
            removal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("user-ann", removal.getStringExtra("ident"));
        // Robolectric records started services without running them, so the test builds the
        // service from the captured intent and calls startCommand itself; the idle lets the
        // removal finish.
        Robolectric.buildService(CCAccountLogoutService.class, removal).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // The one account of this type had the matching ident, so none remain.
        assertEquals(0, accounts.getAccountsByType("com.pelnenix.login.android").length);

        // signing in asks the system for the device-wide account; with none, its authenticator adds one
        tap(list, directory.getString(R.string.cc_sign_in));
        // With no account of the type left, sign in asks the AccountManager to add one; these are
        // the options of that request.
        Bundle request = shadowOf(accounts).peekNextAddAccountOptions();
        assertEquals("login", request.getString("auth_action"));
        assertEquals("from_authenticator", request.getString("MODE"));
    }

    @Test
    public void signingInOffersTheDeviceAccountsToPick() throws Exception {
        // Clearing the token starts the directory signed out while the device-wide account from
        // setUp still exists, so sign in has an account to offer.
        AuthenticationHelper.clearAccessToken();
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        shadowOf(getMainLooper()).idle();
        MyAccountFragment drawer = (MyAccountFragment) directory.getSupportFragmentManager().findFragmentByTag("drawerFragment");

        tap(drawer.getListView(), directory.getString(R.string.cc_sign_in));
        // The picker appears as a tagged dialog fragment only after the account lookup returns,
        // hence the await.
        await(() -> directory.getSupportFragmentManager().findFragmentByTag("accountPickerDialog") != null);
        AlertDialog picker = (AlertDialog) ((DialogFragment) directory
                .getSupportFragmentManager().findFragmentByTag("accountPickerDialog")).getDialog();
        ListView choices = picker.getListView();
        // Existing accounts are listed first, followed by an add-account entry.
        assertEquals("ann@example.org", choices.getAdapter().getItem(0));
        assertEquals(directory.getString(R.string.add_account), choices.getAdapter().getItem(1));
    }

    /** The screen turns while the sign-out cleanup runs: the turned screen shows its progress, which goes when the cleanup ends. */
    @Test
    public void signOutProgressMovesToTheTurnedScreen() throws Exception {
        // the drawer's account list on a screen of its own
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so it is in place before the cleanup task
        // starts.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyAccountFragment()).commitNow();
        // the cleanup waits in the task queue until the screen has turned
        CountDownLatch turned = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submit order, so this blocker holds the queue
        // and the cleanup queued after it cannot start until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                turned.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Declared outside the try so the await after finally can read it; it is assigned once, so
        // the lambda may capture it.
        FragmentActivity screen;
        try {
            // Queued behind the blocker, so it cannot end before the recreate.
            new CleanupLogoutTask(controller.get(), null).execute();
            // recreate destroys and rebuilds the activity; get() then returns the new instance.
            controller.recreate();
            shadowOf(getMainLooper()).idle();
            screen = controller.get();
            // While the cleanup is still held, the rebuilt activity already shows the progress
            // fragment.
            assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("progress_indicator"));
        } finally {
            // Releasing the latch in finally frees the shared executor even when the assertion
            // above fails, so later tests can use the queue.
            turned.countDown();
        }
        // Once released, the cleanup runs, signs out and removes the progress from the new screen.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("progress_indicator") == null);
        assertFalse(AuthenticationHelper.isAuthenticated());
    }

    /** Up to about 30 s: background tasks an earlier test left (retrying its stopped hub) may hold the task queue. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that is already true returns at once;
        // 3000 rounds of idle plus a 10 ms sleep give at least 30 s.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails with a message.
        assertTrue("condition reached", condition.call());
    }
}
