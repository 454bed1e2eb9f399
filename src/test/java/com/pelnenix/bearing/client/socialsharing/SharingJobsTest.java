package com.pelnenix.bearing.client.socialsharing;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.ListDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SharingRoutes;
import com.pelnenix.stubs.hub.SyncRoutes;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes, shares and check-ins of the guide of ev-summit (downloaded from the hub stand-in, signed in
 * as Ann) reach the hub, and the feed and one-tap connections come from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    /**
     * Record oids are built from this prefix, such as ev-summit-act1 for the session and
     * ev-summit-org1 for the exhibitor.
     */
    private static final String EVENT = "ev-summit";

    private HubServer hub;
    /**
     * The started guide activity itself, used for navigation, menus and view lookups.
     */
    private EventGuideController guide;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        // The user object carries both oid and ident, set to the same value.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN)
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // the app's statics outlive a test: forget the previous test's event database (and its up-sync queue)
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        OpenedEvent.download(EVENT);
        // User data is brought up to date synchronously after the download and before the guide
        // opens.
        User.getInstance().updateSynchronously();
        guide = OpenedEvent.openGuide(EVENT).get();
        // the guide's background sync is not part of these jobs (its event record would also bring back feed URLs a test drops)
        OpenedEvent.finishSync();
    }

    @After
    public void tearDown() {
        // Connectivity is not restored here; the test that goes offline switches it back on
        // itself.
        OpenedEvent.close();
        hub.stop();
    }

    /**
     * A blank new note is not stored; notes written on a session and an exhibitor reach the hub; an edit
     * changes it there, a blank one deletes it, an offline save says it is queued; after a reinstall
     * the user sync brings the note back.
     */
    @Test
    public void notesReachTheHubAndComeBackAfterAReinstall() throws Exception {
        // An empty note on the session must leave no stored note behind.
        writeNote("activities", EVENT + "-act1", "");
        assertNull(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", EVENT + "-act1"));
        writeNote("activities", EVENT + "-act1", "Bring two questions");
        writeNote("organizations", EVENT + "-org1", "Ask about pricing");
        // Both notes must appear in Ann's notes aggregate on the hub.
        OpenedEvent.await(() -> hubNotes().size() == 2);
        CompassItem session = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", EVENT + "-act1");
        CompassItem exhibitor = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("organizations", EVENT + "-org1");

        editNote(session.getOid(), "Bring three questions");
        OpenedEvent.await(() -> "Bring three questions".equals(hubNote(session.getOid()).optString("message")));
        // Text of only spaces counts as blank: saving it must remove the note from the hub and
        // from local storage.
        editNote(session.getOid(), "   ");
        OpenedEvent.await(() -> hubNotes().size() == 1 && SyncObject.findFirstByOid(CompassItem.class, session.getOid()) == null);

        setOnline(false);
        editNote(exhibitor.getOid(), "Ask about pricing and delivery");
        // An offline save reports through a toast that the request is queued.
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.my_notes_queued_request), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        // Once back online, the queued edit reaches the hub with no further action from the test.
        OpenedEvent.await(() -> "Ask about pricing and delivery".equals(hubNote(exhibitor.getOid()).optString("message")));

        // A null condition deletes every local CompassItem, which stands for a reinstall's empty
        // storage.
        SyncObject.delete(CompassItem.class, null);
        // The user aggregate sync is run directly rather than through the guide's background sync,
        // which setUp stopped.
        new UserAggregateSync(new AtomicBoolean()).sync();
        OpenedEvent.await(() -> SyncObject.findFirstByOid(CompassItem.class, exhibitor.getOid()) != null);
        assertEquals("Ask about pricing and delivery", SyncObject.findFirstByOid(CompassItem.class, exhibitor.getOid()).getMessage());
    }

    /**
     * A session shared from its dialog (pre-filled with the event's hashtags) to
     * the event feed and Twitter (a tap on LinkedIn, which Ann has not linked, asks her to link it
     * instead), and a check-in on an exhibitor: both reach the hub's feed, the check-in Ann's
     * aggregate, and the dialog's delegate hears the hub's answer.
     */
    @Test
    public void sessionShareAndCheckInReachTheHubsFeed() throws Exception {
        // Button 0 makes detailDialog open the dialog through the Share menu's in-app choice
        // rather than a detail button.
        SocialSharingDialog dialog = detailDialog("activities", EVENT + "-act1", 0);
        View view = dialog.getView();
        TextView message = (TextView) view.findViewById(R.id.dialog_social_sharing_message_edit_text);
        // The message arrives pre-filled with the event's hashtag, and the feed target is already
        // selected.
        assertEquals("#summit", message.getText().toString());
        assertTrue(view.findViewById(R.id.dialog_social_feed_button).isSelected());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dialog_external_social_sharing_button_container).getVisibility());
        view.findViewById(R.id.dialog_social_sharing_button_linkedin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // LinkedIn, which is not linked, stays unselected and an alert dialog asks Ann to link it.
        assertFalse(view.findViewById(R.id.dialog_social_sharing_button_linkedin).isSelected());
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        view.findViewById(R.id.dialog_social_sharing_button_twitter).performClick();
        message.setText("Great keynote #summit");
        view.findViewById(R.id.dialog_social_sharing_button_submit).performClick();
        // The check-in goes straight through SocialSharingHandler, without any dialog.
        new SocialSharingHandler().share(SharedItem.build("organizations", EVENT + "-org1", CompassItem.ShareType.CHECKIN));

        SharingRoutes sharing = hub.group(SharingRoutes.class);
        // The wait needs both feed entries and the success toast, which comes from the session
        // share's callback.
        OpenedEvent.await(() -> sharing.feed(EVENT).size() == 2
                && guide.getString(com.pelnenix.bearing.R.string.successful_post_toast_message).equals(ShadowToast.getTextOfLatestToast()));
        // The session share was sent to the in-app feed, named compass here, and to Twitter, but
        // not to LinkedIn.
        assertEquals("[\"compass\",\"twitter\"]", sharing.shares(EVENT).get(0).get("_socials").toString());
        // In the hub's feed list, index 0 holds the check-in and index 1 the session share.
        JSONObject checkin = sharing.feed(EVENT).get(0);
        assertEquals("checked in", checkin.getString("verb"));
        assertEquals(EVENT + "-org1", checkin.getJSONObject("target").getString("id"));
        assertEquals("Great keynote #summit", sharing.feed(EVENT).get(1).getJSONObject("object").getString("content"));
        assertEquals(1, hub.group(SyncRoutes.class).aggregateItems(EVENT, "user-ann", "checkins").size());
    }

    /**
     * Without feed URLs the compass's "Mine" tab shows its no-data text; with them it
     * shows Ann's check-in "on" the exhibitor's name, and "Everyone" Bob's post as well.
     */
    @Test
    public void compassTabsShowTheHubsFeed() throws Exception {
        Event event = Event.getSelectedEvent();
        String feeds = event.getFeeds();
        // With feeds null, the Mine tab must fall back to its no-data text, which feedRows returns
        // as the only row.
        event.setFeeds(null);
        Event.updateSelectedEvent(event);
        assertEquals("[" + guide.getString(com.pelnenix.bearing.R.string.activity_feed_no_data) + "]", feedRows(0).toString());

        event.setFeeds(feeds);
        // Restoring the saved feed URLs lets the tabs load from the hub again.
        Event.updateSelectedEvent(event);
        new SocialSharingHandler().share(SharedItem.build("organizations", EVENT + "-org1", CompassItem.ShareType.CHECKIN));
        OpenedEvent.await(() -> hub.group(SharingRoutes.class).feed(EVENT).size() == 1);
        // Bob posts directly through the HTTP client with his own token, and the hub must answer
        // 201 Created.
        assertEquals(201, CompassHttpClient.getInstance().synchronousPost(hub.url("api/v3/events/" + EVENT + "/shares?socials=compass&access_token=token-bob"),
                new JSONObject().put("share", new JSONObject().put("share_type", "ENTITY").put("message", "Loved it")
                        .put("entity_table_name", "activities").put("entity_record_oid", EVENT + "-act1"))).getStatusCode());
        OpenedEvent.await(() -> hub.group(SharingRoutes.class).feed(EVENT).size() == 2);
        // Mine holds only Ann's check-in, worded against the exhibitor's name.
        assertEquals("[checked in on Northwind Traders]", feedRows(0).toString());
        // Everyone holds Bob's share ahead of Ann's check-in.
        assertEquals("[shared Loved it on Opening Keynote, checked in on Northwind Traders]", feedRows(1).toString());
    }

    /**
     * nx://notes lists the notes on a session, an exhibitor and a speaker under the names
     * of what they are about (the speaker's own, not the company's), also in the exported e-mail (a note's
     * text as written, angle brackets included); a long press shows a note picked; a note edited
     * from its screen shows its new text back in the list.
     */
    @Test
    public void notesListNamesWhatEachNoteIsAbout() throws Exception {
        writeNote("activities", EVENT + "-act1", "Bring <list> of questions");
        writeNote("organizations", EVENT + "-org1", "Ask about pricing");
        writeNote("people", EVENT + "-spk3", "Ask for the sketches");
        ListFragment list = (ListFragment) open("nx://notes");
        // Each row is the note text plus the name of what it is about, and the rows are sorted so
        // the assertion does not depend on adapter order.
        assertEquals("[Ask about pricing Northwind Traders, Ask for the sketches Ines Costa, Bring <list> of questions Opening Keynote]", noteRows(list).toString());
        guide.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(guide).getOptionsMenu().findItem(R.id.action_export));
        // The export starts a chooser, and its EXTRA_INTENT carries the mail intent.
        Intent mail = shadowOf(guide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must name the speaker rather than her company, contain no literal "null", and
        // keep the angle brackets as written.
        assertTrue(body, body.contains("Northwind Traders") && body.contains("Ines Costa") && !body.contains("Fabrikam") && !body.contains("null")
                && body.contains("Bring <list> of questions"));

        View row = list.getListAdapter().getView(0, null, list.getListView());
        row.findViewById(R.id.cc_my_notes_text).performLongClick();
        // getView is called again so the row is rebuilt from the adapter's current pick state.
        View card = list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.cc_my_notes_card_container);
        assertTrue(card.isSelected() && ((ViewGroup) card).getChildCount() == 3);
        // The first, pre-pick row view is long-pressed once more before the rows are clicked.
        row.findViewById(R.id.cc_my_notes_text).performLongClick();

        // Rows are searched by their tag's oid because adapter order differs from the sorted order
        // shown above.
        CompassItem session = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", EVENT + "-act1");
        for (int i = 0; i < 3; i++) {
            View text = list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.cc_my_notes_text);
            if (session.getOid().equals(((CompassItem) text.getTag()).getOid())) {
                text.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the text on the note's screen opens the editor, and editNote is passed null so
        // it uses that open editor.
        guide.findViewById(R.id.cc_my_notes_text).performClick();
        editNote(null, "Bring three questions");
        // The list is looked up again in the container after the edit, since the earlier fragment
        // reference was replaced by the detail and editor screens.
        list = (ListFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("[Ask about pricing Northwind Traders, Ask for the sketches Ines Costa, Bring three questions Opening Keynote]", noteRows(list).toString());
    }

    /** Two of three notes picked in nx://notes and deleted there leave the hub, which keeps the third. */
    @Test
    public void notesDeletedFromTheListLeaveTheHub() throws Exception {
        writeNote("activities", EVENT + "-act1", "Bring two questions");
        writeNote("organizations", EVENT + "-org1", "Ask about pricing");
        writeNote("people", EVENT + "-spk3", "Ask for the sketches");
        OpenedEvent.await(() -> hubNotes().size() == 3);
        ListFragment list = (ListFragment) open("nx://notes");
        // Called only to wait until the three rows have loaded; its result is not used.
        noteRows(list);
        for (int i = 0; i < 2; i++) {
            // Long-pressing the first two rows picks them in the list's action mode.
            list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.cc_my_notes_text).performLongClick();
        }
        // The third row's oid is the one that must survive on the hub.
        String kept = ((CompassItem) list.getListAdapter().getView(2, null, list.getListView()).findViewById(R.id.cc_my_notes_text).getTag()).getOid();
        ((ActionMode) ReflectionHelpers.getField(list, "mActionMode")).getMenu().performIdentifierAction(R.id.action_delete, 0);
        OpenedEvent.await(() -> hubNotes().size() == 1 && kept.equals(hubNotes().get(0).optString("oid")));
    }

    private static List<String> noteRows(ListFragment list) throws Exception {
        // The wait expects exactly three rows; every caller writes three notes first, and any
        // other count never meets it.
        OpenedEvent.await(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            View row = list.getListAdapter().getView(i, null, list.getListView());
            rows.add(((TextView) row.findViewById(R.id.cc_my_notes_text)).getText() + " " + ((TextView) row.findViewById(R.id.cc_my_notes_context)).getText());
        }
        java.util.Collections.sort(rows);
        return rows;
    }

    /**
     * A long note about an exhibitor scrolls under its header (the exhibitor's name),
     * which slides away on a scroll down.
     */
    @Test
    public void noteScrollsUnderItsHeaderWhichSlidesAway() throws Exception {
        StringBuilder text = new StringBuilder();
        // Eighty lines of text make the note taller than the scroll view.
        for (int i = 1; i <= 80; i++) {
            text.append("Question ").append(i).append(" about pricing\n");
        }
        writeNote("organizations", EVENT + "-org1", text.toString());
        open("nx://notesDetail?oid=" + CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("organizations", EVENT + "-org1").getOid());
        TextView header = (TextView) guide.findViewById(R.id.cc_my_notes_context);
        assertEquals("Northwind Traders", header.getText().toString());
        ScrollView scroll = (ScrollView) guide.findViewById(R.id.cc_my_notes_scrollview);
        // The view starts scrolled to y=200, and the drag then continues downward through the
        // content.
        scroll.scrollTo(0, 200);
        long down = SystemClock.uptimeMillis();
        // The finger goes down at y=600 and then moves four times, 60px up every 20ms, ending at
        // y=360: a 240px upward drag that scrolls the content down.
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 600, 0));
        for (int i = 1; i <= 4; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 100, 600 - 60 * i, 0));
        }
        // 500ms of looper time lets the header's slide-away finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, guide.findViewById(R.id.cc_my_notes_context_container).getVisibility());
        assertFalse("the header slid away", header.isShown());
        assertTrue(guide.findViewById(R.id.cc_my_notes_text).isShown());
    }

    /**
     * A speaker who is a hub user shows her LinkedIn, Twitter and Facebook
     * buttons; LinkedIn, which Ann has not linked, asks her to link it; following on Facebook and
     * Twitter reaches the hub, and each button shows it.
     */
    @Test
    public void speakersOneTapButtonsConnectThroughTheHub() throws Exception {
        // spk1 is a speaker who is also a hub user, so the one-tap container is expected to appear
        // once her data loads.
        open("nx://detail?tableName=people&oid=" + EVENT + "-spk1");
        OpenedEvent.await(() -> guide.findViewById(R.id.cc_event_guide_detail_one_tap_social_container).getVisibility() == View.VISIBLE);
        guide.findViewById(R.id.cc_one_tap_button_linked_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        SharingRoutes sharing = hub.group(SharingRoutes.class);
        for (int id : new int[]{R.id.cc_one_tap_button_facebook, R.id.cc_one_tap_button_twitter}) {
            ImageView button = (ImageView) guide.findViewById(id);
            button.performClick();
            // The button turning unclickable marks that its connection request has finished.
            OpenedEvent.await(() -> !button.isClickable());
        }
        assertEquals("connected", sharing.connection("user-ann", "user-maria", "facebook"));
        assertEquals("connected", sharing.connection("user-ann", "user-maria", "twitter"));
        // Tapping LinkedIn only raised the alert, so the hub holds no LinkedIn connection.
        assertNull(sharing.connection("user-ann", "user-maria", "linkedin"));
        // The Facebook button now shows the following drawable.
        assertEquals(com.pelnenix.bearing.R.drawable.one_tap_fb_following,
                shadowOf(((ImageView) guide.findViewById(R.id.cc_one_tap_button_facebook)).getDrawable()).getCreatedFromResId());
    }

    /** nx://notifications names itself in the title bar. */
    @Test
    public void notificationsScreenSetsItsTitle() throws Exception {
        open("nx://notifications");
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.cc_event_notifications), guide.getTitle().toString());
    }

    /** The rows' texts of a tab of nx://eventCompass (0 "Mine", 1 "Everyone"), else its no-data text. */
    private List<String> feedRows(int tab) throws Exception {
        guide.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The last-viewed-tab setting chooses which tab the compass opens on, for example 1 for
        // Everyone.
        EventSetting.saveSettingValueForName(String.valueOf(tab), "lastTabViewedInEventCompass");
        Fragment compass = open("nx://eventCompass");
        FragmentTabHost tabs = (FragmentTabHost) compass.getView().findViewById(android.R.id.tabhost);
        OpenedEvent.await(() -> tabs.getCurrentTab() == tab);
        ListFragment list = (ListFragment) compass.getChildFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        List<String> rows = new ArrayList<>();
        // The wait ends once the list has rows or the empty view shows non-empty text.
        OpenedEvent.await(() -> list.getListAdapter() != null && !list.getListAdapter().isEmpty()
                || ((TextView) list.getView().findViewById(R.id.empty_view_text_one)).getText().length() > 0);
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            rows.add(((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.activity_feed_text)).getText().toString());
        }
        // With no rows, the empty view's text becomes the single returned row.
        if (rows.isEmpty()) {
            rows.add(((TextView) list.getView().findViewById(R.id.empty_view_text_one)).getText().toString());
        }
        return rows;
    }

    /** The note button of the record's detail page: the share dialog for a note, its text typed, Done. */
    private void writeNote(String table, String oid, String text) throws Exception {
        SocialSharingDialog dialog = detailDialog(table, oid, R.id.cc_event_compass_list_note);
        // A note dialog must hide the social network buttons.
        assertFalse("no networks for a note", dialog.getView().findViewById(R.id.dialog_social_sharing_button_linkedin).isShown());
        ((TextView) dialog.getView().findViewById(R.id.dialog_social_sharing_message_edit_text)).setText(text);
        dialog.getView().findViewById(R.id.dialog_social_sharing_button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The record's detail page with the share dialog its button (or its Share menu item, the in-app share) opens. */
    private SocialSharingDialog detailDialog(String table, String oid, int button) throws Exception {
        Fragment detail = open("nx://detail?tableName=" + table + "&oid=" + oid);
        // The note button being shown signals that the detail page has loaded.
        OpenedEvent.await(() -> detail.getView() != null && detail.getView().findViewById(R.id.cc_event_compass_list_note).isShown());
        if (button != 0) {
            detail.getView().findViewById(button).performClick();
        } else {
            // The menu is rebuilt so the Share item exists for the current detail page.
            guide.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            guide.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(guide).getOptionsMenu().findItem(R.id.action_share));
            shadowOf(Looper.getMainLooper()).idle();
            ListDialogFragment choices = (ListDialogFragment) guide.getSupportFragmentManager().findFragmentByTag("alertDialog");
            ListView options = ((android.app.AlertDialog) choices.getDialog()).getListView();
            // Position 1 in the share choices is the in-app share.
            options.performItemClick(null, 1, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (SocialSharingDialog) guide.getSupportFragmentManager().findFragmentByTag("social_sharing_dialog");
    }

    /** nx://notesEdit (or the editor already open): the note's text replaced, then the Save action. */
    private void editNote(String oid, String text) throws Exception {
        if (oid != null) {
            // Without an oid, the editor already on screen is used.
            open("nx://notesEdit?oid=" + oid);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The options menu is rebuilt so the editor's Save item is present.
        guide.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) guide.findViewById(R.id.cc_my_notes_text)).setText(text);
        Menu menu = shadowOf(guide).getOptionsMenu();
        // Save is an action view, so its view is clicked rather than the menu item being selected.
        menu.findItem(R.id.action_save).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment open(String url) throws Exception {
        // openUrl's result is ignored here; callers check the returned fragment or the screen
        // instead.
        Navigator.getInstance().openUrl(url, guide);
        shadowOf(Looper.getMainLooper()).idle();
        guide.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment now in the main container, or null if nothing was placed there.
        return guide.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<JSONObject> hubNotes() throws Exception {
        return hub.group(SyncRoutes.class).aggregateItems(EVENT, "user-ann", "notes");
    }

    private JSONObject hubNote(String oid) throws Exception {
        for (JSONObject note : hubNotes()) {
            if (oid.equals(note.optString("oid"))) {
                return note;
            }
        }
        // A missing note yields an empty object, so optString gives "" and waits keep polling
        // instead of failing on null.
        return new JSONObject();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo; offline sets null, so there is no active
        // network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
