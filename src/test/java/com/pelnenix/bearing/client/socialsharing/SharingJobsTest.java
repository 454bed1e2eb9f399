package com.pelnenix.bearing.client.socialsharing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SharingRoutes;
import com.pelnenix.stubs.hub.SyncRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes, shares and check-ins of the guide of ev-summit (downloaded from the hub stand-in, signed in
 * as Ann) reach the hub, and the feed and one-tap connections come from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    private static final String EVENT = "ev-summit";

    private HubServer hub;
    private EventGuideController guide;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN)
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        OpenedEvent.download(EVENT);
        User.getInstance().updateSynchronously();
        guide = OpenedEvent.openGuide(EVENT).get();
    }

    @After
    public void tearDown() {
        OpenedEvent.close();
        hub.stop();
    }

    /**
     * DET-NOTE and J16 NOTEEDIT: notes written on a session and an exhibitor reach the hub; an edit
     * changes it there, a blank one deletes it, an offline save says it is queued; after a reinstall
     * the user sync brings the note back.
     */
    @Test
    public void notesReachTheHubAndComeBackAfterAReinstall() throws Exception {
        writeNote("activities", EVENT + "-act1", "Bring two questions");
        writeNote("organizations", EVENT + "-org1", "Ask about pricing");
        OpenedEvent.await(() -> hubNotes().size() == 2);
        CompassItem session = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", EVENT + "-act1");
        CompassItem exhibitor = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("organizations", EVENT + "-org1");

        editNote(session.getOid(), "Bring three questions");
        OpenedEvent.await(() -> "Bring three questions".equals(hubNote(session.getOid()).optString("message")));
        editNote(session.getOid(), "   ");
        OpenedEvent.await(() -> hubNotes().size() == 1 && SyncObject.findFirstByOid(CompassItem.class, session.getOid()) == null);

        setOnline(false);
        editNote(exhibitor.getOid(), "Ask about pricing and delivery");
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.my_notes_queued_request), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        OpenedEvent.await(() -> "Ask about pricing and delivery".equals(hubNote(exhibitor.getOid()).optString("message")));

        SyncObject.delete(CompassItem.class, null);
        new UserAggregateSync(new AtomicBoolean()).sync();
        OpenedEvent.await(() -> SyncObject.findFirstByOid(CompassItem.class, exhibitor.getOid()) != null);
        assertEquals("Ask about pricing and delivery", SyncObject.findFirstByOid(CompassItem.class, exhibitor.getOid()).getMessage());
    }

    /** The note button of a detail page: the share dialog for a note, its text typed, Done. */
    private void writeNote(String table, String oid, String text) throws Exception {
        SocialSharingDialog dialog = SocialSharingDialog.shareWithSocialNetwork(SharedItem.build(table, oid, CompassItem.ShareType.NOTE));
        dialog.show(guide.getSupportFragmentManager(), "social_sharing_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.dialog_social_sharing_button_container).getVisibility());
        ((TextView) dialog.getView().findViewById(R.id.dialog_social_sharing_message_edit_text)).setText(text);
        dialog.getView().findViewById(R.id.dialog_social_sharing_button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** nx://notesEdit: the note's text replaced, then the Save action. */
    private void editNote(String oid, String text) throws Exception {
        open("nx://notesEdit?oid=" + oid);
        ((TextView) guide.findViewById(R.id.cc_my_notes_text)).setText(text);
        Menu menu = shadowOf(guide).getOptionsMenu();
        menu.findItem(R.id.action_save).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment open(String url) throws Exception {
        Navigator.getInstance().openUrl(url, guide);
        shadowOf(Looper.getMainLooper()).idle();
        guide.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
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
        return new JSONObject();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
