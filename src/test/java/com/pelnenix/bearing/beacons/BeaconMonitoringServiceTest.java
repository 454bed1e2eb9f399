/*
 * Drives BeaconMonitoringService under Robolectric with a downloaded beacon event selected in each
 * test. Each test saves triggers and sets the shadow adapter and LE scanner, then start sends the
 * command as the app does and builds the service from the recorded intent. Main-looper time is
 * advanced past the exit delay. Results are read as history rows from the beacons database and
 * from the shadow notification manager. Scan callbacks are called directly to feed repeated
 * sightings.
 */
package com.pelnenix.bearing.beacons;

import static com.pelnenix.bearing.beacons.BeaconFixtures.adapter;
import static com.pelnenix.bearing.beacons.BeaconFixtures.beaconEvent;
import static com.pelnenix.bearing.beacons.BeaconFixtures.context;
import static com.pelnenix.bearing.beacons.BeaconFixtures.history;
import static com.pelnenix.bearing.beacons.BeaconFixtures.sighting;
import static com.pelnenix.bearing.beacons.BeaconFixtures.trigger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The beacon monitoring service and the rules it rests on: region matching, exit by silence, Bluetooth state, stop. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringServiceTest {
    private Event event;

    @Before
    public void setUp() throws Exception {
        event = beaconEvent("ev-beacons");
    }

    @Test
    public void enteringARegionRecordsItAndNotifiesLeavingRecordsTheExit() {
        // Notifies on enter and targets an in-app deep link.
        BeaconTrigger coffee = trigger("trigger-coffee", "Coffee bar", "near", 1, 2, "enter",
                "nx://detail?tableName=activities&oid=act-1");
        shadowOf(adapter()).setEnabled(true);
        scanner().addScanResult(sighting(1, 2, -65));

        start("start event");

        // history gives entered, exited and notified, in that order: entered and notified are set
        // and exited is not yet.
        Long[] row = history(coffee.getOid());
        assertNotNull(row[0]);
        assertNull(row[1]);
        assertNotNull(row[2]);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Coffee bar", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("nx://detail?tableName=activities&oid=act-1", open.getDataString());
        // The notification shows the trigger's name and opens its URL with ACTION_VIEW, restricted
        // to this app's package.
        assertEquals(context().getPackageName(), open.getPackage());

        // no sighting for the exit delay: the region is left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BeaconMonitoringService.EXIT_DELAY_MILLIS));
        assertNotNull(history(coffee.getOid())[1]);
        // Leaving an enter trigger adds no notification, so the count stays at one.
        assertEquals(1, notifications().size());
    }

    @Test
    public void aSilentRegionIsLeftWhileAnotherBeaconStaysInSight() {
        BeaconTrigger coffee = trigger("trigger-coffee", "Coffee bar", "near", 1, 2, "enter", null);
        BeaconTrigger desk = trigger("trigger-desk", "Desk", "far", 1, 3, "enter", null);
        shadowOf(adapter()).setEnabled(true);
        scanner().addScanResult(sighting(1, 2, -65));
        scanner().addScanResult(sighting(1, 3, -65));
        start("start event");

        // the coffee bar's beacon is heard every 10 s, the desk's no more
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Every registered scan callback gets the sighting, as the scanner would deliver it.
            for (ScanCallback callback : scanner().getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(1, 2, -65));
            }
        }
        assertNotNull(history(desk.getOid())[1]);
        assertNull(history(coffee.getOid())[1]);
    }

    @Test
    public void onlyTriggersOfTheBeaconWithinReachAndTimeAreEntered() {
        // Against a 1:2 sighting at -65 dBm: hall matches any minor at near, desk wants immediate,
        // stage has major 7, and the old trigger ended a day ago.
        BeaconTrigger anyMinor = trigger("trigger-hall", "Hall", "near", 1, null, "exit", "https://example.org/hall");
        BeaconTrigger tooFar = trigger("trigger-desk", "Desk", "immediate", 1, 2, "enter", null);
        BeaconTrigger otherMajor = trigger("trigger-stage", "Stage", "far", 7, null, "enter", null);
        BeaconTrigger ended = trigger("trigger-old", "Yesterday", "far", 1, 2, "enter", null);
        ended.setEndAt(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        // Saved again so the end time is stored with the trigger.
        ended.save();
        shadowOf(adapter()).setEnabled(true);
        scanner().addScanResult(sighting(1, 2, -65));

        start("start event");

        // history returns null when a region has no row, so null means it was never entered.
        assertNotNull(history(anyMinor.getOid()));
        assertNull(history(tooFar.getOid()));
        assertNull(history(otherMajor.getOid()));
        assertNull(history(ended.getOid()));
        // the hall notifies on exit only: nothing yet, its web link once the beacon is gone
        assertEquals(0, notifications().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BeaconMonitoringService.EXIT_DELAY_MILLIS));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("https://example.org/hall", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void scanningWaitsForBluetoothAndStopEventEndsIt() {
        trigger("trigger-coffee", "Coffee bar", "near", 1, 2, "enter", null);
        shadowOf(adapter()).setEnabled(false);

        ServiceController<BeaconMonitoringService> service = start("dialog prompted");
        // The service has started, yet with Bluetooth off no scan is running.
        assertTrue(scannerActiveScans().isEmpty());

        // the user turns Bluetooth on (the system then tells the registered receivers)
        shadowOf(adapter()).setEnabled(true);
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Idling delivers the queued broadcast; after that exactly one scan is running.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scannerActiveScans().size());

        // A second start command with id 2 carries stop event: the scan ends and the service stops
        // itself.
        service.withIntent(command("stop event", event)).startCommand(0, 2);
        assertTrue(scannerActiveScans().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // an event without the beacon feature is not monitored
        event.setFeatures(java.util.Collections.<String>emptyList());
        // Only the feature list changed, so enabledForEvent turns false once beacon_triggers is no
        // longer listed.
        assertTrue(!BeaconMonitoringService.enabledForEvent(context(), event));
    }

    /** Sends the command the way the app does and runs the service Android would start. */
    private ServiceController<BeaconMonitoringService> start(String command) {
        BeaconMonitoringService.startService(context(), command, event);
        Intent intent = shadowOf((Application) context()).getNextStartedService();
        assertEquals(command, intent.getStringExtra(BeaconMonitoringService.EXTRA_COMMAND));
        // The service is created and given start id 1 with that intent, as the system would.
        return Robolectric.buildService(BeaconMonitoringService.class, intent).create().startCommand(0, 1);
    }

    private static Intent command(String command, Event event) {
        return new Intent(context(), BeaconMonitoringService.class)
                .putExtra(BeaconMonitoringService.EXTRA_COMMAND, command)
                .putExtra(BeaconMonitoringService.EXTRA_EVENT, event);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return Shadow.extract(adapter().getBluetoothLeScanner());
    }

    private static java.util.List<?> scannerActiveScans() {
        BluetoothAdapter adapter = adapter();
        // Scans count only while the adapter is on; an off adapter reads as no active scans.
        return adapter.isEnabled() ? scanner().getActiveScans() : java.util.Collections.emptyList();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
