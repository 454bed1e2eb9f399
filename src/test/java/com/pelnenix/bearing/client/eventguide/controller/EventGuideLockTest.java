/*
 * Robolectric tests checking that a password-protected event's guide opens behind AppLockDialog
 * and stays locked until the right password, while an event without one opens unlocked. Before
 * each test a local HubServer starts, its base URL goes into the default shared preferences, and
 * the HTTP client is reinitialized so event downloads reach it. After each test the opened event
 * is closed before the hub stops. Each test downloads an event, opens its guide, then uses
 * lockDialog to see whether the lock is showing.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.dialog.AppLockDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A downloaded event with a password opens locked behind AppLockDialog; the phone guide stays in portrait. */
@RunWith(RobolectricTestRunner.class)
public class EventGuideLockTest {

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // Runs after the commit, so the reinitialized client is built once the hub URL is already
        // stored.
        CompassHttpClient.reinitialize();
    }

    @After
    public void stopHub() {
        OpenedEvent.close();
        hub.stop();
    }

    @Test
    public void lockRefusesAWrongPasswordAndOpensWithTheRightOne() throws Exception {
        OpenedEvent.download("ev-garden");
        ActivityController<EventGuideController> guide = OpenedEvent.openGuide("ev-garden");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, guide.get().getRequestedOrientation());
        AppLockDialog lock = lockDialog(guide.get());
        assertNotNull("the guide asks for the password", lock);
        View view = lock.getView();
        // Only prints the dialog's prompt text; no assertion depends on it.
        System.out.println("lock dialog says: " + ((TextView) view.findViewById(R.id.dialog_app_lock_text_view)).getText());

        ((EditText) view.findViewById(R.id.dialog_app_lock_edit_text)).setText("roses");
        view.findViewById(R.id.dialog_app_lock_confirm).performClick();
        // A wrong password must show the wrong-password toast, leave the dialog added and showing,
        // and store no eventUnlockDate setting.
        assertEquals(guide.get().getString(com.pelnenix.bearing.R.string.message_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue("still locked", lock.isAdded() && lock.getDialog().isShowing());
        assertNull(EventSetting.settingValueForName("eventUnlockDate"));

        ((EditText) view.findViewById(R.id.dialog_app_lock_edit_text)).setText("tulips");
        view.findViewById(R.id.dialog_app_lock_confirm).performClick();
        // Waits until the dialog is gone from the fragment manager rather than checking right
        // after the click.
        OpenedEvent.await(() -> lockDialog(guide.get()) == null);
        assertEquals(guide.get().getString(com.pelnenix.bearing.R.string.message_right_password), ShadowToast.getTextOfLatestToast());

        // A pause and resume cycle checks that the unlock outlasts the guide coming back to the
        // front.
        guide.pause().resume();
        // A condition that is already true just gives pending work one turn through await.
        OpenedEvent.await(() -> true);
        assertNull("unlocked for good", lockDialog(guide.get()));
    }

    /** An event without a password opens unlocked; a tablet's guide may rotate. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void noPasswordOpensUnlockedAndTabletsRotate() throws Exception {
        OpenedEvent.download("ev-harbour");
        EventGuideController guide = OpenedEvent.openGuide("ev-harbour").get();
        assertNull(lockDialog(guide));
        // With the sw600dp qualifier the guide requests sensor orientation, where the phone test
        // expects portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, guide.getRequestedOrientation());
    }

    /**
     * Returns the first AppLockDialog among the guide's support fragments, or null when none is
     * attached, which the tests treat as unlocked.
     */
    private static AppLockDialog lockDialog(EventGuideController guide) {
        for (Fragment fragment : guide.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppLockDialog) {
                return (AppLockDialog) fragment;
            }
        }
        return null;
    }
}
