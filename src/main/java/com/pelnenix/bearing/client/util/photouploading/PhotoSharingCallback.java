package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;

import org.apache.http.Header;

/** Hears each stage of a photo upload (PhotoSharingHandler): its start, its answer, its error. */
public interface PhotoSharingCallback {

    /** The three requests of an upload, in order. */
    enum PhotoSharingStage {
        /** The hub reserves a place for the photo and answers with the upload and finish forms. */
        RESERVE_SPOT,
        /** The image goes to the upload form's target. */
        UPLOAD_PHOTO,
        /** The hub is told the upload is complete. */
        FINISH
    }

    void didStartRequest(PhotoSharingStage sharingStage);

    void didFinishRequest(int statusCode, Header[] headers, Object json, PhotoSharingStage sharingStage);

    void didFinishWithError(HubError hubError, PhotoSharingStage sharingStage);
}
