/*
 * Loads a question's header image in the background and, when one is returned, inflates the header
 * media stub into an image view and shows the bitmap there. With no bitmap the stub stays
 * uninflated.
 */
package com.zenlavo.pollingsdk.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.Question;

public class LoadHeaderImageTask extends AsyncTask<Void, Bitmap, Bitmap> {
    private View mView;
    private Question mQuestion;

    public LoadHeaderImageTask(Question question, View view) {
        this.mView = view;
        this.mQuestion = question;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bmp = SurveyController.INSTANCE.getHeaderImage(mQuestion);
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            ViewStub mediaFrame = (ViewStub) mView
                    .findViewById(R.id.question_header_media_stub);
            // The layout has to be set before inflate. The inflated view replaces the stub and is
            // cast to ImageView, so that layout's root must be an ImageView.
            mediaFrame.setLayoutResource(R.layout.survey_header_image);
            ImageView imageView = (ImageView) mediaFrame.inflate();
            imageView.setImageBitmap(result);
        }
    }
}
