/*
 * Prepares an Android Beam push from a dialog-styled activity. On creation it sizes its window to
 * a third of the screen height and keeps it open on outside touches. If NFC push is unavailable it
 * finishes at once with a toast. Otherwise it stores a comma-joined message of the selected event
 * OID and the user OID on the shared Beam instance, and registers that instance as both the
 * push-message and the push-complete callback. The dismiss button only finishes the activity.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class BeamDialog extends Activity {

	private static final String TAG = BeamDialog.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_NFC; 

	private NfcAdapter nfcAdapter;

	@TargetApi(13)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is added, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(android.view.Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.dialog_beam);
		getWindow().setFeatureDrawableResource(android.view.Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Only the height is set, to a third of the screen; for example, a 1920 px tall display
		// gives a 640 px window.
		lp.height = (displayMetrics.heightPixels / 3);
		getWindow().setAttributes(lp);

		setFinishOnTouchOutside(false);

		initializeNfc();
		initializeDismissButton();
	}

	private void initializeDismissButton() {
		Button dismissButton = (Button) findViewById(R.id.dismiss_button);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss the dialog
				finish();
			}
		});
	}

	@TargetApi(16)
	private void initializeNfc() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// A null adapter means the device has no NFC, and a disabled push means Beam is off in
		// settings; either way the activity ends right after the toast.
		if ((nfcAdapter == null) || (nfcAdapter.isNdefPushEnabled() == false)) {
			// Ndef Beam NOT enabled!
			Toast.makeText(this, "NFC not available", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			//This is where we can customize what we send out.
			User user = User.getInstance();
			// For event OID 12 and user OID 34, the message is "12,34".
			String message = Event.getSelectedEventOid() + "," + user.getOid();
			if(DEBUG) {
				CCLogger.log(TAG,"NFC: initializeNfc message = " + message);
			}
			
			// The message goes onto the same singleton that the lines below register as both
			// callbacks.
			Beam.getInstance().setMessage(message);
			// Register callback
			nfcAdapter.setNdefPushMessageCallback(Beam.getInstance(), this);
			nfcAdapter.setOnNdefPushCompleteCallback(Beam.getInstance(), this);
		}
	}
}
