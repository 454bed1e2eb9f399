/*
 * Loads a choice's image in the background and shows it in an ImageView. The view is tagged with
 * the choice first, so a view reused for another choice before the load finishes is left as it is.
 */
package com.zenlavo.pollingsdk.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.biz.SurveyContext;
import com.zenlavo.pollingsdk.model.Choice;

public class LoadChoiceImageTask extends AsyncTask<Void, Bitmap, Bitmap> {
    private ImageView mImageView;

    private Choice mChoice;

    public LoadChoiceImageTask(Choice choice, ImageView imageView) {

        this.mChoice = choice;
        this.mImageView = imageView;
    }
    
    @Override
    protected void onPreExecute()
    {
        // This runs on the UI thread before the background work starts. The tag under R.id.icon is
        // the marker that onPostExecute compares by identity.
        mImageView.setTag(R.id.icon, mChoice);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap bmp = SurveyContext.INSTANCE.getChoiceImage(mChoice);
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // make sure ImageView was not rebound to another choice
        if (mImageView.getTag(R.id.icon) == mChoice && result != null) {
            mImageView.setImageBitmap(result);
        }
    }
}
