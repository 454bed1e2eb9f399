/*
 * Shows EnableBluetoothDialog from a bare FragmentActivity, once with Bluetooth off and once on.
 * It then inspects the AlertDialog it builds: its message, its buttons and the service start it
 * triggers. A fixture event with the beacon feature is set up first in both tests.
 */
package com.pelnenix.bearing.beacons;

import static com.pelnenix.bearing.beacons.BeaconFixtures.adapter;
import static com.pelnenix.bearing.beacons.BeaconFixtures.beaconEvent;
import static com.pelnenix.bearing.beacons.BeaconFixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With Bluetooth off, the dialog explains the beacons and turns Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public class EnableBluetoothDialogTest {

    @Test
    public void explainsAndTurnsBluetoothOn() throws Exception {
        beaconEvent("ev-prompt");
        shadowOf(adapter()).setEnabled(false);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        new EnableBluetoothDialog().show(activity.getSupportFragmentManager(), "dialog");
        // The fragment transaction from show runs on the main looper, so the dialog exists only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ((EnableBluetoothDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        assertEquals(context().getString(R.string.bluetooth_custom_event_experience),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // showing the dialog starts monitoring, which waits for Bluetooth
        Intent started;
        do { // the app's start also starts the analytics service
            started = shadowOf((Application) context()).getNextStartedService();
        } while (!BeaconMonitoringService.class.getName().equals(started.getComponent().getClassName()));
        // The monitoring start uses dialog prompted, the command whose scanning waits for
        // Bluetooth.
        assertEquals("dialog prompted", started.getStringExtra(BeaconMonitoringService.EXTRA_COMMAND));

        assertEquals(context().getString(R.string.enable_bluetooth),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(adapter().isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Off before the click and on after it, so the positive button enables the adapter.
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void withBluetoothOnOnlyExplains() throws Exception {
        beaconEvent("ev-prompt-on");
        shadowOf(adapter()).setEnabled(true);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        new EnableBluetoothDialog().show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ((EnableBluetoothDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // With Bluetooth on the dialog only explains: the negative button reads got_it and the
        // positive button is gone.
        assertEquals(context().getString(R.string.got_it),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
