package com.pelnenix.bearing.client.socialsharing;

/** Told by SocialSharingHandler how a share went: a photo upload's start and end, a note saved or deleted. */
public interface SocialSharingListener {
    void onPhotoShareStarted();

    void onPhotoShareFinished();

    void onNoteShared();

    void onNoteDeleted();
}
