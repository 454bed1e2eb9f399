package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.socialsharing.ImageUploader;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a photo in the hub's three steps: POSTs the body to reserve a place (the answer holds
 * the photo's oid, the upload form and the finish form), sends the image file to the upload form,
 * then PUTs the photo's id to the finish form's target. Each step is reported to the callback;
 * an error ends the upload.
 */
public class PhotoSharingHandler {

    private static final String TAG = PhotoSharingHandler.class.getSimpleName();

    public void uploadPhoto(String reservationUrl, final JSONObject postData, final String imagePath, final PhotoSharingCallback callback) {
        CompassHttpClient.getInstance().post(reservationUrl, postData,
                new StageCallback(PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT, callback) {
                    @Override
                    void next(Object result) {
                        upload(result, postData, imagePath, callback);
                    }
                });
    }

    private void upload(Object result, final JSONObject postData, String imagePath, final PhotoSharingCallback callback) {
        final String oid;
        final String finishTarget;
        JSONObject uploadForm;
        try {
            JSONObject reservation = (JSONObject) result;
            oid = reservation.getJSONObject("photo").getString("oid");
            uploadForm = reservation.getJSONObject("_upload_form");
            finishTarget = reservation.getJSONObject("_finish_form").getString("target");
        } catch (JSONException | ClassCastException | NullPointerException e) {
            CCLogger.error(TAG, "upload", "the reservation answer lacks the photo, upload or finish form: " + result, e);
            callback.didFinishWithError(new HubError(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, "Unexpected reservation answer"), PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
            return;
        }
        ImageUploader.upload(uploadForm, imagePath, new StageCallback(PhotoSharingCallback.PhotoSharingStage.UPLOAD_PHOTO, callback) {
            @Override
            void next(Object uploaded) {
                finish(finishTarget, oid, postData, callback);
            }
        });
    }

    private void finish(String finishTarget, String oid, JSONObject postData, PhotoSharingCallback callback) {
        JSONObject finishData = new JSONObject();
        try {
            finishData.put("id", oid);
            if (postData != null && postData.has("access_token")) {
                finishData.put("access_token", postData.get("access_token"));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "finish", "could not build the finish request", e);
        }
        CompassHttpClient.getInstance().put(finishTarget, finishData,
                new StageCallback(PhotoSharingCallback.PhotoSharingStage.FINISH, callback));
    }

    /** Reports one stage to the callback and, when it succeeded, starts the next. */
    private static class StageCallback implements HttpClientResultCallback {
        private final PhotoSharingCallback.PhotoSharingStage stage;
        private final PhotoSharingCallback callback;

        StageCallback(PhotoSharingCallback.PhotoSharingStage stage, PhotoSharingCallback callback) {
            this.stage = stage;
            this.callback = callback;
        }

        /** What follows a successful stage; the last stage (FINISH) starts nothing. */
        void next(Object result) {
        }

        @Override
        public void didStartRequest() {
            callback.didStartRequest(stage);
        }

        @Override
        public void didFinishRequest(int statusCode, Header[] headers, Object result) {
            callback.didFinishRequest(statusCode, headers, result, stage);
            next(result);
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            callback.didFinishWithError(hubError, stage);
        }
    }
}
