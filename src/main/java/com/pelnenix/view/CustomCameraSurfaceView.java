/*
 * Shows the live preview of a Camera it is given but does not open or release, driving it from the
 * SurfaceHolder callbacks: creation starts the preview, a size change stops and restarts it, and
 * destruction stops it. Each start first sets the display orientation from the screen rotation and
 * the camera's mounting. previewStarted records whether the last start succeeded, and callers can
 * also set it.
 */
package com.pelnenix.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * The live camera preview of the photo screen. The preview is (re)started when the surface is
 * ready or changes size, turned to match the display, and stopped when the surface goes.
 * previewStarted tells the screen whether a picture can be taken now.
 */
public class CustomCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CustomCameraSurfaceView.class.getSimpleName();

    private final Camera camera;
    private final int cameraId;
    private boolean previewStarted;

    public CustomCameraSurfaceView(Context context, Camera camera, int cameraId) {
        super(context);
        this.camera = camera;
        this.cameraId = cameraId;
        getHolder().addCallback(this);
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    public void setPreviewStarted(boolean previewStarted) {
        this.previewStarted = previewStarted;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change can arrive with no surface; in that case the preview is left as it is.
        if (holder.getSurface() == null) return;
        try {
            camera.stopPreview();
        } catch (RuntimeException ignored) {
            // not started yet
        }
        previewStarted = false;
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (RuntimeException ignored) {
            // camera already released
        }
        previewStarted = false;
    }

    /**
     * On failure the error is only logged and previewStarted is not set to true, so after
     * surfaceChanged it stays false.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewStarted = true;
        } catch (IOException | RuntimeException e) {
            CCLogger.error(TAG, "startPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Combines the screen rotation with the sensor orientation; front cameras are mirrored, so
     * their sum is subtracted from 360. A back sensor at 90 on a screen at 90 gives 0; a front
     * sensor at 270 at rotation 0 gives 90.
     */
    private int displayOrientation() {
        int degrees = 0;
        // A context that is not an Activity has no rotation to read and counts as 0 degrees.
        if (getContext() instanceof Activity) {
            switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
