/*
 * Robolectric tests that drive the event guide for "ev-summit" through its own UI and check what
 * its lists, search and detail screens show. Before each test a local hub server is started, the
 * hub base URL preference is pointed at it, and the event is downloaded and its guide opened.
 * After each test the event is closed and the server stopped. The tests press launcher buttons,
 * click list rows, submit the menu's search box or deliver search intents to the running activity,
 * then read the centre fragment's list back as strings. Loads finish off the main thread, so every
 * check first waits through OpenedEvent.await or by idling the main looper.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, lists, the custom list, the Twitter search and the session detail's links, from the home of ev-summit on the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchListsJobsTest {

    /**
     * Created fresh for each test and stopped in close; its baseUrl is what the guide's HTTP
     * client is pointed at.
     */
    private HubServer hub;
    /**
     * Used for lifecycle calls on the guide, such as pause, newIntent and resume, and for
     * onBackPressed through get().
     */
    private ActivityController<EventGuideController> controller;
    /**
     * The activity instance taken once from the controller in setup; every helper reads its
     * fragments, views and menu.
     */
    private EventGuideController guide;

    @Before
    public void openHome() throws Exception {
        // The order matters: the preference is written first and the client reinitialized, so the
        // download and the guide below both talk to this server.
        hub = new HubServer(0).start();
        // commit() writes synchronously, so the URL is stored before reinitialize runs on the next
        // step.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        OpenedEvent.download("ev-summit");
        controller = OpenedEvent.openGuide("ev-summit");
        guide = controller.get();
    }

    @After
    public void close() {
        // The event is closed while the hub is still running, and only then is the server stopped.
        OpenedEvent.close();
        hub.stop();
    }

    /** The home's search box and the platform's search (the searchable guide) find what the details show, grouped by type. */
    @Test
    public void searchFindsTheTextOfEachContentType() throws Exception {
        // The home's search box finds two exhibitors under one section header; shown() renders a
        // String item as "#" plus its text.
        search("products");
        assertEquals("[#Exhibitors, Contoso Labs, Northwind Traders]", rows(FullTextSearchFragment.class).toString());

        // Limiting the intent to the app's package means resolveActivity only looks at this app,
        // and GET_META_DATA fills activityInfo.metaData for the searchable check.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(guide.getPackageName());
        ResolveInfo searchable = guide.getPackageManager().resolveActivity(intent, PackageManager.GET_META_DATA);
        assertEquals(EventGuideController.class.getName(), searchable.activityInfo.name);
        assertEquals(R.xml.searchable, searchable.activityInfo.metaData.getInt("android.app.searchable"));
        // The same intent object is reused by later deliveries; putExtra with SearchManager.QUERY
        // replaces the earlier query, and the component stays set.
        deliver(intent.putExtra(SearchManager.QUERY, "cloakroom").setComponent(new ComponentName(guide, EventGuideController.class)));
        assertEquals("[#Pages, Venue guide]", rows(FullTextSearchFragment.class).toString());
        // click rather than tap, because the result starts an activity intent instead of swapping
        // the centre fragment, so there is no new fragment to wait for yet.
        click("Venue guide"); // the result opens in the guide (on top, singleTop): its detail
        // The started intent is fed back as a new intent, with pause before it and resume after,
        // which is how a singleTop activity already on top receives it.
        controller.pause().newIntent(shadowOf(guide).getNextStartedActivity()).resume();
        OpenedEvent.await(() -> centre() instanceof DetailFragment);
        assertEquals("Page", guide.getTitle().toString());

        deliver(intent.putExtra(SearchManager.QUERY, "offline"));
        assertEquals("[#Speakers, David Chen]", rows(FullTextSearchFragment.class).toString());
        deliver(intent.putExtra(SearchManager.QUERY, "zeppelin"));
        // With no match the list has no rows, so the test waits for the empty view's message,
        // which quotes the query with curly quotes.
        OpenedEvent.await(() -> "Nothing in the event matches “zeppelin”.".equals(((TextView) centre().getView()
                .findViewById(R.id.empty_view_text_one)).getText().toString()));
        // shown() is used here rather than rows(), because rows() keeps idling for up to 300
        // rounds while the list is empty.
        assertEquals("[]", shown().toString());
    }

    /** Tracks to their sessions with bookmark stars; the speakers list searches speakers only. */
    @Test
    public void listsDrillDownKeepStarsAndSearchTheirTable() throws Exception {
        launch("Sessions");
        // Top level of the Sessions list: tracks, with no section headers.
        assertEquals("[Keynotes, Workshops]", rows(MultilevelListFragment.class).toString());
        tap("Keynotes");
        assertEquals("[Opening Keynote, Panel: What Comes Next]", rows(MultilevelListFragment.class).toString());
        ListView list = ((ListFragment) centre()).getListView();
        // Row 0 is built fresh with a null convertView, and the star is clicked on that view
        // directly; the check is that it becomes selected and that its drawable's current state
        // image changes.
        View star = list.getAdapter().getView(0, null, list).findViewById(R.id.cc_event_guide_list_bookmark);
        assertEquals(View.VISIBLE, star.getVisibility());
        Drawable off = ((ImageButton) star).getDrawable().getCurrent();
        star.performClick();
        assertTrue(star.isSelected());
        assertNotSame(off, ((ImageButton) star).getDrawable().getCurrent());

        // Two back presses: from the track's sessions to the tracks, then back to the launcher, so
        // the Speakers button can be found.
        controller.get().onBackPressed();
        controller.get().onBackPressed();
        launch("Speakers");
        // Speakers are grouped under headers by the initial of their last name.
        assertEquals("[#C, David Chen, Ines Costa, #S, Maria Santos]", rows(MultilevelListFragment.class).toString());
        // Kept so that a second fetcher can be built later from this fragment's arguments.
        Fragment speakers = centre();
        search("Northwind");
        assertEquals("[#Speakers, Maria Santos]", rows(MultilevelListFragment.class).toString());
        search("Fabrikam");
        assertEquals("[#Speakers, Ines Costa]", rows(MultilevelListFragment.class).toString());
        search("zeppelin");
        assertEquals("[]", shown().toString());

        // the loader's thread adds the rows to the model it loads: the adapter must not show that model before it is delivered
        MLLAdapterFetcher fetcher = new MLLAdapterFetcher(speakers.getArguments(), guide);
        PagedListAdapter adapter = (PagedListAdapter) fetcher.generateAdapter(guide);
        ModelLoader<?> loader = (ModelLoader<?>) fetcher.onCreateLoader(0, null);
        assertNotSame(loader.getOngoingModel(), adapter.getModel());
        // Passes once a load has delivered a model with rows to the adapter.
        OpenedEvent.await(() -> adapter.getModel() != null && adapter.getCount() > 0); // the restarted load delivered
    }

    /**
     * The Speakers list, 134 speakers long (131 added to the downloaded database), opened three times in one
     * guide, shows them all in order each time it is scrolled to its end (each row shown there asks for the next page).
     */
    @Test
    public void longListLoadsEveryPageEachTimeItIsOpened() throws Exception {
        // The sync is finished before the insert so that it cannot replace the people table
        // afterwards.
        OpenedEvent.finishSync(); // a sync of the event would drop the added speakers
        // The recursive CTE counts i from 1 to 131. printf('%03d') pads each number, so i = 7
        // gives "Guest Zed007", and the names sort in number order under a new "#Z" header, after
        // the three speakers already there.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 131) "
                + "INSERT INTO people (oid, first_name, last_name, display_name) SELECT 'extra' || i, 'Guest', printf('Zed%03d', i), printf('Guest Zed%03d', i) FROM n");
        // The three existing speakers with their two headers, plus the new "#Z" header, come
        // first, followed by the 131 guests: 137 entries in all.
        List<String> expected = new ArrayList<>(Arrays.asList("#C", "David Chen", "Ines Costa", "#S", "Maria Santos", "#Z"));
        for (int i = 1; i <= 131; i++) {
            expected.add(String.format("Guest Zed%03d", i));
        }
        // The list is opened three times in the same guide, and each opening must again page
        // through to the last guest.
        for (int opening = 0; opening < 3; opening++) {
            launch("Speakers");
            ListFragment list = (ListFragment) centre();
            rows(MultilevelListFragment.class);
            // Up to 300 rounds. Each round builds views for the last seven positions, which makes
            // rows near the end ask for the next page, then idles so the page arrives. The loop
            // stops as soon as the list equals the expected one.
            for (int i = 0; i < 300 && !shown().equals(expected); i++) {
                for (int p = list.getListAdapter().getCount() - 7; p < list.getListAdapter().getCount(); p++) {
                    list.getListAdapter().getView(p, null, list.getListView()); // the rows at the end scrolled into view
                }
                idle();
            }
            assertEquals("opening " + opening, expected, shown());
            // Going back to the launcher and waiting for it is needed before the next opening can
            // find the Speakers button.
            controller.get().onBackPressed();
            OpenedEvent.await(() -> centre() instanceof LaunchAreaFragment);
        }
    }

    /** The custom list's rows follow their links, to the event's Twitter search and to a list. */
    @Test
    public void customListFollowsItsLinks() throws Exception {
        launch("Info");
        // The custom list's rows are JSON items, so shown() reads each one's "title", or
        // "list_item_name" when there is no title.
        assertEquals("[Venue guide, Sessions by track, Twitter]", rows(CustomListFragment.class).toString());
        tap("Twitter");
        OpenedEvent.await(() -> centre() instanceof TwitterWebViewFragment);
        WebView web = (WebView) centre().getView().findViewById(R.id.external_web_page);
        // The Robolectric shadow records the last URL the WebView was asked to load; here it is a
        // search for the event's hashtag.
        assertEquals("https://mobile.twitter.com/search?q=%23summit", shadowOf(web).getLastLoadedUrl());
        // Back returns to the custom list, so the next tap finds its rows.
        controller.get().onBackPressed();
        tap("Sessions by track");
        assertEquals("[Keynotes, Workshops]", rows(MultilevelListFragment.class).toString());
        tap("Workshops");
        assertEquals("[Hands-on Workshop, Closing Session]", rows(MultilevelListFragment.class).toString());
    }

    /** A session's detail lists its subsession and links its tag to the tag's sessions; its schedule entry's title names the entity. */
    @Test
    public void sessionDetailListsItsSubsessionAndLinksItsTags() throws Exception {
        // Adds the activity to my schedule, so that scheduleItemForActivity can find the entry for
        // it on the next step.
        MyScheduleHandler.addToSchedule("activities", "ev-summit-act1"); // the session detail's button does this for a signed-in user
        ScheduleItem entry = ScheduleItem.scheduleItemForActivity(SyncObject.findFirstByOid(Activity.class, "ev-summit-act1"));
        // The detail is opened by a navigator URL naming the schedule_items table and the entry's
        // oid; its title row then shows the activity's name.
        Navigator.getInstance().openUrl("nx://detail?tableName=schedule_items&oid=" + entry.getOid(), guide);
        OpenedEvent.await(() -> centre() instanceof DetailFragment);
        assertEquals("Schedule entry", guide.getTitle().toString());
        OpenedEvent.await(() -> "Opening Keynote".equals(((TextView) centre().getView().findViewById(R.id.list_item_title)).getText().toString()));
        controller.get().onBackPressed();
        OpenedEvent.await(() -> centre() instanceof LaunchAreaFragment);

        launch("Sessions");
        tap("Keynotes");
        tap("Opening Keynote");
        View detail = centre().getView();
        // The related subsessions are filled in after the detail appears, so the test waits for a
        // first child.
        ViewGroup related = (ViewGroup) detail.findViewById(R.id.cc_event_guide_detail_related);
        OpenedEvent.await(() -> related.getChildCount() > 0);
        assertEquals("Keynote Q&A", ((TextView) related.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
        // The tag list holds line groups of tag views; the first tag is the first child of the
        // first line.
        ViewGroup line = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.cc_event_guide_detail_tag_list)).getChildAt(0);
        assertEquals("Mobile", ((TextView) line.getChildAt(0).findViewById(R.id.cc_event_guide_detail_tag_text)).getText().toString());
        Fragment shown = centre();
        line.getChildAt(0).performClick();
        // Compared by identity with the detail that was shown, because the tag opens a new
        // fragment in the same container.
        OpenedEvent.await(() -> centre() != shown);
        assertEquals("[Hands-on Workshop, Opening Keynote]", rows(MultilevelListFragment.class).toString());
    }

    /**
     * The fragment currently in R.id.container, or null when there is none.
     */
    private Fragment centre() {
        return guide.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Finds the launcher button by its title text, clicks it and waits until the centre is no
     * longer the launcher. It throws AssertionError naming the button when no title matches.
     */
    private void launch(String name) throws Exception {
        ViewGroup buttons = (ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (name.equals(((TextView) buttons.getChildAt(i).findViewById(R.id.launch_button_title)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                OpenedEvent.await(() -> !(centre() instanceof LaunchAreaFragment));
                return;
            }
        }
        throw new AssertionError("no launch button " + name);
    }

    /** Taps the row of the shown list and waits for the screen it opens. */
    private void tap(String row) throws Exception {
        // Waits for both a different fragment and its view, because callers read rows or views
        // straight after.
        Fragment shown = click(row);
        OpenedEvent.await(() -> centre() != shown && centre().getView() != null);
    }

    /**
     * Finds the row's position through rows() of the shown fragment's own class, then performs the
     * item click with that position as both position and id. It returns the fragment that was
     * shown before the click.
     */
    private Fragment click(String row) throws Exception {
        Fragment shown = centre();
        int position = rows((Class<? extends ListFragment>) shown.getClass()).indexOf(row);
        ListView list = ((ListFragment) shown).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shown;
    }

    /** Submits the query in the search box of the fragment's menu. */
    private void search(String query) throws Exception {
        // Idles first so the options menu exists; the menu is read by reflection from the guide's
        // field named "menu".
        idle();
        Menu menu = ReflectionHelpers.getField(guide, "menu");
        MenuItem item = menu.findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        idle();
        // Checks that the expanded search item has not collapsed again after idling, before the
        // query is typed.
        assertTrue("the search box stays open", MenuItemCompat.isActionViewExpanded(item));
        // The rows are captured before submitting. The wait ends when the centre is no longer a
        // list or its rows differ from these.
        List<String> before = shown();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
        OpenedEvent.await(() -> !(centre() instanceof ListFragment) || !shown().equals(before));
    }

    /** Delivers the search to the guide on top (singleTop) and waits for the list it opens to change. */
    private void deliver(Intent search) throws Exception {
        // Unlike the singleTop delivery after the click, the intent is passed with newIntent
        // alone, with no pause or resume around it.
        List<String> before = shown();
        controller.newIntent(search);
        OpenedEvent.await(() -> centre() instanceof FullTextSearchFragment && !shown().equals(before));
    }

    /**
     * Each of five rounds sleeps 10 ms of real time, so background loads can post their results,
     * then advances the main looper by 10 ms to run them.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The rows of the shown list once loaded: section headers as "#name", rows by their title. */
    private List<String> rows(Class<? extends ListFragment> screen) throws Exception {
        // Waits for a fragment of the given class with an adapter, then idles up to 300 times
        // while the list is still empty.
        OpenedEvent.await(() -> screen.isInstance(centre()) && ((ListFragment) centre()).getListAdapter() != null);
        for (int i = 0; i < 300 && shown().isEmpty(); i++) {
            idle();
        }
        return shown();
    }

    /** The rows the shown list has now. */
    private List<String> shown() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = centre() instanceof ListFragment ? ((ListFragment) centre()).getListAdapter() : null;
        for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
            Object item = adapter.getItem(p);
            // Null items become "", String items are section headers, Cursor items give their
            // "title" column, and any other item is read as a JSONObject.
            rows.add(item == null ? "" : item instanceof String ? "#" + item : item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("title"))
                    : ((JSONObject) item).optString("title", ((JSONObject) item).optString("list_item_name")));
        }
        return rows;
    }
}
