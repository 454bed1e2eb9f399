package com.pelnenix.bearing.client.navigator;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactListExportFragment;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.controller.RestrictedContentFragment;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryGridFragment;
import com.pelnenix.bearing.client.eventguide.map.ItemsAtLocationFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens UrlMap names by nx:// URL, opened by Navigator in the event guide over an event database. */
@RunWith(RobolectricTestRunner.class)
public class MappedScreensTest {

    /**
     * Every test reuses this event oid, so setUp clears and rebuilds its database each time.
     */
    private static final String EVENT = "ev-mapped";
    private Event event;
    private FragmentActivity guide;
    /**
     * Set only by open; tearDown uses it to end the guide, and it stays null in tests that never
     * open one.
     */
    private ActivityController<EventGuideController> controller;
    private MessagingService messaging;

    @Before
    public void setUp() throws Exception {
        // The selection is cleared and any open handle on the event database closed before create
        // replaces the file underneath them.
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        EventDatabases.create(EVENT);
        event = EventDatabases.downloadedEvent(EVENT, "Harbour Days");
        Event.setSelectedEvent(event);
        // The guide binds the messaging service; bindService connects it to this one.
        messaging = Robolectric.buildService(MessagingService.class).create().get();
        // bindService on MessagingService now hands out this instance's binder, so the guide talks
        // to the service built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ApplicationDelegate.getContext(), MessagingService.class), messaging.onBind(new Intent()));
        // Hall A hosts s-1 and s-2; s-3 points at loc-b, which has no row, and it has no start
        // time, so it drops out of the location and schedule tests.
        insert("locations", "oid", "loc-a", "name", "Hall A");
        insert("activities", "oid", "s-1", "name", "Keynote", "location_oid", "loc-a", "start_datetime", "2026-12-17 09:00:00");
        insert("activities", "oid", "s-2", "name", "Panel", "location_oid", "loc-a", "start_datetime", "2026-12-17 11:00:00");
        insert("activities", "oid", "s-3", "name", "Lunch", "location_oid", "loc-b");
    }

    /** Leaves the guide as the user would, so its receivers are unregistered. */
    @After
    public void tearDown() {
        if (controller != null) {
            // Ending the guide through pause, stop and destroy unregisters its receivers before
            // the next test.
            controller.pause().stop().destroy();
        }
        messaging.stopService(new Intent(ApplicationDelegate.getContext(), MessagingService.class));
        // Runs whatever the teardown posted to the main looper, so it cannot leak into the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Treats pairs as column, value, column, value and so on; every value is stored as a string,
     * and an odd count runs past the array's end. The row goes into the selected event's database,
     * and insertOrThrow raises on a constraint failure.
     */
    private static void insert(String table, String... pairs) throws Exception {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, table, null, values);
    }

    /** Starts the event guide on the URL as Navigator.openEvent does; it opens the URL with Navigator.openUrl. */
    private Fragment open(String url, Bundle extras) {
        Intent intent = Navigator.getInstance().getEventLaunchIntent(ApplicationDelegate.getContext(), event, url, -1, extras, true);
        controller = Robolectric.buildActivity(EventGuideController.class, intent).create();
        // The lifecycle calls follow a real launch, and the guide opens the URL during it; centre
        // then returns whatever fragment that produced.
        guide = controller.start().postCreate(null).resume().visible().get();
        return centre();
    }

