/*
 * Tests deleting downloaded events from the event directory list under Robolectric against a local
 * hub server. Events are first brought onto the device with OpenedEvent.download; then the
 * directory activity is built, rows are long-pressed by oid, and the action mode's delete is
 * confirmed or cancelled. position maps an oid to a list row by scanning the adapter. directory
 * waits until the hub's events are listed before it hands back the fragment. Results are checked
 * on disk, in stored Event records and in the deletion handler's selection.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In the directory, long-press downloaded events, delete, confirm: their files go; a listed event's row is no longer downloaded, a hidden one's row goes. */
@RunWith(RobolectricTestRunner.class)
public class EventRemoveTest {

    /**
     * Started before and stopped after each test; its URL is stored before the client is
     * reinitialized, so the directory loads its events from it.
     */
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    @Test
    public void longPressDeleteConfirmRemovesTheEvents() throws Exception {
        // ev-board gets an extra argument; after deletion its row leaves the list and its stored
        // record is gone, unlike ev-harbour's.
        OpenedEvent.download("ev-board", "BOARDROOM");
        OpenedEvent.download("ev-harbour");
        final File database = new File(DatabaseHelper.getEventDBFullPathForOid("ev-harbour"));
        File assets = new File(FileManager.getEventAssetAbsolutePath("ev-harbour"));
        // The database and the unpacked theme file must both exist before deleting, or the absence
        // checks that follow would prove nothing.
        assertTrue(database.exists() && new File(assets, "theme.json").exists());

        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        final EventDirectoryFragment directory = directory(activity);
        // Waits for ev-board as well, beyond the two events that directory() already waited for.
        OpenedEvent.await(() -> position(directory, "ev-board") >= 0);
        ListView list = directory.getListView();
        for (String oid : new String[]{"ev-harbour", "ev-board"}) {
            int row = position(directory, oid);
            // The long-click listener is called directly with a null view; true means the row was
            // picked.
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
        }
        // Both picks are held in the deletion handler before confirming.
        assertEquals(2, directory.getDeletionHandler().size());

        // The positive answer starts the deletion, which finishes in the background, hence the
        // await below.
        confirmDelete(activity, DialogInterface.BUTTON_POSITIVE);

        // the hidden event's row goes; the listed one stays, no longer downloaded
        OpenedEvent.await(() -> !database.exists() && !SyncObject.findFirstByOid(Event.class, "ev-harbour").isDownloaded()
                && position(directory, "ev-board") < 0 && position(directory, "ev-harbour") >= 0);
        // The asset directory is checked only after the await has seen the database gone.
        assertFalse(assets.exists());
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid("ev-board")).exists());
        // ev-board's stored record is removed entirely, while ev-harbour's stays with its
        // downloaded flag cleared.
        assertNull(SyncObject.findFirstByOid(Event.class, "ev-board"));
        assertTrue(directory.getDeletionHandler().isEmpty());
        // The position is looked up again because the list has refreshed since the long-presses.
        JSONObject shown = directory.getEventAtPosition(position(directory, "ev-harbour"));
        // Prints the row for diagnosis; the assertion that follows is the actual check.
        System.out.println("after delete the directory row is " + shown.optString("name") + ", is_downloaded=" + shown.opt("is_downloaded"));
        assertFalse(shown.optBoolean("is_downloaded"));
    }

    /** A long-press on an event not on the device picks nothing; "No" to the confirmation keeps the picked event. */
    @Test
    public void longPressSkipsEventsNotOnTheDeviceAndCancelKeepsTheEvent() throws Exception {
        OpenedEvent.download("ev-harbour");
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        EventDirectoryFragment directory = directory(activity);
        ListView list = directory.getListView();
        int summit = position(directory, "ev-summit");
        // false means the listener declines a row whose event is not on the device, so nothing
        // enters the handler.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, summit, summit));
        assertTrue(directory.getDeletionHandler().isEmpty());

        int harbour = position(directory, "ev-harbour");
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, harbour, harbour));
        // Answers no; the idle lets the dismissal clear the selection.
        confirmDelete(activity, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(directory.getDeletionHandler().isEmpty());
        // The database and the downloaded flag are untouched after the cancel.
        assertTrue(new File(DatabaseHelper.getEventDBFullPathForOid("ev-harbour")).exists());
        assertTrue(SyncObject.findFirstByOid(Event.class, "ev-harbour").isDownloaded());
    }

    /** The directory fragment once its list shows the hub's events. */
    private static EventDirectoryFragment directory(EventDirectoryController activity) throws Exception {
        // The directory fragment is found under the tag centerFragment.
        final EventDirectoryFragment directory = (EventDirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        // Rows are found by oid, so both events must be listed before the fragment is used.
        OpenedEvent.await(() -> position(directory, "ev-harbour") >= 0 && position(directory, "ev-summit") >= 0);
        return directory;
    }

    /** Taps the action mode's delete and answers the confirmation with the button. */
    private static void confirmDelete(EventDirectoryController activity, int button) {
        // Searched from the window's decor view, which holds the action mode's menu as well as the
        // content.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.action_delete);
        assertTrue("the action mode's delete", delete != null && delete.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above lets the confirmation, a dialog fragment tagged alertDialog, be shown
        // before it is looked up.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        ((AlertDialog) confirm.getDialog()).getButton(button).performClick();
    }

    /**
     * Returns -1 until an adapter is set, or when no row carries the oid; rows with null JSON are
     * skipped.
     */
    private static int position(EventDirectoryFragment directory, String oid) {
        if (directory.getListAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < directory.getListAdapter().getCount(); i++) {
            JSONObject event = directory.getEventAtPosition(i);
            if (event != null && oid.equals(event.optString("oid"))) {
                return i;
            }
        }
        return -1;
    }
}
