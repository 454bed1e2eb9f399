/*
 * Shows the photo picked for a click challenge with the challenge name and points, and passes the
 * image path to the host activity when the submit view is tapped. onCreateView fills the texts
 * from the arguments, wires the submit view and starts a background task that decodes the image at
 * the device width. When the task finishes, it puts the bitmap into the image view. The task holds
 * the view only through a weak reference, so a view discarded before decoding ends is left alone.
 */
package com.pelnenix.bearing.client.eventguide.click;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;

/**
 * Class handling the Fragment part of the submission of a Click Challenge
 * Expected arguments params:
 * - challenge_name: String : Name of the challenge
 * - challenge_points: String : Points to win
 * - selected_image_path: String : Absolute path in the device to the image selected
 */
public class ClickPhotoSubmissionFragment extends Fragment
{

    /**
     * Set in onAttach only when the host implements the interface; with null, submit taps do
     * nothing.
     */
    private OnPhotoSubmissionCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.click_challenge_submission, container, false);

        TextView challengeNameView = (TextView) view.findViewById(R.id.challenge_name);
        TextView challengePointsView = (TextView) view.findViewById(R.id.challenge_points);
        if (this.getArguments() != null)
        {
            challengeNameView.setText(this.getArguments().getString("challenge_name"));
            // The points string gets a leading plus, e.g. "25" shows as "+25", and a missing value
            // shows "+0".
            String points = String.format("+%s", this.getArguments().getString("challenge_points", "0"));
            challengePointsView.setText(points);
        }

        View submitPhotoView = view.findViewById(R.id.submit);
        submitPhotoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ClickPhotoSubmissionFragment.this.submitPhoto();
            }
        });

        final ImageView selectedImage = (ImageView) view.findViewById(R.id.imageView);
        String imageFilePath = this.getArguments().getString("selected_image_path");
        // With a null or empty path no decode starts, and the image view keeps whatever the layout
        // gives it.
        if (!StringUtility.isNullOrEmpty(imageFilePath))
        {
            BitmapWorkerTask task = new BitmapWorkerTask(selectedImage);
            task.execute(imageFilePath);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (activity instanceof OnPhotoSubmissionCallback)
        {
            mCallback = (OnPhotoSubmissionCallback) activity;
        }
    }

    private void submitPhoto()
    {
        if (mCallback != null)
        {
            // The path is read from the arguments again at tap time; it is the same value the
            // preview used.
            mCallback.onClickSubmitPhoto(this.getArguments().getString("selected_image_path"));
        }
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * A weak reference keeps a pending decode from holding the image view, and through it the
         * screen, in memory.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... imagePath)
        {
            // Runs off the main thread; only the first path passed to execute is used.
            return BitmapTransformer.getBitmapWithFixedDeviceWidth(imagePath[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A null bitmap from the transformer leaves the view untouched, as does a view that
            // has already been collected.
            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }
            }
        }
    }

    public interface OnPhotoSubmissionCallback
    {
        public void onClickSubmitPhoto(String path);
    }
}