    private Fragment centre() {
        // Idling first lets pending fragment transactions and posted work finish; the lookup gives
        // null if no fragment carries the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    @Test
    public void galleryGridShowsThePhotosAndATapOpensTheSlideshowAtThatPhoto() throws Exception {
        for (String oid : new String[]{"p-1", "p-2", "p-3"}) {
            File photo = new File(ApplicationDelegate.getContext().getFilesDir(), oid + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // Each photo is a real 8×8 PNG on disk, so the gallery has a file to load for
                // every asset row.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            insert("assets", "oid", oid, "entity_table_name", "activities", "entity_record_oid", "s-1", "asset_type", "image",
                    "asset_path", photo.getPath(), "caption", "Photo " + oid);
        }
        Bundle extras = new Bundle();
        // The assets found for s-1 go to the gallery in the allPhotos extra, alongside the URL.
        extras.putParcelableArrayList("allPhotos", new ArrayList<Asset>(SyncObject.findByCriteria(Asset.class, "entity_record_oid = 's-1'", "oid")));

        Fragment shown = open("nx://gallery?galleryMode=GRID&tableName=activities&oid=s-1", extras);
        assertTrue(String.valueOf(shown), shown instanceof GalleryGridFragment);
        assertEquals("Gallery", guide.getTitle().toString());
        GridView grid = (GridView) shown.getView().findViewById(R.id.cc_event_guide_gallery_grid);
        assertEquals(3, grid.getAdapter().getCount());

        // Tapping position 1, photo p-2, must open the slideshow on that same photo, index 1 of
        // the 3.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Fragment slideshow = centre();
        assertTrue(String.valueOf(slideshow), slideshow instanceof GalleryDetailFragment);
        ViewPager pager = (ViewPager) slideshow.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void itemsAtLocationListsItsSessionsAndATapOpensTheDetail() {
        Fragment shown = open("nx://itemsAtLocation?locationOids=loc-a", null);
        assertTrue(String.valueOf(shown), shown instanceof ItemsAtLocationFragment);
        assertEquals("Hall A", guide.getTitle().toString());
        ListView list = ((ItemsAtLocationFragment) shown).getListView();
        // Only s-1 and s-2 are at loc-a; s-3 points at loc-b.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Keynote", text(list, 0));
        assertEquals("Panel", text(list, 1));

        // Tapping the second row, Panel, must open the detail for s-2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Fragment detail = centre();
        assertTrue(String.valueOf(detail), detail instanceof DetailFragment);
        assertEquals("s-2", detail.getArguments().getString("oid"));
    }

    private static String text(ListView list, int position) {
        // Builds a fresh row view for the position and reads its title text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_title)).getText().toString();
    }

    @Test
    public void exportFindingDuplicatesOpensTheDuplicateScreenWhichWritesThePickedOnesWithTheOthers() throws Exception {
        // Ann Lee and Bob Moss are already in the address book below, so exporting these three
        // finds two duplicates, and Cy Noor is new.
        insert("contacts", "oid", "c-1", "first_name", "Ann", "last_name", "Lee", "source", "scan");
        insert("contacts", "oid", "c-2", "first_name", "Bob", "last_name", "Moss", "source", "scan");
        insert("contacts", "oid", "c-3", "first_name", "Cy", "last_name", "Noor", "source", "scan");
        // Registered under the contacts authority, so the export's queries and inserts reach book.
        AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        book.names.addAll(Arrays.asList("Ann Lee", "Bob Moss"));
        Bundle extras = new Bundle();
        extras.putParcelable("selectedAccount", new Account("ann@example.org", "com.example"));

        Fragment export = open("nx://contactExport", extras);
        export.getView().findViewById(R.id.cc_my_contacts_export_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the export opens a dialog; its positive button leads on to the duplicate
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Fragment shown = centre();
        assertTrue(String.valueOf(shown), shown instanceof DuplicateContactListExportFragment);
        ListView list = ((DuplicateContactListExportFragment) shown).getListView();
        // The duplicate screen lists the two contacts the address book already holds, Ann Lee and
        // Bob Moss.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bob Moss", text(list, 1));
        TextView confirm = (TextView) shown.getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        assertEquals("Export without duplicates", confirm.getText().toString());

        // Picking Bob Moss changes the button to count one selection. Exporting then writes Cy
        // Noor and the picked Bob Moss after the two existing names, giving the four names below.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Export selected (1)", confirm.getText().toString());
        confirm.performClick();
        centre();
        assertEquals(Arrays.asList("Ann Lee", "Bob Moss", "Cy Noor", "Bob Moss"), book.names);
        assertEquals("Contacts exported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupRestrictedEntityShowsTheRestrictedScreen() throws Exception {
        // A restriction row ties s-1 to group g-vip; opening that session's detail must show the
        // restricted screen instead.
        insert("group_restrictions", "oid", "gr-1", "entity_table_name", "activities", "entity_record_oid", "s-1", "group_oid", "g-vip");

        Fragment shown = open("nx://detail?tableName=activities&oid=s-1", null);
        assertTrue(String.valueOf(shown), shown instanceof RestrictedContentFragment);
        TextView message = (TextView) shown.getView().findViewById(R.id.cc_restricted_content_message);
        assertEquals(shown.getString(R.string.restricted_content_message), message.getText().toString());
        assertEquals("Access restricted", guide.getTitle().toString());
    }

    /** On a fresh install, a public attendee's profile shows the bio and the contact info. */
    @Test
    public void publicAttendeeShowsBioAndContactInfo() throws Exception {
        // Clearing the access token puts the app in the signed-out state of a fresh install.
        AuthenticationHelper.clearAccessToken();
        insert("attendees", "oid", "a-1", "first_name", "Ann", "last_name", "Archer", "display_name", "Ann Archer", "ident", "user-ann",
                "is_public", "1", "bio", "Builds event guides.", "display_email", "ann@example.org");
        Fragment shown = open("nx://detail?tableName=attendees&oid=a-1", null);
        assertTrue(String.valueOf(shown), shown instanceof DetailFragment);
        // The description fills in after the fragment appears, so await polls until it shows the
        // bio.
        OpenedEvent.await(() -> "Builds event guides.".equals(((TextView) shown.getView().findViewById(R.id.cc_event_guide_detail_description)).getText().toString()));
        ArrayList<View> email = new ArrayList<View>();
        // findViewsWithText searches the whole view tree, so the e-mail counts wherever it is
        // shown.
        shown.getView().findViewsWithText(email, "ann@example.org", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(email.size() > 0);
    }

    /** The attendee list (left to its base to start) shows the attendees in A–Z sections. */
    @Test
    public void attendeeListShowsItsAttendeesInSections() throws Exception {
        for (String name : new String[]{"Ann Archer", "Bob Baker", "Bea Brown"}) {
            // The full name serves as oid, ident and sort_index alike; sorting by sort_index puts
            // Bea Brown before Bob Baker.
            insert("attendees", "oid", name, "first_name", name.split(" ")[0], "last_name", name.split(" ")[1], "display_name", name,
                    "sort_index", name, "ident", name, "is_public", "1", "visible_on_attendee_list", "1", "generation", "1");
        }
        Fragment shown = open("nx://attendees", null);
        ListView list = ((ListFragment) shown).getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.list_header_title);
            // Section rows carry a list_header_title view; every other row is read by its
            // contact-name view.
            rows.add(header != null ? header.getText().toString() : ((TextView) row.findViewById(R.id.cc_my_contact_contact_name)).getText().toString());
        }
        // One section each for A and B, every header followed by its attendees in sort order.
        assertEquals(Arrays.asList("A", "Ann Archer", "B", "Bea Brown", "Bob Baker"), rows);
    }

    /** The contacts screen lists the confirmed contacts under the pending-requests header; a search with no match says so. */
    @Test
    public void contactsListConfirmedOnesUnderThePendingHeaderAndASearchWithoutMatchSaysSo() throws Exception {
        HubServer hub = new HubServer(0).start();
        // The hub's base URL goes into the preference CompassUriBuilder reads, so the contacts
        // screen's hub requests reach this hub.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // tokenInfo holds the token and user as JSON; reload makes User pick them up, signing Ann
        // in.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN)
                .put("user", new JSONObject().put("oid", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // One accepted and one pending contact: the list shows the pending-requests header and
        // then only Bob Baker, two rows in all.
        insert("contacts", "oid", "c-1", "first_name", "Bob", "last_name", "Baker", "display_name", "Bob Baker", "status", "accepted");
        insert("contacts", "oid", "c-2", "first_name", "Cy", "last_name", "Noor", "display_name", "Cy Noor", "status", "pending");
        Fragment shown = open("nx://contacts", null);
        ListView list = ((ListFragment) shown).getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof PendingContactsHeader);
        assertEquals("Bob Baker", ((ContactItem) list.getAdapter().getItem(1)).getContact().displayName());

        ((SearchView) shadowOf(guide).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("Zed", true);
        final TextView empty = (TextView) shown.getView().findViewById(android.R.id.empty);
        // The search runs after the query is submitted, so await polls for the empty-results
        // message.
        OpenedEvent.await(() -> shown.getString(R.string.my_contacts_empty_search_results).equals(empty.getText().toString()));
        hub.stop();
        AuthenticationHelper.clearAccessToken();
    }

    /** The schedule switches between a day of two sessions and "Before the event" with one, frames running. */
    @Test
    public void scheduleSwitchesBetweenADayAndBeforeTheEvent() throws Exception {
        // Every session but s-3 moves to today from 09:00 to 10:00; s-3 has no times at all.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("update activities set start_datetime = date('now') || ' 09:00:00', end_datetime = date('now') || ' 10:00:00' where oid <> 's-3'");
        // 86400000 ms is one day, so this is yesterday's date in the database format.
        String before = DateUtility.DATE_ONLY_FORMATTER_DB.format(new Date(System.currentTimeMillis() - 86400000L));
        // Warm-up falls on yesterday, which is what fills the "Before the event" entry.
        insert("activities", "oid", "s-0", "name", "Warm-up", "start_datetime", before + " 09:00:00", "end_datetime", before + " 10:00:00");
        ActivityController<ScheduleActivity> screen = Robolectric.buildActivity(ScheduleActivity.class,
                Navigator.getInstance().getIntentForUrl("nx://activities", ApplicationDelegate.getContext(), -1, null)).setup();
        ScheduleActivity schedule = screen.get();
        Spinner days = (Spinner) schedule.findViewById(R.id.cc_event_guide_schedule_spinner);
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.recycler_list);
        try {
            // Positions 0 and 1 are each visited twice. Position 1, today, lays out a header and
            // two sessions, 3 children; position 0, before the event, lays out a header and
            // Warm-up, 2 children.
            for (int day : new int[]{1, 0, 1, 0}) {
                days.setSelection(day);
                // the day's header and its sessions, laid out by the frames
                OpenedEvent.await(() -> list.getChildCount() == (days.getSelectedItemPosition() == 1 ? 3 : 2));
            }
        } finally {
            // a screen left open is laid out in every later test's frames
            screen.pause().stop().destroy();
        }
    }

    /** On a phone in another zone than the event's, the event's day lists the sessions stored for that day. */
    @Test
    public void scheduleDayListsItsSessionsOnAPhoneInAnotherZone() throws Exception {
        // Giving each session an end equal to its start keeps the schedule's rows to the stored
        // start times.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("update activities set end_datetime = start_datetime");
        event.setTimeZone("Asia/Tokyo");
        // The event runs on 2026-12-17 in Tokyo, the day on which s-1 and s-2 are stored.
        event.put("start_date", "2026-12-17");
        event.put("end_date", "2026-12-17");
        event.save();
        Event.setSelectedEvent(event);
        TimeZone phone = TimeZone.getDefault();
        // The phone is set to New York, far from the event's zone; the finally block restores both
        // the default zone and the zone of DATE_ONLY_FORMATTER_DB.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ActivityController<ScheduleActivity> screen = null;
        try {
            screen = Robolectric.buildActivity(ScheduleActivity.class,
                    Navigator.getInstance().getIntentForUrl("nx://activities", ApplicationDelegate.getContext(), -1, null)).setup();
            RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler_list);
            // the day's header, the keynote and the panel
            OpenedEvent.await(() -> list.getChildCount() == 3);
        } finally {
            TimeZone.setDefault(phone);
            DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(phone);
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Leaving the schedule (stop with its state saved, then destroy) closes what the screen made and nothing more. */
    @Test
    public void leavingTheScheduleStopsAndDestroysIt() {
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("update activities set end_datetime = start_datetime");
        ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class,
                Navigator.getInstance().getIntentForUrl("nx://activities", ApplicationDelegate.getContext(), -1, null)).setup();
        // The state is saved between pause and stop, in the order a real departure takes, before
        // the screen is destroyed.
        schedule.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertTrue(schedule.get().isDestroyed());
    }

    /** The phone's address book: the display names of its contacts, in the order they were written. */
    public static class AddressBook extends ContentProvider {
        public final List<String> names = new ArrayList<String>();
        /**
         * Counts inserts so that each returned URI gets a new id: 1, 2, 3 and so on.
         */
        private long rows;

        /** The raw contacts of the account with the display name asked for (the third argument). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Expects args to have at least three entries and the projection one column. A known
            // name gives one row holding its 1-based position in names; an unknown name gives an
            // empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (names.contains(args[2])) {
                cursor.addRow(new Object[]{names.indexOf(args[2]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only structured-name data rows add a display name; any other insert still gets a new
            // id.
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                names.add(values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
