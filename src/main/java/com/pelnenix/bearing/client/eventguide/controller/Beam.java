/*
 * A single shared instance holds the text to share and answers the NFC callbacks. When a peer asks
 * for data, createNdefMessage packs the text as one text/plain MIME record in UTF-8; a finished
 * push is only logged.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.nio.charset.Charset;

/**
 * Holds the payload that BeamDialog shares and builds the NDEF message when another phone asks for it.
 */
public class Beam implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

	private static final String TAG = Beam.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_NFC;
	private static final Beam instance = new Beam();

	/**
	 * Shared through the singleton, so the last setMessage call wins; it must hold non-null text
	 * before a peer asks for a message.
	 */
	private String message;

	public static Beam getInstance() {
		return instance;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		return new NdefMessage(NdefRecord.createMime("text/plain", message.getBytes(Charset.forName("UTF-8"))));
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		if (DEBUG) {
			CCLogger.log(TAG, "NFC: pushed " + message);
		}
	}
}
