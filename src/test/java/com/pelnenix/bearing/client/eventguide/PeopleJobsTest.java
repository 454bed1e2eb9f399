package com.pelnenix.bearing.client.eventguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListFragment;
import com.pelnenix.bearing.client.eventguide.controller.ContactListFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigator.MappedScreensTest;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The people jobs of ev-summit's guide against the hub stand-in, signed in: the attendee list,
 * showing or hiding oneself on it, contacts and their requests, sharing one's contact, exporting
 * contacts to the phone, the attendee and contact details, and the badge.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    private static final String EVENT = "ev-summit";
    private static final int ATTENDEES = 0;
    private static final int CONTACTS = 2;
    private HubServer hub;
    private SyncRoutes hubSync;
    private EventGuideController guide;

    @Before
    public void setUp() throws Exception {
        // a sync an earlier test class left running would drop this test's sync requests
        OpenedEvent.finishSync();
        hub = new HubServer(0).start();
        hubSync = hub.group(SyncRoutes.class);
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        signIn("token-ann", "user-ann");
        // the app's statics outlive a test: forget the previous test's event and its database
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        Event.setSelectedEvent(OpenedEvent.download(EVENT));
        // the basis of the next database delta: the guide's first sync cycle makes no big sync, which
        // would replace the database (and what a test keeps in it) while the test runs
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new java.util.Date());
    }

    @After
    public void tearDown() throws Exception {
        OpenedEvent.close();
        // the screens' last loads end here, not in the next test
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        hub.stop();
    }

    /** Signs in with the token, as the login does: the user and the user's record from the hub. */
    private static void signIn(String token, String oid) throws Exception {
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", token)
                .put("user", new JSONObject().put("oid", oid).put("ident", oid)).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
        User.getInstance().updateSynchronously();
    }

    /** Opens the guide's home and taps its launch button (Attendees, Notifications, Contacts). */
    private <T extends Fragment> T open(int button, Class<T> screen) throws Exception {
        guide = home();
        ViewGroup buttons = (ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area);
        buttons.getChildAt(button).performClick();
        return await(screen);
    }

    private EventGuideController home() throws Exception {
        return OpenedEvent.openGuide(EVENT).get();
    }

    /** Waits for the guide's centre screen of that class. */
    private <T extends Fragment> T await(Class<T> screen) throws Exception {
        OpenedEvent.await(() -> screen.isInstance(guide.getSupportFragmentManager().findFragmentById(R.id.container)));
        return screen.cast(guide.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The texts of that view in the list's rows (section headers and other rows without it left out). */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static List<String> names(ListView list) {
        return rows(list, R.id.cc_my_contact_contact_name);
    }

    private static void awaitRows(ListView list, String expected) throws Exception {
        OpenedEvent.await(() -> expected.equals(names(list).toString()));
    }

    /** The list's row of that name, once it shows. */
    private static View row(ListView list, String name) throws Exception {
        OpenedEvent.await(() -> names(list).contains(name));
        for (int i = 0; ; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.cc_my_contact_contact_name))) {
                return row;
            }
        }
    }

    private static void tap(ListView list, String name) throws Exception {
        View row = row(list, name);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.cc_my_contact_contact_name))) {
                list.performItemClick(row, i, i);
                return;
            }
        }
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The guide's options menu item as the user sees it (after the menu was prepared again). */
    private MenuItem menu(int id) {
        guide.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return shadowOf(guide).getOptionsMenu().findItem(id);
    }

    /** Waits until the menu shows that item (the screen's data loads in the background). */
    private void awaitMenu(int id) throws Exception {
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            Thread.sleep(20);
            MenuItem item = menu(id);
            shown = item != null && item.isVisible();
        }
        assertTrue("menu item shown", shown);
    }

    private void search(String query) {
        ((SearchView) MenuItemCompat.getActionView(menu(R.id.action_search))).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down, as the user does, and runs the sync it asks for. */
    private static void pull(Fragment list) throws Exception {
        // one attendee sync at a time: the guide's own background one ends first
        AtomicBoolean syncing = ReflectionHelpers.getStaticField(AttendeeSync.class, "isRunning");
        OpenedEvent.await(() -> !syncing.get());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView())).onRefresh();
        runServices();
    }

    /** Runs the syncs the app asked the SynchronizationService for, as Android starts the service. */
    private static void runServices() throws Exception {
        Intent started;
        while ((started = shadowOf((Application) ApplicationDelegate.getContext()).getNextStartedService()) != null) {
            if (!SynchronizationService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            SynchronizationService service = Robolectric.buildService(SynchronizationService.class, started).create().startCommand(0, 1).get();
            OpenedEvent.await(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    private <T extends DialogFragment> T dialog(String tag, Class<T> type) throws Exception {
        OpenedEvent.await(() -> type.isInstance(guide.getSupportFragmentManager().findFragmentByTag(tag))
                && ((DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return type.cast(guide.getSupportFragmentManager().findFragmentByTag(tag));
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A newcomer browses and searches the list, joins it from the menu, and a pull brings her in. */
    @Test
    public void newcomerSearchesTheAttendeesAndJoinsTheList() throws Exception {
        hub.data().addUser("token-cleo", new JSONObject().put("oid", "user-cleo").put("first_name", "Cleo")
                .put("last_name", "Moreira").put("email", "cleo@example.org"));
        signIn("token-cleo", "user-cleo");
        guide = home();
        ((ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area)).getChildAt(ATTENDEES).performClick();
        // asked once on the way in: "not now" goes on to the list
        press(dialog("alertDialog", DialogFragment.class), DialogInterface.BUTTON_NEGATIVE);
        AttendeeListFragment attendees = await(AttendeeListFragment.class);
        ListView list = attendees.getListView();
        awaitRows(list, "[Ann Archer, Bob Baker, Carla Dias, Duarte Ramos]");
        assertEquals(4, rows(list, R.id.list_header_title).size());

        search("Dias");
        awaitRows(list, "[Carla Dias]");
        // a pull to refresh keeps the search: no list it shows meanwhile holds anyone else
        List<String> shown = new ArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                shown.add(names(list).toString());
            }
        });
        hubSync.changeRow(EVENT, "attendees", new JSONObject(hubSync.rows(EVENT, "attendees").get(EVENT + "-att3").toString()).put("job_title", "Designer"));
        pull(attendees);
        OpenedEvent.await(() -> rows(list, R.id.cc_my_contact_title).contains("Designer"));
        // any other load the pull started ends here
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.nCopies(shown.size(), "[Carla Dias]"), shown);
        search("Nobody");
        awaitRows(list, "[]");
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.no_attendees_found), text(attendees.getView(), R.id.empty_view_text_one));
        MenuItem searchItem = menu(R.id.action_search);
        MenuItemCompat.expandActionView(searchItem);
        MenuItemCompat.collapseActionView(searchItem);
        awaitRows(list, "[Ann Archer, Bob Baker, Carla Dias, Duarte Ramos]");

        awaitMenu(R.id.action_add);
        shadowOf(guide).clickMenuItem(R.id.action_add);
        press(dialog("joinAttendeeList", DialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        OpenedEvent.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.attendee_directory_joined_attendee_list_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(hubSync.rows(EVENT, "attendees").containsKey(EVENT + "-att-user-cleo"));
        assertTrue(NavigationAccessController.isUserOnAttendeeList());
        OpenedEvent.await(() -> !menu(R.id.action_add).isVisible());

        attendees = await(AttendeeListFragment.class);
        pull(attendees);
        awaitRows(attendees.getListView(), "[Ann Archer, Bob Baker, Carla Dias, Cleo Moreira, Duarte Ramos]");
    }

    /** Ann, on the list (nothing to join), hides herself and shows herself again. */
    @Test
    public void attendeeHidesHerselfAndShowsAgain() throws Exception {
        AttendeeListFragment attendees = open(ATTENDEES, AttendeeListFragment.class);
        awaitRows(attendees.getListView(), "[Ann Archer, Bob Baker, Carla Dias, Duarte Ramos]");
        assertFalse("already on the list", menu(R.id.action_add).isVisible());

        showOnList(false);
        OpenedEvent.await(() -> !hubSync.rows(EVENT, "attendees").get(EVENT + "-att1").getBoolean("visible"));
        awaitRows(attendees.getListView(), "[Bob Baker, Carla Dias, Duarte Ramos]");
        pull(attendees);
        awaitRows(attendees.getListView(), "[Bob Baker, Carla Dias, Duarte Ramos]");

        showOnList(true);
        OpenedEvent.await(() -> hubSync.rows(EVENT, "attendees").get(EVENT + "-att1").getBoolean("visible"));
        awaitRows(attendees.getListView(), "[Ann Archer, Bob Baker, Carla Dias, Duarte Ramos]");
    }

    /** Attendee options: the switch set to show or hide, then OK. */
    private void showOnList(boolean show) throws Exception {
        awaitMenu(R.id.action_attendee_options);
        shadowOf(guide).clickMenuItem(R.id.action_attendee_options);
        DialogFragment options = dialog("attendee_options_dialog", DialogFragment.class);
        Switch toggle = (Switch) options.getDialog().findViewById(R.id.toggle_show_on_attendee_list);
        assertEquals(!show, toggle.isChecked());
        toggle.performClick();
        press(options, DialogInterface.BUTTON_POSITIVE);
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag("attendee_options_dialog") == null);
        runServices();
    }

    /** Bob and Carla share their contacts with Ann, as their phones do. */
    private void sharedWithAnn() throws Exception {
        hub.data().addUser("token-carla", new JSONObject().put("oid", "user-carla").put("first_name", "Carla")
                .put("last_name", "Dias").put("email", "carla@example.org"));
        for (String token : new String[]{"token-bob", "token-carla"}) {
            assertEquals(201, CompassHttpClient.getInstance().synchronousPost(
                    hub.url("api/v3/events/" + EVENT + "/contacts/share/" + EVENT + "-att1?access_token=" + token), new JSONObject()).getStatusCode());
        }
    }

    /** Runs contacts syncs (about half a second apart) until the phone's contacts meet the condition. */
    private static void syncContactsUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++) {
            SynchronizationService.syncContactsAsync();
            for (int j = 0; j < 25; j++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The status of the contact on the phone, null when there is none. */
    private static String status(String oid) {
        Contact contact = SyncObject.findFirstByOid(Contact.class, oid);
        return contact == null ? null : contact.getStatus();
    }

    private String hubStatus(String userOid, String contactOid) throws Exception {
        return hubSync.contacts(EVENT, userOid).get(contactOid).getString("status");
    }

    /** Bob's and Carla's requests, as Ann's contacts list shows them: the count, then the requests tapped open. */
    private ListView pendingRequests() throws Exception {
        sharedWithAnn();
        // a contacts sync the guide started may have read the hub before these requests reached it
        syncContactsUntil(() -> "pending".equals(status(EVENT + "-att2")) && "pending".equals(status(EVENT + "-att3")));
        ContactListFragment contacts = open(CONTACTS, ContactListFragment.class);
        OpenedEvent.await(() -> contacts.getListView().getAdapter().getCount() > 0
                && "2".equals(text(contacts.getListView().getAdapter().getView(0, null, contacts.getListView()), R.id.cc_pending_contact_count)));
        contacts.getListView().performItemClick(contacts.getListView().getAdapter().getView(0, null, contacts.getListView()), 0, 0);
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentById(R.id.container) != contacts);
        ListView pending = await(ContactListFragment.class).getListView();
        awaitRows(pending, "[Bob Baker, Carla Dias]");
        return pending;
    }

    /** Two pending requests; Ann accepts one and ignores the other; the hub and the next contacts sync agree. */
    @Test
    public void pendingRequestsAreAcceptedAndIgnored() throws Exception {
        ListView pending = pendingRequests();

        row(pending, "Bob Baker").findViewById(R.id.cc_my_contact_pending_contact_accept_button).performClick();
        OpenedEvent.await(() -> "accepted".equals(hubStatus("user-ann", EVENT + "-att2")));
        row(pending, "Carla Dias").findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();
        OpenedEvent.await(() -> "ignored".equals(hubStatus("user-ann", EVENT + "-att3")));

        // the next contacts sync agrees with what Ann answered; the contacts then hold Bob and no request
        // (the screen's own refresh may have read the hub just before an answer reached it)
        syncContactsUntil(() -> "accepted".equals(status(EVENT + "-att2")) && "ignored".equals(status(EVENT + "-att3")));
        assertEquals("accepted", status(EVENT + "-att2"));
        assertEquals("ignored", status(EVENT + "-att3"));
        for (int i = 0; i < 3 && guide.findViewById(R.id.cc_event_guide_launcher_button_area) == null; i++) {
            guide.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area)).getChildAt(CONTACTS).performClick();
        ContactListFragment confirmed = await(ContactListFragment.class);
        awaitRows(confirmed.getListView(), "[Bob Baker]");
        assertEquals(1, confirmed.getListView().getAdapter().getCount());
        search("Nobody");
        OpenedEvent.await(() -> guide.getString(com.pelnenix.bearing.R.string.my_contacts_empty_search_results)
                .equals(text(confirmed.getView(), android.R.id.empty)));
    }

    /** A pending row the list reuses for Carla's request answers for Carla: ignoring there ignores Carla, not Bob. */
    @Test
    public void aReusedPendingRowAnswersForItsNewContact() throws Exception {
        ListView pending = pendingRequests();
        View carla = pending.getAdapter().getView(1, row(pending, "Bob Baker"), pending);
        assertEquals("Carla Dias", text(carla, R.id.cc_my_contact_contact_name));
        carla.findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();
        OpenedEvent.await(() -> !"pending".equals(hubStatus("user-ann", EVENT + "-att2")) || !"pending".equals(hubStatus("user-ann", EVENT + "-att3")));
        assertEquals("ignored", hubStatus("user-ann", EVENT + "-att3"));
        assertEquals("pending", hubStatus("user-ann", EVENT + "-att2"));
    }

    /** One tap opens the attendees' and the contacts' search box; it stays open while its query filters the list. */
    @Test
    public void oneTapOpensTheSearchBoxesWhichStayOpenWhileFiltering() throws Exception {
        confirmedContacts();
        ListView attendees = open(ATTENDEES, AttendeeListFragment.class).getListView();
        awaitRows(attendees, "[Ann Archer, Bob Baker, Carla Dias, Duarte Ramos]");
        MenuItem box = menu(R.id.action_search);
        MenuItemCompat.expandActionView(box);
        ((SearchView) MenuItemCompat.getActionView(box)).setQuery("car", true);
        awaitRows(attendees, "[Carla Dias]");
        assertTrue("attendees' box open", MenuItemCompat.isActionViewExpanded(box));

        MenuItemCompat.collapseActionView(box);
        guide.onBackPressed();
        ((ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area)).getChildAt(CONTACTS).performClick();
        ListView contacts = await(ContactListFragment.class).getListView();
        awaitRows(contacts, "[Bob Baker, Duarte Ramos]");
        MenuItem contactsBox = menu(R.id.action_search);
        MenuItemCompat.expandActionView(contactsBox);
        ((SearchView) MenuItemCompat.getActionView(contactsBox)).setQuery("ramos", true);
        awaitRows(contacts, "[Duarte Ramos]");
        assertTrue("contacts' box open", MenuItemCompat.isActionViewExpanded(contactsBox));
    }

    /** CONTACT: Ann shares her contact from Bob's profile; Bob finds the request pending. Her own profile has no share button. */
    @Test
    public void attendeeSharesHerContactFromAProfile() throws Exception {
        AttendeeListFragment attendees = open(ATTENDEES, AttendeeListFragment.class);
        awaitRows(attendees.getListView(), "[Ann Archer, Bob Baker, Carla Dias, Duarte Ramos]");
        tap(attendees.getListView(), "Ann Archer");
        View own = await(DetailFragment.class).getView();
        assertEquals("her own profile", View.GONE, own.findViewById(R.id.cc_event_compass_list_contact).getVisibility());

        guide.onBackPressed();
        tap(await(AttendeeListFragment.class).getListView(), "Bob Baker");
        OpenedEvent.await(() -> (EVENT + "-att2").equals(await(DetailFragment.class).getArguments().getString("oid")));
        View share = await(DetailFragment.class).getView().findViewById(R.id.cc_event_compass_list_contact);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.contact_sharing_added_contact), ShadowToast.getTextOfLatestToast());
        OpenedEvent.await(() -> hubSync.contacts(EVENT, "user-bob").containsKey(EVENT + "-att1"));
        assertEquals("accepted", hubStatus("user-ann", EVENT + "-att2"));
        assertEquals("pending", hubStatus("user-bob", EVENT + "-att1"));
        assertNotNull("kept on the phone", SyncObject.findFirstByOid(Contact.class, EVENT + "-att2"));
    }

    /** Ann's confirmed contacts on the hub: Bob and Duarte accepted her share. */
    private void confirmedContacts() throws Exception {
        for (String oid : new String[]{EVENT + "-att2", EVENT + "-att4"}) {
            JSONObject attendee = hubSync.rows(EVENT, "attendees").get(oid);
            hubSync.putContact(EVENT, "user-ann", new JSONObject().put("oid", oid).put("is_public", true).put("status", "accepted")
                    .put("shared_or_received", "shared").put("display_name", attendee.getString("display_name"))
                    .put("public_attributes", new JSONObject().put("first_name", attendee.getString("first_name"))
                            .put("last_name", attendee.getString("last_name")).put("organization_name", attendee.getString("organization_name"))));
        }
    }

    /** The account picker of an export: with no account on the phone it says so; else it picks the first. */
    private boolean pickAccount(String tag) throws Exception {
        AlertDialog picker = (AlertDialog) dialog(tag, DialogFragment.class).getDialog();
        if (AccountManager.get(guide).getAccounts().length == 0) {
            assertEquals(guide.getString(com.pelnenix.bearing.R.string.export_select_account_dialog_no_accounts),
                    ((TextView) picker.findViewById(android.R.id.message)).getText().toString());
            picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag(tag) == null);
            shadowOf(AccountManager.get(guide)).addAccount(new Account("ann@example.org", "com.example"));
            return false;
        }
        picker.getListView().performItemClick(picker.getListView().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The phone's address book the app writes into. */
    private MappedScreensTest.AddressBook addressBook() {
        return (MappedScreensTest.AddressBook) guide.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY).getLocalContentProvider();
    }

    /** Contacts menu Export; with no account on the phone it says so; then both contacts reach the phone. */
    @Test
    public void contactsAreExportedToThePhone() throws Exception {
        confirmedContacts();
        Robolectric.setupContentProvider(MappedScreensTest.AddressBook.class, ContactsContract.AUTHORITY);
        ContactListFragment contacts = open(CONTACTS, ContactListFragment.class);
        awaitRows(contacts.getListView(), "[Bob Baker, Duarte Ramos]");
        awaitMenu(R.id.action_export);
        shadowOf(guide).clickMenuItem(R.id.action_export);
        assertFalse(pickAccount("ContactListFragmentAlertDialog"));
        shadowOf(guide).clickMenuItem(R.id.action_export);
        assertTrue(pickAccount("ContactListFragmentAlertDialog"));

        ContactListExportFragment export = await(ContactListExportFragment.class);
        export.getView().findViewById(R.id.cc_my_contacts_export_confirm_button).performClick();
        press(dialog("ContactListExportFragmentAlertDialog", AlertDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        OpenedEvent.await(() -> addressBook().names.size() == 2);
        assertEquals(Arrays.asList("Bob Baker", "Duarte Ramos"), addressBook().names);
    }

    /** A confirmed contact's detail has Export; the contact reaches the phone. */
    @Test
    public void aConfirmedContactIsExportedFromItsDetail() throws Exception {
        confirmedContacts();
        // Ann has looked at profiles before (the first one is built twice, each time with an export handler)
        PreferencesHelper.setLastUser("user-ann");
        Robolectric.setupContentProvider(MappedScreensTest.AddressBook.class, ContactsContract.AUTHORITY);
        ContactListFragment contacts = open(CONTACTS, ContactListFragment.class);
        awaitRows(contacts.getListView(), "[Bob Baker, Duarte Ramos]");
        tap(contacts.getListView(), "Bob Baker");
        await(DetailFragment.class);
        awaitMenu(R.id.action_export);
        shadowOf(guide).clickMenuItem(R.id.action_export);
        assertFalse(pickAccount("ContactExportHandlerFragmentAlertDialog"));
        shadowOf(guide).clickMenuItem(R.id.action_export);
        assertTrue(pickAccount("ContactExportHandlerFragmentAlertDialog"));
        press(dialog("ContactExportHandlerFragmentAlertDialog", AlertDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Bob Baker"), addressBook().names);
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.contact_export_success_toast), ShadowToast.getTextOfLatestToast());
    }

    /** The private prompt and lock only on a private attendee, the scanned warning only on a scanned contact. */
    @Test
    public void detailsShowPrivacyAndScanNotesOnlyWhereTheyApply() throws Exception {
        hubSync.changeRow(EVENT, "attendees", new JSONObject(hubSync.rows(EVENT, "attendees").get(EVENT + "-att3").toString()).put("is_public", false));
        confirmedContacts();
        AttendeeListFragment attendees = open(ATTENDEES, AttendeeListFragment.class);
        pull(attendees);
        tap(attendees.getListView(), "Carla Dias");
        View carla = await(DetailFragment.class).getView();
        OpenedEvent.await(() -> carla.findViewById(R.id.private_prompt).getVisibility() == View.VISIBLE);
        assertEquals(guide.getString(R.string.attendee_private_prompt), text(carla, R.id.private_prompt));
        assertEquals(View.VISIBLE, carla.findViewById(R.id.lock).getVisibility());
        guide.onBackPressed();
        tap(await(AttendeeListFragment.class).getListView(), "Bob Baker");
        OpenedEvent.await(() -> (EVENT + "-att2").equals(await(DetailFragment.class).getArguments().getString("oid")));
        View bob = await(DetailFragment.class).getView();
        assertEquals(View.GONE, bob.findViewById(R.id.private_prompt).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.lock).getVisibility());
        assertEquals("a contact from the list", View.GONE, bob.findViewById(R.id.cc_event_guide_scanned_contact_warning_header).getVisibility());

        guide.onBackPressed();
        guide.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // a badge scanned as a contact
        Contact.fromMecard("MECARD:N:Lee,Ann;ORG:Acme;;").saveWithStatus(Contact.Status.accepted);
        ((ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area)).getChildAt(CONTACTS).performClick();
        ListView contacts = await(ContactListFragment.class).getListView();
        OpenedEvent.await(() -> names(contacts).contains("Ann Lee"));
        tap(contacts, "Ann Lee");
        View scanned = await(DetailFragment.class).getView();
        OpenedEvent.await(() -> "Ann Lee".equals(text(scanned, R.id.list_item_title)));
        assertEquals(View.VISIBLE, scanned.findViewById(R.id.cc_event_guide_scanned_contact_warning_header).getVisibility());
        assertEquals(guide.getString(R.string.scanned_contact_warning), text(scanned, R.id.cc_event_guide_scanned_contact_warning_header));
    }

    /** Carla changed her profile on the hub; after the attendee sync it shows her bio and phone from the hub's directory. */
    @Test
    public void attendeeProfileShowsTheBioAndPhoneOfTheDirectory() throws Exception {
        AttendeeListFragment attendees = open(ATTENDEES, AttendeeListFragment.class);
        // the guide's background sync ends first: its database delta would bring the changed row too
        OpenedEvent.finishSync();
        hubSync.changeRow(EVENT, "attendees", new JSONObject(hubSync.rows(EVENT, "attendees").get(EVENT + "-att3").toString()).put("job_title", "Designer"));
        pull(attendees);
        tap(attendees.getListView(), "Carla Dias");
        View carla = await(DetailFragment.class).getView();
        OpenedEvent.await(() -> "Studies interaction design in Porto.".equals(text(carla, R.id.cc_event_guide_detail_description)));
        ArrayList<View> phone = new ArrayList<>();
        carla.findViewsWithText(phone, "+351 912 345 678", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, phone.size());
    }

    /** The menu's My badge shows Ann's name, job title, company and her badge code; restored signed out, it offers Log In. */
    @Test
    public void badgeShowsTheUsersDetailsAndCode() throws Exception {
        guide = home();
        shadowOf(guide).clickMenuItem(R.id.action_my_badge);
        View badge = dialog("myBadgeDialog", DialogFragment.class).getDialog().findViewById(R.id.my_badge_background);
        OpenedEvent.await(() -> ((android.widget.ImageView) badge.findViewById(R.id.qr_code)).getDrawable() != null);
        assertEquals("Ann Archer", text(badge, R.id.user_name));
        assertEquals("Engineer", text(badge, R.id.user_title));
        assertEquals("Adventure Works", text(badge, R.id.user_organization));
        assertEquals(View.VISIBLE, badge.findViewById(R.id.qr_code).getVisibility());
        assertEquals(View.GONE, badge.findViewById(R.id.log_in_button_frame).getVisibility());

        // signed out, the badge (as the guide shows it) offers Log In instead of a code
        guide.getSupportFragmentManager().beginTransaction().remove(dialog("myBadgeDialog", DialogFragment.class)).commitNow();
        AppSetting.deleteSettingForName("tokenInfo");
        SyncObject.delete(UserProfile.class, null);
        User.getInstance().reload();
        new MyBadgeDialogFragment().show(guide.getSupportFragmentManager(), "myBadgeDialog");
        shadowOf(Looper.getMainLooper()).idle();
        View again = dialog("myBadgeDialog", DialogFragment.class).getDialog().findViewById(R.id.my_badge_background);
        assertEquals(View.VISIBLE, again.findViewById(R.id.log_in_button_frame).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.qr_code).getVisibility());
        assertEquals(guide.getString(R.string.my_badge_log_in_button), text(again, R.id.log_in_button));
    }
}
