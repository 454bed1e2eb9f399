/*
 * Launches an external QR scanner when first created, then offers an action for what was scanned:
 * adding a MECARD as a contact or following an http, https or nx link. The scanner's answer
 * arrives in onActivityResult, which stores the trimmed text in scanResult. onResume then hands
 * that text to showPostScanDialog and clears it. scanResult is kept in the saved state so a
 * pending result survives recreation. The active event is restored and saved through
 * ActiveEventHelper, and each scan is logged to analytics along with that event's identifiers.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class QRScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {
    private static final String TAG = QRScanController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_QR_SCANNER;
    
    /**
     * Active event, set through setActiveEvent; logQRScanAction reads it, so it must be non-null
     * before a result is shown.
     */
    private Event event;
    /**
     * Scanned text waiting to be shown; null means nothing is pending.
     */
    private String scanResult;
    /**
     * Result of initiateScan, which ZXing's IntentIntegrator returns when it has to prompt for
     * installing a scanner app and leaves null otherwise.
     */
    private AlertDialog installScannerAppDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // Only a fresh start launches the scanner; after recreation the scan already happened and
        // only its pending text is restored.
        if (savedInstanceState == null) {
	        installScannerAppDialog = new IntentIntegrator(this).initiateScan();
	        scanResult = null;
        } else {
            scanResult = savedInstanceState.getString("scanResult");
        }        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("scanResult", scanResult);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The local IntentResult hides the field of the same name, so the field is written as
        // this.scanResult below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            this.scanResult = scanResult.getContents();
        }
        // No text means the scan was cancelled or failed; the activity closes unless the install
        // prompt is on screen and still needs the user.
        if (this.scanResult == null) {
            if (installScannerAppDialog == null) finish();
        } else {
            this.scanResult = this.scanResult.trim();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onActivityResult, so a fresh result is shown here; clearing it keeps
        // later resumes from showing the dialog again.
        if (scanResult != null) {
            showPostScanDialog();
            scanResult = null;
        }
    }

    private void showPostScanDialog() {
        boolean isMeCard = scanResult.startsWith("MECARD");
        boolean isUrl = scanResult.toLowerCase().startsWith("http://") || scanResult.toLowerCase().startsWith("https://") 
                || scanResult.toLowerCase().startsWith("nx://");
        ArrayList<String> itemsList = new ArrayList<String>();
        if (isMeCard) {
            itemsList.add("Add as Contact");
            logQRScanAction(TrackedParameterValue.QR_SCAN_TYPE_MECARD.toString());
        } else if (isUrl) {
            itemsList.add("Follow Link");
            String type = TrackedParameterValue.QR_SCAN_TYPE_WEB.toString();
            if (scanResult.toLowerCase().startsWith("nx://")) {
                type = TrackedParameterValue.QR_SCAN_TYPE_NXURL.toString();
            }
            logQRScanAction(type);
        }       
        // An empty list means neither format matched, for example plain text "hello": the user
        // gets a top toast, the scan is logged as unrecognized and the activity closes.
        if (itemsList.size() == 0) {
            Toast toast = Toast.makeText(this, R.string.scanning_error_toast_message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();       
            logQRScanAction(TrackedParameterValue.QR_SCAN_TYPE_UNRECOGNIZED.toString());
            finish();
        } else {            
            itemsList.add("Cancel");
            String[] items = itemsList.toArray(new String[itemsList.size()]);
            PostScanDialogFragment dialog = new PostScanDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("scanResult", scanResult);
            bundle.putStringArray("dialogItems", items);
            dialog.setArguments(bundle);
            // Not cancelable, so the dialog closes only through one of its items, the last being
            // "Cancel".
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "postScanDialog");
        }
    }
    
    /**
     * Logs a QR_SCAN action with the scan type plus the active event's oid and short name.
     */
    private void logQRScanAction(String type) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.TYPE, type);
        params.put(TrackedParameterType.EVENT_OID, event.getOid());
        params.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        AnalyticsEngine.logAction(TrackedActionType.QR_SCAN, params);
    }
    
    /**
     * Accessors that make this activity the IActiveEventContext passed to ActiveEventHelper in
     * onCreate and onSaveInstanceState.
     */
    @Override
    public Event getActiveEvent() {
    	return this.event;
    }
    
    @Override
    public void setActiveEvent(Event event) {
    	this.event = event;
    }
}
