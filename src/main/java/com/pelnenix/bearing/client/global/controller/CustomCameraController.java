/*
 * An Android activity that works as a camera screen and returns an image to the activity that
 * started it. onCreate finds the back and front camera ids. onStart opens the camera and builds
 * the preview. A capture writes the JPEG bytes to the Uri passed as MediaStore.EXTRA_OUTPUT in the
 * launching intent, then finishes with RESULT_OK. An orientation listener snaps the device tilt to
 * 0, 90, 180 or 270 and uses it to set both the saved-picture rotation and the rotation of the
 * on-screen icons. A gallery button returns a picked file's Uri instead, and because onStop
 * releases the camera, onStart reopens it each time the activity becomes visible.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.CustomCameraSurfaceView;
import com.pelnenix.view.TriStateCompoundButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomCameraController extends Activity {
    private static final String TAG = CustomCameraController.class.getSimpleName();
    /**
     * These ids are static, so the values found in onCreate persist across instances in the same
     * process; -1 means no camera with that facing was found.
     */
    private static int mFrontCameraId = -1;
    private static int mBackCameraId = -1;
    /**
     * Id of the camera that is open now; the picture callback, the rotation code and the flash
     * code all read it.
     */
    private int mCameraId = -1;
    private Camera mCamera;
    private CustomCameraSurfaceView mCameraPreview;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Receives the JPEG data from takePicture. If the caller supplied an EXTRA_OUTPUT Uri, the
     * bytes are written there and the file is passed to the media scanner. A write failure, or
     * null data, ends the activity with RESULT_CANCELED.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                Bundle bundle = getIntent().getExtras();
                Uri output = null;
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(mCameraId, cameraInfo);
                if (bundle != null) {
                    output = (Uri) bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
                }
                if (output != null) {
                    //Here write into the file
                    File outputFile = new File(output.getPath());
                    FileOutputStream out = null;
                    try {
                        // The Uri's path is used directly as a filesystem path, so this write
                        // expects a file-style Uri rather than a content Uri.
                        out = new FileOutputStream(outputFile);
                        out.write(data);
                        out.flush();
                        out.close();
                        MediaScannerConnection.scanFile(CustomCameraController.this, new String[]{outputFile.getAbsolutePath()}, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                // Reached after a successful write, or when no output Uri was given; in that case
                // the result intent carries null data.
                Intent intent = new Intent();
                intent.setData(output);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    /**
     * Camera.open throws a RuntimeException when the id is invalid or the camera is busy; it is
     * logged and null is returned, and callers show a toast on null. The autofocus call has no
     * callback, so it only starts a focus pass.
     */
    private Camera getCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            setCameraPictureSizeFromSupportedSizes(camera);
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "getCamera", "error open camera. " + e.getMessage());
        }
        return camera;
    }

    /**
     * Set picture size based on display height.
     * Make sure the ratio stays the same as the default one.
     *
     * @param camera camera
     */
    private void setCameraPictureSizeFromSupportedSizes(Camera camera) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            Camera.Size defaultSize = params.getPictureSize();
            // The ratio is height over width and candidates must match it exactly with float ==.
            // For example, a default of 4000x3000 gives 0.75, so 1600x1200 qualifies but 1920x1080
            // (0.5625) does not.
            float defaultRatio = (float) defaultSize.height / (float) defaultSize.width;

            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            List<Camera.Size> sizesInDefaultRatio = new ArrayList<>();


            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenHeight = metrics.heightPixels;

            for (Camera.Size size : sizes) {
                // Only sizes whose height fits the screen height in pixels are kept. On a
                // 1920-pixel-tall portrait screen, a 1200-high size passes but a 3000-high one is
                // dropped.
                if (size.height <= screenHeight) {
                    if (defaultRatio == (float) size.height / (float) size.width) {
                        sizesInDefaultRatio.add(size);
                    }
                }
            }

            // With no matching size, the camera keeps its default picture size.
            if (sizesInDefaultRatio.size() == 0) {
                CCLogger.warn(TAG, "setCameraPictureSizeFromSupportedSizes", "this should never happen");
            } else {
                //sort to get largest height with correct aspect ratio
                Collections.sort(sizesInDefaultRatio, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        // Sorts in descending order of height, so index 0 is the tallest size that
                        // passed both filters; pixel sizes are small enough that the subtraction
                        // cannot overflow.
                        return rhs.height - lhs.height;
                    }
                });

                Camera.Size size = sizesInDefaultRatio.get(0);
                params.setPictureSize(size.width, size.height);
                camera.setParameters(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is locked to portrait, so tilting the device never recreates it; the
        // saved-image rotation comes from the orientation listener instead.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.custom_camera_layout);

        //check cameras
        CameraInfo cameraInfo = new CameraInfo();
        // Scans camera ids in order and stops once one camera of each facing has been seen; until
        // then, a later camera with the same facing overwrites the earlier id.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) mBackCameraId = i;
            else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                mFrontCameraId = i;
            if (mBackCameraId >= 0 && mFrontCameraId >= 0) break;
        }

        // The listener reports degrees from 0 to 359, or -1 when the device lies flat and the
        // orientation is unknown.
        mOrientationEventListener = new OrientationEventListener(this) {
            private final int degreeChangeBuffer = 10;
            private int currentOrientation = -1;
            private int previousOrientation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                // A reading maps to a quarter turn only within 10 degrees of it; anything in
                // between, and -1, keeps the last snapped value. So 85 becomes 90, while 45 leaves
                // the previous value, which stops the result flickering near boundaries.
                if (orientation >= 0 && (orientation <= degreeChangeBuffer || orientation >= 360 - degreeChangeBuffer)) {
                    currentOrientation = 0;
                } else if (orientation >= 90 - degreeChangeBuffer && orientation <= 90 + degreeChangeBuffer) {
                    currentOrientation = 90;
                } else if (orientation >= 180 - degreeChangeBuffer && orientation <= 180 + degreeChangeBuffer) {
                    currentOrientation = 180;
                } else if (orientation >= 270 - degreeChangeBuffer && orientation <= 270 + degreeChangeBuffer) {
                    currentOrientation = 270;
                } else {
                    //keep the previous orientation
                    currentOrientation = previousOrientation;
                }
                // The listener fires continuously, so camera parameters and icons are only updated
                // when the snapped value actually changes.
                if (previousOrientation != currentOrientation) {
                    previousOrientation = currentOrientation;
                    setRotationForCamera(currentOrientation);
                    rotateIconsOnView(currentOrientation);
                }
            }
        };

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        } else {
            CCLogger.warn(TAG, "OrientationEventListener cannot detect orientation");
        }
    }

    /**
     * Combines the sensor's mounting angle with the device rotation to get the JPEG rotation,
     * subtracting for the mirrored front camera and adding for the back one. For example, a back
     * sensor at 90 with the device at 270 gives (90+270)%360 = 0, and a front sensor at 270 with
     * the device at 90 gives (270-90+360)%360 = 180.
     */
    private void setRotationForCamera(int naturalOrientation) {
        if (mCamera != null) {
            int rotation = 0;
            //set the correct display rotation
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation - naturalOrientation + 360) % 360;
            } else {  // back-facing camera
                rotation = (info.orientation + naturalOrientation) % 360;
            }
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                params.setRotation(rotation);
                mCamera.setParameters(params);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //set gallery button
        View gallery = findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhotoFromGallery();
            }
        });

        //close camera
        View closeCamera = findViewById(R.id.exitCamera);
        closeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomCameraController.this.onBackPressed();
            }
        });

        // Prefers the back camera. If neither camera exists this is -1, Camera.open fails,
        // getCamera returns null and a toast is shown.
        mCameraId = (mBackCameraId >= 0) ? mBackCameraId : mFrontCameraId;

        // The camera is reopened on every onStart because onStop releases it.
        mCamera = getCamera(mCameraId);
        if (mCamera == null) {
            Toast.makeText(this, "cannot get device camera", Toast.LENGTH_SHORT).show();
        } else {
            // The preview view receives the camera and its id and keeps the flag that
            // isPreviewStarted reports.
            mCameraPreview = new CustomCameraSurfaceView(this, mCamera, mCameraId);
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.addView(mCameraPreview);
            View captureButton = findViewById(R.id.captureImage);
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCamera != null) {
                        // takePicture is only issued while the preview runs; clearing the flag
                        // right after makes a second tap be refused until the preview view sets
                        // the flag again.
                        if (mCameraPreview.isPreviewStarted()) {
                            mCamera.takePicture(null, null, mPictureCallback);
                            mCameraPreview.setPreviewStarted(false);
                        } else {
                            CCLogger.warn(TAG, "onStart", "Unable to take picture - preview is not started.");
                        }
                    }
                }
            });


            View switchCamera = findViewById(R.id.switchCamera);
            // The switch button is shown only when both a back and a front camera were found.
            if (mBackCameraId < 0 || mFrontCameraId < 0) {
                switchCamera.setVisibility(View.GONE);
            } else {
                switchCamera.setVisibility(View.VISIBLE);
                switchCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchCamera();
                    }
                });
            }

            // Starts with portrait rotation; later changes come from the orientation listener.
            setRotationForCamera(0); //this is portrait orientation
            setupFlashFeature();
        }
    }

    /**
     * Each call resets the flash to off, on both the button (state 0) and the camera parameters.
     * The click handler reads the button's state at click time and applies the matching mode.
     */
    private void setupFlashFeature() {
        final TriStateCompoundButton flashSetting = (TriStateCompoundButton) findViewById(R.id.flashSetting);
        if (!hasFlash()) {
            flashSetting.setVisibility(View.INVISIBLE);
        } else {
            flashSetting.setVisibility(View.VISIBLE);
            flashSetting.setCurrentState(0); // flash off
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            }
            flashSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CustomCameraController.this.mCamera != null) {
                        Parameters params = CustomCameraController.this.mCamera.getParameters();
                        int currentState = flashSetting.getCurrentState();
                        List<String> supportedFlashMode = params.getSupportedFlashModes();
                        switch (currentState) {
                            case 0: // flash off
                                params.setFlashMode(Parameters.FLASH_MODE_OFF);
                                break;
                            case 1: // flash auto
                                // The auto and on modes are applied only if the camera lists them;
                                // otherwise the camera keeps its previous flash mode.
                                if (supportedFlashMode.contains(Parameters.FLASH_MODE_AUTO)) {
                                    params.setFlashMode(Parameters.FLASH_MODE_AUTO);
                                }
                                break;
                            case 2: // flash on
                                if (supportedFlashMode.contains(Parameters.FLASH_MODE_ON)) {
                                    params.setFlashMode(Parameters.FLASH_MODE_ON);
                                }
                                break;
                        }
                        CustomCameraController.this.mCamera.setParameters(params);
                    }
                }
            });

            //change text color and image for state list
            int[][] states = new int[][]{
                    new int[]{R.attr.state_one},
                    new int[]{R.attr.state_two},
                    new int[]{R.attr.state_three},
                    new int[]{}  // base state
            };
            // Each color pairs with the state at the same index. state_two and state_three share
            // one color, and state_one shares the other color with the base state.
            int[] colors = new int[]{
                    Color.parseColor("#ffffff"),
                    Color.parseColor("#0541E0"),
                    Color.parseColor("#0541E0"),
                    Color.parseColor("#ffffff")
            };
            // ColorStateList uses the first state set that matches, so the empty base set must
            // stay last or it would hide the others.
            ColorStateList colorList = new ColorStateList(states, colors);
            flashSetting.setTextColor(colorList);

            // The icons follow the same pattern as the colors: state_one and the base state show
            // flash, the other two show flash_on. The empty set is added last, since
            // StateListDrawable also picks the first match.
            StateListDrawable drawables = new StateListDrawable();
            drawables.addState(new int[]{R.attr.state_one}, getResources().getDrawable(com.pelnenix.bearing.R.drawable.flash));
            drawables.addState(new int[]{R.attr.state_two}, getResources().getDrawable(com.pelnenix.bearing.R.drawable.flash_on));
            drawables.addState(new int[]{R.attr.state_three}, getResources().getDrawable(com.pelnenix.bearing.R.drawable.flash_on));
            drawables.addState(new int[]{}, getResources().getDrawable(com.pelnenix.bearing.R.drawable.flash));
            flashSetting.setCompoundDrawablesWithIntrinsicBounds(drawables, null, null, null);
        }
    }

    /**
     * Returns true only for the back camera, when the device reports a flash and the camera
     * supports off plus at least one of on or auto. The front camera always gets false, which
     * hides the flash button.
     */
    private boolean hasFlash() {
        boolean hasFlash = false;
        if (mCameraId == mBackCameraId && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mCamera != null) {
            List<String> supportedFlashMode = mCamera.getParameters().getSupportedFlashModes();
            if (supportedFlashMode != null && supportedFlashMode.contains(Parameters.FLASH_MODE_OFF) && (supportedFlashMode.contains(Parameters.FLASH_MODE_ON) || supportedFlashMode.contains(Parameters.FLASH_MODE_AUTO))) {
                hasFlash = true;
            }
        }
        return hasFlash;
    }

    private void switchCamera() {
        // && binds tighter than ||, so the toast appears when the current camera has no
        // counterpart of the other facing.
        if (mCameraId == mBackCameraId && mFrontCameraId < 0 || mCameraId == mFrontCameraId && mBackCameraId < 0) {
            Toast.makeText(this, "cannot switch device camera", Toast.LENGTH_SHORT).show();
        } else {
            // Releasing the camera first also clears the preview container. The other camera is
            // then opened, and the preview, rotation and flash setup are rebuilt for it.
            if (mCameraId == mBackCameraId && mFrontCameraId >= 0) {
                //switching to front camera
                releaseCamera();
                mCamera = getCamera(mFrontCameraId);
                mCameraId = mFrontCameraId;
            } else if (mCameraId == mFrontCameraId && mBackCameraId >= 0) {
                //switching to back camera
                releaseCamera();
                mCamera = getCamera(mBackCameraId);
                mCameraId = mBackCameraId;
            }
            if (mCamera == null) {
                Toast.makeText(this, "cannot get device camera", Toast.LENGTH_SHORT).show();
            } else {
                mCameraPreview = new CustomCameraSurfaceView(this, mCamera, mCameraId);
                FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
                preview.removeAllViews();
                preview.addView(mCameraPreview);
                setRotationForCamera(0);
                setupFlashFeature();
            }
        }
    }

    /**
     * Lets the user choose a picture from the gallery.
     */
    private void choosePhotoFromGallery() {
        Intent galleryIntent;
        // Uses ACTION_OPEN_DOCUMENT on KitKat and later and ACTION_GET_CONTENT before that.
        // EXTRA_LOCAL_ONLY asks for content already on the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Request code 1234 is matched in onActivityResult.
        startActivityForResult(Intent.createChooser(galleryIntent, getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title)), 1234);
    }

    private void rotateIconsOnView(int currentOrientation) {
        int defaultRotationInDegree = getDefaultRotationInDegree();
        // Rotates the icons against the device tilt. With display rotation 0, a device at 90 gives
        // 360-90 = 270, and at 0 it gives 360, which draws the same as 0.
        int rotation = 360 - (currentOrientation + defaultRotationInDegree) % 360;

        View gallery = findViewById(R.id.gallery);
        View captureButton = findViewById(R.id.captureImage);
        View flashState = findViewById(R.id.flashSetting);
        View switchCameraView = findViewById(R.id.switchCamera);

        gallery.setRotation(rotation);
        captureButton.setRotation(rotation);
        flashState.setRotation(rotation);
        switchCameraView.setRotation(rotation);
    }

    private int getDefaultRotationInDegree() {
        // Maps the display's Surface rotation constant to degrees; ROTATION_0, and any other
        // value, gives 0.
        int defaultRotation = getWindowManager().getDefaultDisplay().getRotation();
        int defaultRotationInDegree = 0;
        switch (defaultRotation) {
            case Surface.ROTATION_90:
                defaultRotationInDegree = 90;
                break;
            case Surface.ROTATION_180:
                defaultRotationInDegree = 180;
                break;
            case Surface.ROTATION_270:
                defaultRotationInDegree = 270;
                break;
        }
        return defaultRotationInDegree;
    }

    @Override
    public void onBackPressed() {
        // Leaving by the back key or the close button reports RESULT_CANCELED to the caller.
        super.onBackPressed();
        this.setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees the camera while the activity is not visible; onStart opens it again.
        releaseCamera(); //release camera
    }

    /**
     * Removes the preview as a surface callback before releasing the camera, so later surface
     * events do not reach it with a released camera. When mCamera is already null, only the
     * preview container is cleared.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCameraPreview.getHolder().removeCallback(mCameraPreview);
            mCamera.release();
            mCamera = null;
        }
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        if (preview != null) {
            preview.removeAllViews();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // finish also releases the camera, so releaseCamera can run again in onStop; by then
        // mCamera is null and that call only clears the preview.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the enable call in onCreate.
        if (mOrientationEventListener != null) mOrientationEventListener.disable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Converts the picked content Uri to a file path with ImageFilePath and returns it as a
        // file Uri. If no path is found, a toast is shown and the camera stays open. Other results
        // go to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234 && data != null && data.getData() != null) {
            String imagePath = ImageFilePath.getPath(this, data.getData());
            Intent result = new Intent();
            if (!StringUtility.isNullOrEmpty(imagePath)) {
                Uri imageUri = Uri.fromFile(new File(imagePath));
                result.setData(imageUri);
                setResult(RESULT_OK, result);
                finish();
            } else {
                Toast.makeText(this, com.pelnenix.bearing.R.string.error_retrieve_image, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
