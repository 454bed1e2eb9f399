/*
 * Tests the beacon history screen against rows written by the monitoring service itself. The
 * fixtures make an event with two triggers and a sighting that matches both, the service runs from
 * the intent the app sends, and the list is polled until the loader delivers. The second test
 * reads LocalBroadcastManager's receiver map to count registrations. rowText and awaitCount are
 * package-visible so the regions screen test can reuse them.
 */
package com.pelnenix.bearing.beacons;

import static com.pelnenix.bearing.beacons.BeaconFixtures.adapter;
import static com.pelnenix.bearing.beacons.BeaconFixtures.beaconEvent;
import static com.pelnenix.bearing.beacons.BeaconFixtures.context;
import static com.pelnenix.bearing.beacons.BeaconFixtures.sighting;
import static com.pelnenix.bearing.beacons.BeaconFixtures.trigger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The history screen lists the regions the service recorded, newest first; Clear empties it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconHistoryActivityTest {

    @Test
    public void listsRecordedRegionsNewestFirstAndClearEmptiesIt() throws Exception {
        Event event = beaconEvent("ev-history");
        // Hall matches any minor of major 1 at far proximity and coffee bar needs 1:2 near, so one
        // -65 dBm sighting of 1:2 enters both.
        trigger("trigger-hall", "Hall", "far", 1, null, "exit", null);
        trigger("trigger-coffee", "Coffee bar", "near", 1, 2, "enter", null);
        shadowOf(adapter()).setEnabled(true);
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter().getBluetoothLeScanner())).addScanResult(sighting(1, 2, -65));
        BeaconMonitoringService.startService(context(), "start event", event);
        // startService only records the intent in the shadow application; the service is then
        // built and run from that recorded intent.
        Robolectric.buildService(BeaconMonitoringService.class,
                shadowOf((Application) context()).getNextStartedService()).create().startCommand(0, 1);

        BeaconHistoryActivity activity = Robolectric.setupActivity(BeaconHistoryActivity.class);
        awaitCount(activity, 2);
        String first = rowText(activity, 0);
        assertTrue(first, first.startsWith("Region trigger-coffee entered "));
        // Coffee bar notifies on enter, so its row carries a notified time; no region has been
        // left yet.
        assertTrue(first, first.contains(" notified ") && !first.contains(" exited "));
        assertTrue(rowText(activity, 1).startsWith("Region trigger-hall entered "));

        // Clear is driven through the options menu handler with a fake item carrying the
        // button_clear id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.button_clear));
        awaitCount(activity, 0);
        // The table is checked too, so Clear must delete the stored history, not only empty the
        // list.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
                new BeaconsDatabase(context()).getReadableDatabase(), "history"));
    }

    /** A rotated or closed history screen lets go of its change receiver: only open screens stay registered. */
    @Test
    public void rotatedOrClosedScreenNoLongerListensForChanges() {
        ActivityController<BeaconHistoryActivity> screen = Robolectric.buildActivity(BeaconHistoryActivity.class).setup();
        int open = changeReceivers();
        screen.recreate();
        // Recreating must unregister the old instance as the new one registers, so the count stays
        // the same.
        assertEquals(open, changeReceivers());
        screen.pause().stop().destroy();
        assertEquals(open - 1, changeReceivers());
    }

    private static int changeReceivers() {
        // mReceivers is LocalBroadcastManager's private map keyed by receiver, so its size counts
        // registered receivers.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context()), "mReceivers");
        return receivers.size();
    }

    static String rowText(android.app.ListActivity activity, int position) {
        return ((TextView) activity.getListAdapter().getView(position, null, activity.getListView())
                .findViewById(android.R.id.text1)).getText().toString();
    }

    /** The loader queries on a background thread; its result is delivered on the main looper. */
    static void awaitCount(android.app.ListActivity activity, int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s: sleeping gives the background query time, and
        // idling delivers its result.
        for (int i = 0; i < 500 && activity.getListAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserted again so a timeout fails showing the expected and actual counts.
        assertEquals(count, activity.getListAdapter().getCount());
    }
}
