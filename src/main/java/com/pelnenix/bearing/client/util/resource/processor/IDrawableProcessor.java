package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Turns decoded bitmaps into the drawable a view shows.
 */
public interface IDrawableProcessor {
    Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources resources);

    Drawable process(NinePatch[] patches, Resources resources);

    /** A placeholder showing the given bitmaps that carries the task loading the real image. */
    Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources resources, WorkerTask<?> task);
}
