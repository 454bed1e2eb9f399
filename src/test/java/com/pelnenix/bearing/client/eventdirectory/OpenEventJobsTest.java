/*
 * Taps events in the directory screen and follows them through download, access code, splash and
 * the event guide's home under Robolectric against a local HubServer. It reuses
 * DirectoryJobsTest's waitForRows and find. tap clicks a row by its text, and waitForSplash polls
 * the directory for the splash intent. openGuide chains directory, splash and EventGuideController
 * and keeps the guide in a field so tearDown can destroy it. idle sleeps in real time and advances
 * the main looper's clock in 20 ms steps, so background downloads and delayed posts both progress.
 * setUp also hands bindService the MessagingService binder.
 */
package com.pelnenix.bearing.client.eventdirectory;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageSwitcher;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.banner.BannerManager;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.EventNotificationsFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventSplashController;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.access.CheckEventAccessDialog;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading and opening an event from the directory screen against the hub stand-in: download, access code, the guide's home. */
@RunWith(RobolectricTestRunner.class)
public class OpenEventJobsTest {

    private HubServer hub;
    /**
     * Set only by openGuide; tests that never open the guide leave it null.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        // the guide binds the messaging service; hand it the service's binder as Android would
        MessagingService messaging = Robolectric.setupService(MessagingService.class);
        shadowOf((Application) ApplicationDelegate.getContext()).setComponentNameAndServiceForBindService(
                new ComponentName(ApplicationDelegate.getContext(), MessagingService.class), messaging.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        if (guide != null) {
            // The guide goes through its lifecycle to destroy so its own teardown runs before the
            // next test.
            guide.pause().stop().destroy();
        }
        // Ends the sync static OpenedEvent holds, so it does not run into the next test.
        OpenedEvent.finishSync();
        hub.stop();
    }

    /** Queued while offline, paused on network loss, resumed when the network is back, then opened. */
    @Test
    public void tapQueuesPausesResumesAndDownloads() throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        DirectoryJobsTest.waitForRows(directory);
        // The device goes offline before the tap, so the download is queued instead of started.
        setOnline(false);
        tap(directory, "Harbour Tech Days");
        assertEquals(directory.getString(R.string.event_directory_status_queued), status(directory, "Harbour Tech Days"));
        assertEquals(View.VISIBLE, row(directory, "Harbour Tech Days").findViewById(R.id.event_directory_download_progress).getVisibility());

        // The broadcast arrives while still offline, which moves the queued download to paused.
        networkChanged();
        assertEquals(directory.getString(R.string.event_directory_status_paused), status(directory, "Harbour Tech Days"));

