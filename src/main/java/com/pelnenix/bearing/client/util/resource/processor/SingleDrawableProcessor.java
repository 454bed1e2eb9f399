/*
 * Turns the first non-null bitmap or nine-patch of an array into a drawable, or builds the
 * placeholder drawable that remembers which WorkerTask is loading the real image. Entries after
 * the first non-null one are ignored. bitmapToDrawable is protected, so a subclass can change how
 * one bitmap becomes a drawable while keeping the array scanning.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;

/**
 * The default processor: the first bitmap becomes a BitmapDrawable, or a NinePatchDrawable when it
 * carries a nine-patch chunk, tinted with the loadable's theme colour.
 */
public class SingleDrawableProcessor implements IDrawableProcessor {

    protected Drawable bitmapToDrawable(ILoadable loadable, Bitmap bitmap, Resources resources) {
        if (bitmap == null) {
            return null;
        }
        Drawable drawable;
        // A bitmap keeps its chunk only when decoded from a nine-patch source; isNinePatchChunk
        // also rejects a chunk that is present but invalid, which falls back to a plain
        // BitmapDrawable.
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            // Empty padding rect and no source name; stretching follows the chunk.
            drawable = new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
        } else {
            drawable = new BitmapDrawable(resources, bitmap);
        }
        // Tinting applies to both drawable kinds.
        DrawableTintingUtil.tintDrawable(loadable, drawable);
        return drawable;
    }

    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources resources) {
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    // Returns on the first non-null bitmap: for {null, a, b} the drawable comes
                    // from a and b is unused. A null, empty or all-null array gives null.
                    return bitmapToDrawable(loadable, bitmap, resources);
                }
            }
        }
        return null;
    }

    @Override
    public Drawable process(NinePatch[] patches, Resources resources) {
        if (patches != null) {
            for (NinePatch patch : patches) {
                if (patch != null) {
                    // Unlike the bitmap path, no tint is applied here.
                    return new NinePatchDrawable(resources, patch);
                }
            }
        }
        return null;
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources resources, WorkerTask<?> task) {
        // Stays null when no bitmap is given; the drawable then shows nothing but still carries
        // the task.
        Bitmap placeholder = null;
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    placeholder = bitmap;
                    break;
                }
            }
        }
        return new AsyncBitmapDrawable(resources, placeholder, task);
    }

    /**
     * The placeholder bitmap (or nothing) plus a weak link to the task that loads the real image.
     */
    static class AsyncBitmapDrawable extends BitmapDrawable implements IAsyncDrawable {
        private final WeakReference<WorkerTask<?>> taskReference;

        AsyncBitmapDrawable(Resources resources, Bitmap bitmap, WorkerTask<?> task) {
            super(resources, bitmap);
            // Weakly held, so a drawable left on a view does not keep the task alive;
            // getWorkerTask may then return null.
            taskReference = new WeakReference<WorkerTask<?>>(task);
        }

        @Override
        public WorkerTask<?> getWorkerTask() {
            return taskReference.get();
        }
    }
}
