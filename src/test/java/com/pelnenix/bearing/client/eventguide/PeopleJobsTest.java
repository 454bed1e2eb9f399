package com.pelnenix.bearing.client.eventguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
        hub = new HubServer(0).start();
        hubSync = hub.group(SyncRoutes.class);
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        signIn("token-ann", "user-ann");
        // the app's statics outlive a test: forget the previous test's event and its database
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        OpenedEvent.download(EVENT);
    }

    @After
    public void tearDown() {
        OpenedEvent.close();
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
        EventGuideController home = OpenedEvent.openGuide(EVENT).get();
        // TEMPORARY until [shared-fixes] 0 lands
        org.robolectric.util.ReflectionHelpers.setField(home.getResources(), "mClassLoader", android.content.res.Resources.class.getClassLoader());
        org.robolectric.util.ReflectionHelpers.setField(home.getResources(), "mDrawableInflater", null);
        return home;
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

    private static void tap(ListView list, String name) {
        int position = 0;
        while (!name.equals(text(list.getAdapter().getView(position, null, list), R.id.cc_my_contact_contact_name))) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The guide's options menu item as the user sees it (after the menu was prepared again). */
    private MenuItem menu(int id) {
        guide.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(guide).getOptionsMenu().findItem(id);
    }

    private void search(String query) {
        ((SearchView) MenuItemCompat.getActionView(menu(R.id.action_search))).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down, as the user does, and runs the sync it asks for. */
    private static void pull(Fragment list) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView())).onRefresh();
        Intent started = shadowOf((Application) ApplicationDelegate.getContext()).getNextStartedService();
        SynchronizationService service = Robolectric.buildService(SynchronizationService.class, started).create().startCommand(0, 1).get();
        OpenedEvent.await(() -> shadowOf(service).isStoppedBySelf());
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

    /** J7 ATTENDEES: a newcomer browses and searches the list, joins it from the menu, and a pull brings her in. */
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
        search("Nobody");
        awaitRows(list, "[]");
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.no_attendees_found), text(attendees.getView(), R.id.empty_view_text_one));

        assertTrue(menu(R.id.action_add).isVisible());
        shadowOf(guide).clickMenuItem(R.id.action_add);
        press(dialog("joinAttendeeList", DialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        OpenedEvent.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.attendee_directory_joined_attendee_list_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(hubSync.rows(EVENT, "attendees").containsKey(EVENT + "-att-user-cleo"));
        assertTrue(NavigationAccessController.isUserOnAttendeeList());
        assertFalse("joined: no second join", menu(R.id.action_add).isVisible());

        attendees = await(AttendeeListFragment.class);
        pull(attendees);
        awaitRows(attendees.getListView(), "[Ann Archer, Bob Baker, Carla Dias, Cleo Moreira, Duarte Ramos]");
    }

    /** J8 ATTVISIBLE: Ann, on the list (nothing to join), hides herself and shows herself again. */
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
        assertTrue(menu(R.id.action_attendee_options).isVisible());
        shadowOf(guide).clickMenuItem(R.id.action_attendee_options);
        DialogFragment options = dialog("attendee_options_dialog", DialogFragment.class);
        Switch toggle = (Switch) options.getDialog().findViewById(R.id.toggle_show_on_attendee_list);
        assertEquals(!show, toggle.isChecked());
        toggle.performClick();
        press(options, DialogInterface.BUTTON_POSITIVE);
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag("attendee_options_dialog") == null);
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

    private String hubStatus(String userOid, String contactOid) throws Exception {
        return hubSync.contacts(EVENT, userOid).get(contactOid).getString("status");
    }

    /** J11 CONTACTS: two pending requests; Ann accepts one and ignores the other; the hub and the next contacts sync agree. */
    @Test
    public void pendingRequestsAreAcceptedAndIgnored() throws Exception {
        sharedWithAnn();
        ContactListFragment contacts = open(CONTACTS, ContactListFragment.class);
        OpenedEvent.await(() -> "2".equals(text(contacts.getListView().getAdapter().getView(0, null, contacts.getListView()), R.id.cc_pending_contact_count)));
        contacts.getListView().performItemClick(contacts.getListView().getAdapter().getView(0, null, contacts.getListView()), 0, 0);
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentById(R.id.container) != contacts);
        ListView pending = await(ContactListFragment.class).getListView();
        awaitRows(pending, "[Bob Baker, Carla Dias]");

        pending.getAdapter().getView(0, null, pending).findViewById(R.id.cc_my_contact_pending_contact_accept_button).performClick();
        OpenedEvent.await(() -> "accepted".equals(hubStatus("user-ann", EVENT + "-att2")));
        awaitRows(pending, "[Carla Dias]");
        pending.getAdapter().getView(0, null, pending).findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();
        OpenedEvent.await(() -> "ignored".equals(hubStatus("user-ann", EVENT + "-att3")));

        // the last request answered: back on the contacts, which the next sync leaves as they are
        ContactListFragment confirmed = await(ContactListFragment.class);
        awaitRows(confirmed.getListView(), "[Bob Baker]");
        SynchronizationService.syncContactsAsync();
        OpenedEvent.await(() -> SyncObject.findFirstByOid(Contact.class, EVENT + "-att3") != null);
        assertEquals("accepted", SyncObject.findFirstByOid(Contact.class, EVENT + "-att2").getStatus());
        assertEquals("ignored", SyncObject.findFirstByOid(Contact.class, EVENT + "-att3").getStatus());
        search("Nobody");
        OpenedEvent.await(() -> guide.getString(com.pelnenix.bearing.R.string.my_contacts_empty_search_results)
                .equals(text(confirmed.getView(), android.R.id.empty)));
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
}
