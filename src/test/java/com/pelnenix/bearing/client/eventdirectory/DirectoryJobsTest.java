/*
 * Launches EventDirectoryController under Robolectric against a local HubServer and checks what
 * the directory lists, refreshes and finds. Tests read the screen through waitForRows. It idles
 * the main looper, builds every adapter row anew and records each row's first TextView, repeating
 * until a predicate on those texts holds. pull, search and layOut act on the screen as a user or
 * the layout pass would. find searches the view tree depth-first. waitForRows and find are
 * package-visible statics that OpenEventJobsTest reuses.
 */
package com.pelnenix.bearing.client.eventdirectory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.MyEventsDataSourceAdapter;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import org.json.JSONObject;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's event directory against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    /**
     * A new server is started for each test, pointed to by the hub base URL preference, and
     * stopped in tearDown.
     */
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        // The preference is committed synchronously before CompassHttpClient is reinitialized for
        // this server.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    @Test
    public void launcherOpensOnTheEventDirectory() throws Exception {
        // The package manager's launch intent is the one the home screen would send, with its
        // action and category.
        Intent launch = ApplicationDelegate.getContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationDelegate.getContext().getPackageName());
        ActivityController<EventDirectoryController> controller =
                Robolectric.buildActivity(EventDirectoryController.class, launch).setup();
        List<String> rows = waitForRows(controller.get());
        // Prints the rows so a failing run shows what the directory listed.
        System.out.println("directory shows: " + rows);
        assertTrue(rows.toString(), rows.size() > 3);
    }

    /** Pull-to-refresh brings in an event the hub added; offline, it tells the user. */
    @Test
    public void pullToRefreshBringsNewEventsAndOfflineTellsTheUser() throws Exception {
        EventDirectoryController activity = launch();
        // Copies an existing event from the server's data and gives it a new oid and name, so it
        // appears as a new row.
        JSONObject added = new JSONObject(hub.data().event("ev-garden").toString())
                .put("oid", "ev-lighthouse").put("name", "Lighthouse Meetup")
                .put("updated_at", "2999-01-01T00:00:00Z"); // changed after the directory's last sync
        hub.data().putEvent(added);

        // pull fires the refresh listener directly, as a swipe would.
        pull(activity);
        List<String> rows = waitForRows(activity, r -> r.contains("Lighthouse Meetup"));
        assertTrue(rows.toString(), rows.contains("Lighthouse Meetup"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, so the second pull shows the no-network
        // dialog instead of fetching.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cc_no_network), shadowOf(dialog).getTitle().toString());
    }

    /** A name finds a listed event; an access code finds a hidden one. */
    @Test
    public void searchFindsEventsByNameAndHiddenOnesByCode() throws Exception {
        EventDirectoryController activity = launch();
        search(activity, "garden");
        // Waits for both conditions, because rows from before the search still contain the garden
        // event while the filter has not been applied yet.
        List<String> rows = waitForRows(activity, r -> r.contains("Garden Design Fair") && !r.contains("Members Forum"));
        assertTrue(rows.toString(), rows.contains("Garden Design Fair"));
        assertFalse(rows.toString(), rows.contains("Members Forum"));

        // The capital-letter query is the hidden event's access code, not its name.
        search(activity, "BOARDROOM");
        rows = waitForRows(activity, r -> r.contains("Board Retreat"));
        assertTrue(rows.toString(), rows.contains("Board Retreat"));
    }

    /** One tap on the search icon opens the search box, and it stays open. */
    @Test
    public void oneTapOnTheSearchIconOpensTheBox() throws Exception {
        EventDirectoryController activity = launch();
        MenuItem item = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action_search);
        // Clicks the first ActionMenuItemView in the window, which the test takes to be the search
        // icon.
        find(activity.getWindow().getDecorView(), ActionMenuItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The search item's action view must be expanded after one click and one idle.
        assertTrue(item.isActionViewExpanded());
    }

    /**
     * An event row lays out its timeline at its measured width, and a row reused at the same size for
     * another event lays out that event's card: a failed download without a place shows its status.
     */
    @Test
    public void eventRowLaysOutItsTimelineAndTheCardOfTheEventItIsReusedFor() throws Exception {
        EventDirectoryController activity = launch();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        List<Integer> events = new ArrayList<>();
        // Only rows whose item is a JSONObject are events; other rows are skipped, so events holds
        // adapter positions.
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            if (list.getAdapter().getItem(r) instanceof JSONObject) {
                events.add(r);
            }
        }
        // Copies the second event with an empty locality and the failed flag, then puts the copy
        // back into the wrapped adapter.
        JSONObject failed = new JSONObject(list.getAdapter().getItem(events.get(1)).toString()).put("locality", "").put("flag", "failed");
        ((MyEventsDataSourceAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).replaceEvent(failed, false);

        // A null convertView makes the adapter inflate a new row.
        View row = list.getAdapter().getView(events.get(0), null, list);
        layOut(row);
        View timeline = row.findViewById(R.id.cc_ed_card_timeline);
        // Equal measured and actual widths show the timeline was laid out at the size it measured.
        assertEquals(timeline.getMeasuredWidth(), timeline.getWidth());
        int height = row.getHeight();

        // Passing the row as convertView must return the same view, now bound to the failed event.
        assertEquals(row, list.getAdapter().getView(events.get(1), row, list));
        layOut(row);
        View status = row.findViewById(R.id.list_item_status_text);
        // The reused row keeps the first row's height, and its status text gets its full measured
        // height.
        assertEquals(height, row.getHeight());
        assertEquals(status.getMeasuredHeight(), status.getHeight());
    }

    private static void layOut(View row) {
        // The width is fixed at 720 px and the height is left free, so the row measures its own
        // height before layout uses it.
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 720, row.getMeasuredHeight());
    }

    private static EventDirectoryController launch() throws InterruptedException {
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        waitForRows(activity, r -> r.size() > 3);
        return activity;
    }

    private static void pull(EventDirectoryController activity) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.list_swipe_refresh);
        // Reads the private mListener field by reflection, because setRefreshing(true) alone does
        // not call the refresh listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Idles so the refresh's main-looper work, such as the offline dialog, has run when the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(EventDirectoryController activity, String query) {
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        MenuItem item = bar.getMenu().findItem(R.id.action_search);
        ((SearchView) item.getActionView()).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> waitForRows(EventDirectoryController activity) throws InterruptedException {
        // The default waits for more than three rows, the same bar launch uses.
        return waitForRows(activity, r -> r.size() > 3);
    }

    /**
     * Polls up to 750 times at 20 ms, about 15 seconds. It returns the last texts even if the
     * predicate never held, so callers assert the outcome themselves.
     */
    static List<String> waitForRows(EventDirectoryController activity, Predicate<List<String>> done) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 750; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = find(activity.getWindow().getDecorView(), ListView.class);
            texts.clear();
            // The list or its adapter may not exist yet right after launch; the texts are then
            // empty.
            if (list != null && list.getAdapter() != null) {
                for (int r = 0; r < list.getAdapter().getCount(); r++) {
                    View row = list.getAdapter().getView(r, null, list);
                    TextView text = find(row, TextView.class);
                    // A row without a TextView shows as "?" so positions still match the
                    // adapter's.
                    texts.add(text == null ? "?" : text.getText().toString());
                }
            }
            if (done.test(texts)) {
                break;
            }
        }
        return texts;
    }

    /**
     * Returns the first match in depth-first order, checking a view before its children; it
     * returns null when none is found.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
