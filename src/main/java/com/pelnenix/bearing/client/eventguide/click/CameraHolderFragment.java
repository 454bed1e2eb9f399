/*
 * Launches an image capture or image pick activity once when the fragment starts, then reports the
 * chosen image's path, or a cancellation, to the host activity. onStart opens the in-app camera
 * screen when the device reports any camera, and otherwise opens a chooser for any image content.
 * Both launches share one request code, so onActivityResult handles them the same way. The
 * hasOpenedIntent flag is saved and restored with instance state so a recreated fragment does not
 * launch a second picker, and onActivityResult clears it.
 */
package com.pelnenix.bearing.client.eventguide.click;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.CustomCameraController;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.util.CameraHandler;

public class CameraHolderFragment extends Fragment
{
    /**
     * Request code used by both launches; only results carrying it reach the callback.
     */
    private static final int DATA_AVAILABLE_REQUEST = 100;

    private OnPhotoChosenCallback mCallback;

    /**
     * True from launch until any result arrives; restored in onCreate so a restarted fragment
     * waiting on a picker does not open another.
     */
    private boolean hasOpenedIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            hasOpenedIntent = savedInstanceState.getBoolean("hasOpenedIntent", false);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Stays null when the host does not implement the interface, and then cancellations go
        // unreported.
        if (activity instanceof OnPhotoChosenCallback)
        {
            mCallback = (OnPhotoChosenCallback) activity;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!hasOpenedIntent)
        {
            hasOpenedIntent = true;

            // Zero cameras means capture is impossible, so the gallery chooser is used instead.
            if (Camera.getNumberOfCameras() != 0)
            {
                openCustomCameraIntent();
            } else
            {
                openGalleryIntent();
            }
        }
    }

    private void openCustomCameraIntent()
    {
        Intent intent = new Intent(getActivity(), CustomCameraController.class);

        // create a file to save the image
        Uri outputImageUri = CameraHandler.getOutputMediaFileUri(1);
        // The camera screen gets its target location under the standard EXTRA_OUTPUT key, but the
        // result is still read from data.getData().
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);

        startActivityForResult(intent, DATA_AVAILABLE_REQUEST);
    }

    private void openGalleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.export_select_account_dialog_title)), DATA_AVAILABLE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == DATA_AVAILABLE_REQUEST)
        {
            // Success needs RESULT_OK and a returned URI; back presses and empty results take the
            // cancel branch.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            {
                String selectedImagePath = ImageFilePath.getPath(ApplicationDelegate.getContext(), data.getData());
                mCallback.onPhotoChose(selectedImagePath);
            } else
            {
                if (mCallback != null)
                {
                    mCallback.onCancelPhotoChosen();
                }
            }
        }

        // Cleared for every request code so the next onStart can launch again.
        hasOpenedIntent = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasOpenedIntent", hasOpenedIntent);
    }

    public interface OnPhotoChosenCallback
    {
        public void onPhotoChose(String path);

        public void onCancelPhotoChosen();
    }
}
