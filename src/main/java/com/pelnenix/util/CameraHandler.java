package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gets a photo from the user: a chooser between the camera (which writes the photo to a new file
 * in the app's pictures folder) and the gallery. The file of the last capture is remembered, so a
 * camera result without data still finds its photo.
 */
public class CameraHandler {
    private static final String TAG = CameraHandler.class.getSimpleName();

    public static final int MEDIA_TYPE_IMAGE = 1;
    /** Request code of captureImage's chooser. */
    public static final int CAPTURE_IMAGE_REQUEST = 100;

    private final Context context;
    private Uri imageUri;

    public CameraHandler(Activity activity) {
        this(activity, null);
    }

    /** imagePath: the file of a capture started before the screen was re-created, or null. */
    public CameraHandler(Context context, String imagePath) {
        this.context = context != null ? context : ApplicationDelegate.getContext();
        this.imageUri = imagePath != null ? Uri.parse(imagePath) : null;
    }

    /** A new file for a photo (MEDIA_TYPE_IMAGE) in the app's pictures folder, or null. */
    public static Uri getOutputMediaFileUri(int type) {
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }
        File dir = ApplicationDelegate.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(ApplicationDelegate.getContext().getFilesDir(), "Pictures");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            CCLogger.error(TAG, "getOutputMediaFileUri", "cannot create " + dir);
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, "IMG_" + stamp + ".jpg"));
    }

    public boolean deviceHasCameraHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** The camera-or-gallery chooser; the camera writes to a new file, remembered here. */
    public Intent buildCaptureIntent() {
        imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, null);
        if (deviceHasCameraHardware() && imageUri != null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        }
        return chooser;
    }

    /** Starts the chooser for the fragment's result (CAPTURE_IMAGE_REQUEST); the camera's file. */
    public Uri captureImage(Fragment fragment) {
        Intent chooser = buildCaptureIntent();
        fragment.startActivityForResult(chooser, CAPTURE_IMAGE_REQUEST);
        return imageUri;
    }

    /** The chosen photo: the gallery's item, else the camera's file; null when cancelled. */
    public Uri handleActivityResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (intent != null && intent.getData() != null) {
            return intent.getData();
        }
        return imageUri;
    }
}
