/*
 * An activity that runs a barcode scan, saves the scanned text as a lead in the local scans
 * database, and then opens the lead survey for that lead. On first creation it starts the scan
 * with the zxing IntentIntegrator. The result comes back through onActivityResult, which calls
 * addAsLeadAndFillOutSurvey. That method stores the Scan, starts the upload service, and asks
 * SurveyHelper to launch the survey. On success it opens PollingSDKActivity with request code 555.
 * When that activity returns, onActivityResult is called again and reopens the scanner screen
 * through the Navigator. scanResult and SurveyHelper state are written to the saved-instance
 * Bundle so a recreated activity can restore them.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.StringUtility;
import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LeadScanController extends AViewController {

    /**
     * Trimmed text of the last scan. It is cleared in onResume, which Android calls after
     * onActivityResult, so the value only lives across the handling of one result.
     */
    private String scanResult;
    /**
     * The dialog that initiateScan returns when it has to prompt for a scanner app. It is null
     * when the scan started directly.
     */
    private AlertDialog installScannerAppDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A scan is started only on first creation; a recreated activity reuses the restored
        // scanResult instead of scanning again.
        if (savedInstanceState == null) {
			installScannerAppDialog = new IntentIntegrator(this).initiateScan();
            scanResult = null;
        } else {
            scanResult = savedInstanceState.getString("scanResult");
        }
        // The survey service is restarted from saved state after recreation, or started fresh
        // otherwise, and only when the polling SDK is not yet initialized.
        if (!PollingSDK.initialized()) {
            if (savedInstanceState != null) {
                SurveyHelper.restartSurveyService(savedInstanceState);
            } else {
                SurveyHelper.startSurveyService();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("scanResult", scanResult);
        SurveyHelper.onSaveInstanceState(outState);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        //Null and not "" - invalid result
        if (scanResult != null && scanResult.getContents() != null) {
            this.scanResult = scanResult.getContents().trim();
            addAsLeadAndFillOutSurvey(this.scanResult);
        } else if (scanResult == null && requestCode == 555) {
            Navigator.getInstance().openUrl("nx://leadScanner");
        }

        if (this.scanResult == null) {
            // With no scan and no install prompt showing, the activity closes; while the prompt is
            // up it stays open so the user can answer it.
            if (installScannerAppDialog == null) {
                finish();
            }
        } else {
            this.scanResult = this.scanResult.trim();
        }
	}

    @Override
	protected void onResume() {
		super.onResume();
        scanResult = null;
	}

    private void addAsLeadAndFillOutSurvey(String scanResult) {
        // The lead is stored before the survey lookup, so it is kept even when no survey is
        // configured or the launch fails.
        Scan scan = addAsLead(scanResult, this);
        final Survey survey = User.getInstance().getLeadRetrievalSimpleSurvey();
        if(survey == null) {
            finish();
            Navigator.getInstance().openUrl("nx://leadScanner");
        } else {
            final Long surveyId = survey.getZenlavoSurveyId();
            LaunchStatus launchStatusCallback = new LaunchStatus() {
                @Override
                public void call(LaunchStatus.LaunchStateEnum launchStateEnum) {
                    // SUCCESS opens the survey UI for result 555; any other state shows an alert
                    // whose OK button closes this activity and reopens the scanner.
                    switch (launchStateEnum){
                        case SUCCESS:
                            Intent intent = new Intent(LeadScanController.this, PollingSDKActivity.class);
                            startActivityForResult(intent, 555);
                            break;
                        default:
                            SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(LeadScanController.this, R.string.message_survey_not_available,
                                    android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    Navigator.getInstance().openUrl("nx://leadScanner");
                                }
                            }
                            );
                            break;
                    }
                    // Cleared after either branch, so a failed launch does not leave SurveyHelper
                    // marked as preparing.
                    SurveyHelper.isPreparingToLaunchSurvey = false;
                }
            };

            // The context is derived from the selected event, survey id and scan oid, and the
            // metadata tags the answers as belonging to this Lead.
            UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), surveyId.toString(), scan.getOid());
            Map<String, Object> metadata = new HashMap<String, Object>();
            metadata.put("entityType", "Lead");
            metadata.put("entityOid", scan.getOid());
            SurveyHelper.launchSurvey(survey, surveyContext, metadata, launchStatusCallback);
        }
    }

    private Scan addAsLead(String scanResult, Context context) {
        // The Scan carries the selected event oid, the user's lead submit URL and a newly
        // generated oid.
        Scan scan = new Scan(scanResult, Event.getSelectedEventOid(), User.getInstance().getLeadSubmitUrl(), OidGenerator.generateOidString());
        ScansDatabase db = new ScansDatabase(context);
        db.addScan(scan);
        db.close();
        // An id of -1 after addScan is treated as a failed insert; the upload service is started
        // in both cases.
        if (scan.getId() != -1) {
            showToast(getString(R.string.scanning_adding_lead_succeeds_message));
        } else {
            showToast(getString(R.string.scanning_adding_lead_fails_message));
        }
        ScansUploadingService.startService(context, "new-lead");
        return scan;
    }

    public void showToast(String toastText) {
        // Null or empty text shows nothing; otherwise a long toast appears at the top, offset 20
        // pixels down.
        if (!StringUtility.isNullOrEmpty(toastText)) {
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        }
    }
}
