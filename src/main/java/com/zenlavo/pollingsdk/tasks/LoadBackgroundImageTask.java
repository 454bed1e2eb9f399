/*
 * Fetches a survey background bitmap sized to the given width and height off the UI thread, then
 * applies it to the ImageView according to the survey style's image mode. FIT and FILL set the
 * bitmap as the view's image with a matching scale type. TILE instead repeats it in both
 * directions as the view's background. Nothing changes when the bitmap or the style is null.
 */
package com.zenlavo.pollingsdk.tasks;

import android.graphics.Bitmap;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.SurveyStyle;
import com.zenlavo.pollingsdk.model.SurveyStyle.backgroundImageStyleEnum;

public class LoadBackgroundImageTask extends AsyncTask<Void, Bitmap, Bitmap> {
    private ImageView mImageView;

    private int mHeight;
    private int mWidth;

    public LoadBackgroundImageTask(ImageView imageView, int width, int height) {
        this.mHeight = height;
        this.mWidth = width;
        this.mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Width comes first and height second, matching the order the constructor stored them.
        Bitmap bmp = SurveyController.INSTANCE.getBackgroundImage(mWidth, mHeight);
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            BitmapDrawable bd = new BitmapDrawable(mImageView.getResources(), result);
            SurveyStyle ss = SurveyController.INSTANCE.getSurveyStyle();
            if (ss != null) {
                backgroundImageStyleEnum bg = ss.getBackgroundImageStyleEnum();
                switch (bg) {
                // FIT_CENTER keeps the whole image visible inside the view, while CENTER_CROP
                // below scales it to cover the view and crops the overflow.
                case FIT:
                    mImageView.setScaleType(ScaleType.FIT_CENTER);
                    mImageView.setImageDrawable(bd);
                    break;
                case FILL:
                    mImageView.setScaleType(ScaleType.CENTER_CROP);
                    mImageView.setImageDrawable(bd);
                    break;
                case TILE:
                    // The drawable is set as the background rather than the image, so it spans the
                    // view bounds and the repeat tile mode fills them with copies of the bitmap.
                    bd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
                    mImageView.setBackgroundDrawable(bd);
                    break;
                }
                // This runs after whichever case applied, so the view is asked to redraw with the
                // new image or background.
                mImageView.invalidate();
            }
        }
    }
}
