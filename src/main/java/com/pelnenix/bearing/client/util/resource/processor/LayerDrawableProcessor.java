package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * LayerDrawableProcessor combines several bitmaps into a LayerDrawable with background,
 * secondary progress and progress layers, or returns a single drawable for a single bitmap.
 */
public class LayerDrawableProcessor extends SingleDrawableProcessor {

    private static final String TAG = LayerDrawableProcessor.class.getSimpleName();

    /**
     * No bitmaps give null, and one gives a plain drawable. More give a LayerDrawable with
     * background, secondaryProgress and progress ids, the layers a rating bar reads.
     */
    @Override
    public Drawable process(ILoadable loadable,  Bitmap[] bitmaps, final Resources resources) {
        // process bitmaps
        Drawable drawable = null;
        // An empty array yields null.
        if (bitmaps.length == 0) {
            CCLogger.warn(TAG, "process", "no bitmaps in " + ArrayUtils.toString(bitmaps));
            drawable = null;
        } else {

            List<Drawable> ds = new ArrayList<Drawable>();
            for (Bitmap bitmap : bitmaps) {
                Drawable tmp = bitmapToDrawable(loadable, bitmap, resources);
                // Bitmaps that convert to null are dropped, so the layer count can be below the
                // array length.
                if (tmp != null) {
                    ds.add(bitmapToDrawable(loadable, bitmap, resources));
                } else {
                    CCLogger.warn(TAG, "process", "null bitmap");
                }
            }

            if (ds.size() == 1) { // single bitmap, return as single drawable
                CCLogger.warn(TAG, "process", "returning single drawable");
                drawable = ds.get(0);
            } else if (!ds.isEmpty()) {
                // with two layers, reuse the first one as the secondary progress layer
                if (ds.size() == 2) {
                    // Two layers become three: [a, b] turns into [a, a, b]. The first bitmap then
                    // serves as both background and secondary progress, and the second as
                    // progress.
                    ds.add(1, ds.iterator().next());
                }
                LayerDrawable ratingBarProgressDrawable = new LayerDrawable(ds.toArray(new Drawable[ds.size()]));
                ratingBarProgressDrawable.setId(0, android.R.id.background);
                // With more than three layers, those from index 3 on get no id.
                if (ds.size() > 1) ratingBarProgressDrawable.setId(1, android.R.id.secondaryProgress);
                if (ds.size() > 2) ratingBarProgressDrawable.setId(2, android.R.id.progress);
                drawable = ratingBarProgressDrawable; //return as layer drawable
            }
        }
        return drawable;
    }

}