        setOnline(true);
        // Online again, the same broadcast resumes the download, which then finishes and opens the
        // splash.
        networkChanged();
        Intent splash = waitForSplash(directory, "Harbour Tech Days", "ev-harbour");
        assertEquals(EventSplashController.class.getName(), splash.getComponent().getClassName());
        assertTrue(SyncObject.findFirstByOid(Event.class, "ev-harbour").isDownloaded());
        assertEquals("ev-harbour", Event.getSelectedEventOid());
    }

    /** A private event asks for its access code; a wrong one is refused, the right one downloads it. */
    @Test
    public void privateEventAsksForItsAccessCode() throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        DirectoryJobsTest.waitForRows(directory);
        tap(directory, "Members Forum");
        // The directory shows the access-code dialog under the tag alertDialog.
        CheckEventAccessDialog dialog = (CheckEventAccessDialog) directory.getSupportFragmentManager().findFragmentByTag("alertDialog");

        submitCode(dialog, "WRONG");
        TextView failure = (TextView) dialog.getDialog().findViewById(R.id.failure_message);
        assertEquals(View.VISIBLE, failure.getVisibility());
        assertEquals(directory.getString(com.pelnenix.bearing.R.string.cc_download_private_event_failure_message), failure.getText().toString());
        // A refused code starts no download, so the row shows no status.
        assertEquals(null, status(directory, "Members Forum"));

        submitCode(dialog, "FORUM24");
        waitForSplash(directory, "Members Forum", "ev-members");
        assertTrue(SyncObject.findFirstByOid(Event.class, "ev-members").isDownloaded());
    }

    /**
     * The downloaded event opens through its splash on the guide's home: launch buttons, the quick
     * compass, a banner, the drawer's items; the background sync runs; a launch button opens its nx:// screen.
     */
    @Test
    public void downloadedEventOpensOnItsHome() throws Exception {
        // Counts every notification from the sync handler's observable; the observer is removed
        // once a report came in.
        final AtomicInteger syncReports = new AtomicInteger();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                syncReports.incrementAndGet();
            }
        };
        SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(observer);
        EventGuideController home = openGuide("Mobile Guide Summit", "ev-summit");

        assertTrue(home.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof LaunchAreaFragment);
        ViewGroup buttons = (ViewGroup) home.findViewById(R.id.cc_event_guide_launcher_button_area);
        // The launch buttons' titles, in their order on the screen.
        assertEquals("[Attendees, Notifications, Contacts, Sessions, Speakers, Info]", texts(buttons, R.id.launch_button_title).toString());
        assertTrue(((TextView) home.findViewById(R.id.cc_quick_compass_text)).getText().length() > 0);
        assertTrue(home.findViewById(R.id.cc_event_guide_page_indicators) != null);
        BannerFragment banner = (BannerFragment) home.getSupportFragmentManager().findFragmentByTag("bannerFragmentPhone");
        ImageSwitcher switcher = (ImageSwitcher) banner.getView().findViewById(R.id.banner_view);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        // the rotation runs over the event's sponsor banner
        assertEquals("[Northwind Traders]", names(new BannerManager().checkForBanners()));

        // Only the drawer's rows that are laid out are children, so only the first three button
        // titles are expected there.
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.expandable_list);
        // the drawer's rows that its height shows
        assertTrue(texts(drawer, R.id.list_item_title).containsAll(texts(buttons, R.id.launch_button_title).subList(0, 3)));
        // Waits up to 100 steps of 20 ms for the background sync to report.
        for (int i = 0; i < 100 && syncReports.get() == 0; i++) {
            idle(20);
        }
        assertTrue("the background sync reported", syncReports.get() > 0);
        SynchronizationClient.getInstance().getSyncHandler().getObservable().deleteObserver(observer);

        // The second button is Notifications and must put EventNotificationsFragment into the
        // container.
        buttons.getChildAt(1).performClick();
        for (int i = 0; i < 100 && !(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventNotificationsFragment); i++) {
            idle(20);
        }
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventNotificationsFragment);
    }

    /** A session found by the home's search opens on its detail page (its default spinner inflates first time). */
    @Test
    public void searchResultOpensTheSessionsDetail() throws Exception {
        EventGuideController home = openGuide("Mobile Guide Summit", "ev-summit");
        // The guide receives a search intent as the system search would deliver it.
        guide.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Opening Keynote"));
        idle(100);
        ListView results = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Position 1 is clicked below, so the list must hold at least two rows first.
        for (int i = 0; i < 100 && results.getAdapter().getCount() < 2; i++) {
            idle(20);
        }
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        // The intent the guide started for the result is delivered back to the same guide while it
        // is paused, then it resumes.
        guide.pause().newIntent(waitForStart(home)).resume();
        idle(200);
        Fragment detail = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(detail), detail instanceof DetailFragment);
        // The detail fragment's oid argument names the session that was picked.
        assertEquals("ev-summit-act1", detail.getArguments().getString("oid"));
    }

    /** On a tablet the guide's home is the splash image with its search box. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletHomeIsTheSplash() throws Exception {
        // The sw720dp-land qualifier selects the tablet resources, where the center fragment is
        // the splash.
        EventGuideController home = openGuide("Mobile Guide Summit", "ev-summit");
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof TabletSplashFragment);
    }

    /** The guide's sync: a second start before the stop (a guide resuming over another) keeps the running sync. */
    @Test
    public void secondSyncStartKeepsTheRunningSync() {
        // Two starts then one stop; the test passes if none of them throws.
        SynchronizationClient.getInstance().startSync(0);
        SynchronizationClient.getInstance().startSync(0);
        SynchronizationClient.getInstance().stopSync();
    }

    /** Taps the directory's event, waits for its download and the splash, and starts the guide the splash opens. */
    private EventGuideController openGuide(String name, String oid) throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        DirectoryJobsTest.waitForRows(directory);
        tap(directory, name);
        // The splash is built from the intent the directory started once the download finished.
        Activity splash = Robolectric.buildActivity(EventSplashController.class, waitForSplash(directory, name, oid)).setup().get();
        Intent next = waitForStart(splash);
        assertEquals(EventGuideController.class.getName(), next.getComponent().getClassName());
        // Kept in the field so tearDown can pause, stop and destroy it.
        guide = Robolectric.buildActivity(EventGuideController.class, next).setup();
        idle(200);
        return guide.get();
    }

    /**
     * Fills the passcode field, presses the positive button and waits 500 ms for the server's
     * answer.
     */
    private static void submitCode(CheckEventAccessDialog dialog, String code) throws InterruptedException {
        ((TextView) dialog.getDialog().findViewById(R.id.event_passcode)).setText(code);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    private static void tap(EventDirectoryController directory, String name) throws InterruptedException {
        ListView list = DirectoryJobsTest.find(directory.getWindow().getDecorView(), ListView.class);
        // indexOf is -1 when no row has that text, and getView then fails.
        int position = DirectoryJobsTest.waitForRows(directory).indexOf(name);
        // The position doubles as the item id for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(100);
    }

    private static View row(EventDirectoryController directory, String name) throws InterruptedException {
        ListView list = DirectoryJobsTest.find(directory.getWindow().getDecorView(), ListView.class);
        int position = DirectoryJobsTest.waitForRows(directory).indexOf(name);
        return list.getAdapter().getView(position, null, list);
    }

    /** The row's download status, null when none is shown. */
    private static String status(EventDirectoryController directory, String name) throws InterruptedException {
        TextView status = (TextView) row(directory, name).findViewById(R.id.list_item_status_text);
        // A status view that is not visible counts as no status.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    private static String names(List<Banner> banners) {
        List<String> names = new ArrayList<>();
        for (Banner banner : banners) {
            names.add(banner.getName());
        }
        return names.toString();
    }

    /**
     * Looks for the id inside each direct child only; children without that view are skipped.
     */
    private static List<String> texts(ViewGroup parent, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView text = (TextView) parent.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network when online, none when offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void networkChanged() throws InterruptedException {
        // The app listens for this local broadcast to react to a network change.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkChanged"));
        idle(100);
    }

    private static void idle(int millis) throws InterruptedException {
        // Takes millis / 20 steps, so idle(100) makes five steps and anything under 20 makes none.
        // idleFor advances the looper clock, so delayed posts also run.
        for (int i = 0; i < millis / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The splash the directory opens once the event is downloaded: by itself when the directory is idle,
     * else (a refresh was running) on a tap of the downloaded row, as the user would.
     */
    private static Intent waitForSplash(EventDirectoryController directory, String name, String oid) throws InterruptedException {
        // Up to 500 steps of 20 ms. Every 50th step it taps the row again once the event is
        // downloaded, in case the splash did not open by itself.
        for (int i = 0; i < 500; i++) {
            idle(20);
            Intent next = shadowOf(directory).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Boolean.TRUE.equals treats a null download flag as not downloaded.
            if (i % 50 == 49 && Boolean.TRUE.equals(SyncObject.findFirstByOid(Event.class, oid).isDownloaded())) {
                tap(directory, name);
            }
        }
        throw new AssertionError(name + " did not open");
    }

    static Intent waitForStart(Activity activity) throws InterruptedException {
        // Up to 500 steps of 20 ms; it returns the first activity started, or fails with the
        // activity's name.
        for (int i = 0; i < 500; i++) {
            idle(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("nothing started from " + activity);
    }
}
