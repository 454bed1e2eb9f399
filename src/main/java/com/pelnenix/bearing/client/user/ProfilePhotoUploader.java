/*
 * Runs in three steps on one instance: promptEditProfilePhoto keeps a CameraHandler for the
 * capture intent, uploadPhotoForResult resolves the result to a stream and uploads it, and every
 * outcome ends in finished, which sends a local broadcast. register attaches one receiver per
 * instance to a screen, which closes the dialog and shows a toast. The returned dialog is not
 * shown here; the caller must show it under the tag "progress_indicator", because that tag is how
 * the receiver finds it to dismiss it.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;

import org.apache.http.Header;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Changes the signed-in user's profile photo: offers the camera or the gallery, uploads the
 * chosen photo to the hub (POST api/v3/user/avatar, multipart field "avatar") and, when the hub
 * has it, refreshes the user so the new picture shows. The screen that registered the uploader
 * hears the end (local broadcast com.pelnenix.profilePhotoUploaded): it closes the progress dialog
 * ("progress_indicator") and tells the user.
 */
public class ProfilePhotoUploader {
    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();
    /**
     * Used both by finished and by the receiver's filter, so the two must match for the screen to
     * hear results.
     */
    static final String ACTION_UPLOADED = "com.pelnenix.profilePhotoUploaded";
    /**
     * Appended to the V3 base URL, not to the event's URL.
     */
    static final String AVATAR_PATH = "api/v3/user/avatar";

    /**
     * Set only by promptEditProfilePhoto; if that was never called on this instance, a camera
     * result without a data Uri cannot be resolved and the upload fails.
     */
    private CameraHandler cameraHandler;
    /**
     * There is at most one receiver: register replaces the old one and unregister clears it.
     */
    private BroadcastReceiver receiver;

    public ProfilePhotoUploader() {
    }

    /** The camera-or-gallery chooser to start for a result. */
    public Intent promptEditProfilePhoto(Activity activity) {
        // A new handler is made for each prompt, so the one kept is the handler that issued the
        // latest intent.
        cameraHandler = new CameraHandler(activity);
        return cameraHandler.buildCaptureIntent();
    }

    /** Starts the upload of the photo the chooser returned; the progress dialog to show. */
    public DialogFragment uploadPhotoForResult(Intent data, Activity activity) {
        SmallProgressDialog dialog = new SmallProgressDialog();
        dialog.setTitle(activity.getString(R.string.profile_photo_uploading));

        // A gallery pick returns its Uri in the data. A camera capture returns none, so the
        // handler resolves its own file; it is told RESULT_OK, so call this only after a
        // successful result.
        Uri photo = data != null && data.getData() != null ? data.getData()
                : cameraHandler != null ? cameraHandler.handleActivityResult(Activity.RESULT_OK, data) : null;
        InputStream in = null;
        try {
            in = photo == null ? null : activity.getContentResolver().openInputStream(photo);
        } catch (FileNotFoundException e) {
            CCLogger.error(TAG, "uploadPhotoForResult", "cannot read " + photo, e);
        }
        // With a missing or unreadable photo, the failure is broadcast at once, but the dialog is
        // still returned. LocalBroadcastManager delivers on the main looper later, so the caller
        // can show the dialog first.
        if (in == null) {
            finished(false);
            return dialog;
        }
        RequestParams params = new RequestParams();
        // The file name is fixed and the type is always JPEG, whatever format the picked file has.
        params.put("avatar", in, "avatar.jpg", "image/jpeg");
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).appendEncodedPath(AVATAR_PATH)
                .appendAccessToken().toString();
        CompassHttpClient.getInstance().uploadFile(url, params, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                // updateSynchronously blocks, so it runs off the main thread. THREAD_POOL_EXECUTOR
                // keeps it from waiting behind other AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        User.getInstance().updateSynchronously();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Success is broadcast only after the user refresh, so when the toast
                        // appears the new picture is already loaded.
                        finished(true);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, "uploadPhotoForResult", "upload failed: " + hubError);
                finished(false);
            }
        });
        return dialog;
    }

    /**
     * Goes through the application context, so it still works after the uploading activity has
     * gone; only currently registered receivers hear it.
     */
    private static void finished(boolean success) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent(ACTION_UPLOADED).putExtra("success", success));
    }

    /** The screen (context) hears the end of uploads while registered. */
    public void register(final Context context) {
        // Drops any earlier receiver first, so repeated calls never leave two receivers toasting
        // twice.
        unregister(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Other contexts get only the toast; no dialog is looked up.
                if (context instanceof FragmentActivity) {
                    FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                    // the dialog shown right after the upload started may still be pending
                    manager.executePendingTransactions();
                    Fragment dialog = manager.findFragmentByTag("progress_indicator");
                    if (dialog instanceof DialogFragment) {
                        ((DialogFragment) dialog).dismissAllowingStateLoss();
                    }
                }
                // A broadcast without the extra counts as a failure.
                boolean success = intent.getBooleanExtra("success", false);
                Toast.makeText(context, success ? R.string.profile_photo_uploaded : R.string.profile_photo_upload_failed,
                        Toast.LENGTH_LONG).show();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_UPLOADED));
    }

    public void unregister(Context context) {
        // Calling again after unregistering does nothing.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
