/*
 * Runs as a background intent service that reads unsynced scans from the local scans database and
 * posts each one's lead request JSON to its submit URL through the shared Volley queue. Scans that
 * upload successfully are stamped with an upload time. Callers enter through startService, which
 * gates on the lead_retrieval feature. After an upload pass, if scans are still unsynced, a wakeup
 * alarm restarts the service with reason "follow-up" eleven minutes later. The database is opened
 * and closed within each onHandleIntent call.
 */
package com.pelnenix.bearing.client.leadscanning;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Uploads the scans to the leads web servers.
 */
public class ScansUploadingService extends IntentService {

    /** Debug utilities */
    private static final String TAG = ScansUploadingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCANS_UPLOAD;

    /** Intent extras */
    private static final String INTENT_EXTRA_REASON = "reason";

    /**
     * Returns an {@link Intent} to start the {@link ScansUploadingService}.
     */
    public static Intent getServiceIntent(Context context, String reason) {
        Intent i = new Intent(context, ScansUploadingService.class);
        // The reason is read back only for debug logging in onHandleIntent.
        i.putExtra(INTENT_EXTRA_REASON, reason);
        return i;
    }

    /**
     * Starts this service, if the `lead_retrieval` feature is enabled.
     */
    public static void startService(Context context, String reason) {
        // The feature check applies only to this entry point; the follow-up alarm builds its
        // intent with getServiceIntent directly and so starts the service without it.
        if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
            context.startService(getServiceIntent(context, reason));
        }
    }

    /**
     * Constructor.
     */
    public ScansUploadingService() {
        // IntentService handles intents one at a time on a worker thread, which is why the
        // blocking future.get calls below are allowed here.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (DEBUG) {
            CCLogger.log(TAG, "onHandleIntent", "reason is " + intent.getStringExtra(INTENT_EXTRA_REASON));
        }

        // open database
        ScansDatabase db = new ScansDatabase(this);
        List<Scan> unsyncedScans = db.getUnsyncedScans();

        // With nothing pending, the database is closed and no alarm is scheduled.
        if (unsyncedScans.size() == 0) {

            // no scans need syncing, close database and return
            db.close();

        } else {

            // upload the scans
            uploadPendingScans(db);

            // are there still pending scans
            unsyncedScans = db.getUnsyncedScans();
            // Any scan whose upload failed or timed out, or that was skipped for a null submit
            // URL, is still unsynced and counts here.
            if (unsyncedScans.size() != 0) {
                if (DEBUG) {
                    CCLogger.log(TAG, "onHandleIntent", "setting follow-up alarm for remaining " +
                            unsyncedScans.size() + " scans");
                }

                // set an alarm to upload remaining scans later
                PendingIntent pi = PendingIntent.getService(this, 0,
                        getServiceIntent(this, "follow-up"), 0);
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                // Request code 0 and an equal intent yield the same PendingIntent, so a new set
                // replaces any earlier pending alarm instead of adding one. For example, at
                // elapsedRealtime 1,000,000 ms the alarm fires at 1,660,000 ms.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + 11 * DateUtils.MINUTE_IN_MILLIS, pi);
            }

            // close database
            db.close();
        }
    }

    /**
     * Synchronously uploads all scans that haven't been uploaded yet.
     */
    protected void uploadPendingScans(ScansDatabase db) {

        // find scans that need uploading
        List<Scan> pending = db.getUnsyncedScans();
        // The list is queried again here rather than passed in, so the method works on its own
        // against whatever db holds.
        if (pending.size() != 0) {
            if (DEBUG) {
                CCLogger.log(TAG, "uploadPendingScans", "uploading " + pending.size() + " pending scans");
            }
        } else {
            return;
        }

        // upload one scan at a time
        for (Scan scan : pending) {
            if (scan.getSubmitUrl() == null) {
                CCLogger.error(TAG, "uploadPendingScans", "scan " + scan.getId() + " submit url is null");
                continue;
            }

            // upload it
            if (DEBUG) {
                CCLogger.log(TAG, "uploadPendingScans", "uploading scan " + scan.getId() + " to " +
                        scan.getSubmitUrl());
            }

            // The future serves as both the success and error listener, so future.get blocks until
            // Volley delivers; a request error arrives as ExecutionException.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(scan.getSubmitUrl(), scan.getLeadRequestJson(), future, future);
            NetworkQueue.getInstance().getRequestQueue().add(request);
            try {
                // Each scan waits at most 10 seconds, so a pass over 6 scans can wait up to about
                // 60 seconds.
                JSONObject response = future.get(10, TimeUnit.SECONDS);
                if (DEBUG) {
                    CCLogger.verbose(TAG, "uploadPendingScans", "uploaded scan " + scan.getId() + ", response was " + response);
                }
            } catch (InterruptedException e) {
                if (DEBUG) {
                    CCLogger.warn(TAG, "uploadPendingScans", "upload interrupted for scan " + scan.getId());
                }
                // Skipping leaves the scan's stored state untouched, so the follow-up run picks it
                // up again.
                continue;
            } catch (ExecutionException e) {
                if (DEBUG) {
                    CCLogger.warn(TAG, "uploadPendingScans",
                            "upload failed for scan " + scan.getId() + ": " + e.getLocalizedMessage());
                }
                continue;
            } catch (TimeoutException e) {
                if (DEBUG) {
                    CCLogger.warn(TAG, "uploadPendingScans", "upload timed out for scan " + scan.getId());
                }
                continue;
            }


            // mark as uploaded
            scan.setUploadedAt(System.currentTimeMillis());
            // Only reached after a response arrived within the timeout; every failure path
            // continues before this.
            db.updateScan(scan);
        }

        if (DEBUG) {
            CCLogger.verbose(TAG, "uploadPendingScans", "done uploading");
        }
    }
}
