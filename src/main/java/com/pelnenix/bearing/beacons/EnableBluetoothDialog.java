/*
 * Builds a dialog with a message from resources and, when the device has a Bluetooth adapter that
 * is off, offers to turn it on. With the adapter off there is an enable button and a decline
 * button; with no adapter or one already on there is only an acknowledgment button. Each time the
 * fragment starts it also calls BeaconMonitoringService.startService for the active event with the
 * reason "dialog prompted".
 */
package com.pelnenix.bearing.beacons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;

public class EnableBluetoothDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(ApplicationDelegate.getContext().getString(R.string.bluetooth_custom_event_experience));
        // getDefaultAdapter returns null on devices without Bluetooth, which sends them to the
        // else branch.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt != null && !bt.isEnabled()) {
            b.setPositiveButton(ApplicationDelegate.getContext().getString(R.string.enable_bluetooth), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                    // The adapter is fetched again at click time; this button exists only if an
                    // adapter was present when the dialog was built.
                    bt.enable();
                }
            });
            b.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                // Empty listeners: the button simply dismisses the dialog, which AlertDialog does
                // on any button press.
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
        }
        else {
            b.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.got_it), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
        }
        // Create the AlertDialog object and return it
        return b.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start of the fragment, not only the first, so each time the dialog is
        // shown again, startService is called again.
        BeaconMonitoringService.startService(getActivity(), "dialog prompted", ActiveEventHelper.getActiveEvent(this));
    }
}
