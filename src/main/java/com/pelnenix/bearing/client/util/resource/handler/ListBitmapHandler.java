/*
 * Loads list drawables through BitmapHandler with a pause switch and placeholder fallbacks: while
 * paused, both load overloads return the default loadable's drawable, and otherwise a null result
 * from the base load is replaced by it. Every provider added is wired to call back into this
 * handler. getDefaultBitmap picks a placeholder bitmap from a PendingLoadable's fallback, either
 * by decoding its resource id or by loading it through this handler, and otherwise decodes the
 * default resource once and caches it until close.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListBitmapHandler extends BitmapHandler implements IProviderCallback {

    private static final String TAG = ListBitmapHandler.class.getSimpleName();

    /**
     * Decoded default resource, filled lazily by getDefaultBitmap and reused on later calls; close
     * drops it.
     */
    Bitmap _defaultBitmap;

    /**
     * AtomicBoolean, so a pause set on one thread is seen by loads running on another.
     */
    AtomicBoolean _paused = new AtomicBoolean();

    public ListBitmapHandler(ResLoadable defaultLoadable) {
        super(defaultLoadable);
    }

    public void setPaused(boolean flag) {
        _paused.set(flag);
    }

    public boolean isPaused() {
        return _paused.get();
    }

    @Override
    public void addProvider(ILoadableProvider provider) {
        super.addProvider(provider);
        // The provider reports back to this handler through its IProviderCallback role.
        provider.setCallback(this);
    }

    @Override
    public Drawable load(ILoadable icon, View requestor, IDrawableProcessor processor) {
        // A null processor means the default one; the swap happens before the paused check so both
        // branches use it.
        if (processor == null)
            processor = getDefaultProcessor();

        Drawable drawable;
        if (_paused.get()) {
            drawable = super.load(getDefault(), processor);
        } else {
            drawable = super.load(icon, requestor, processor);
            // A null result from the base load falls back to the default loadable, so callers get
            // a placeholder unless that load also yields null.
            if (drawable == null)
                drawable = super.load(getDefault(), processor);
        }
        return drawable;
    }

    @Override
    public Drawable load(ILoadable icon, IDrawableProcessor processor) {
        if (processor == null)
            processor = getDefaultProcessor();

        Drawable drawable;
        if (_paused.get()) {
            drawable = super.load(getDefault(), processor);
        } else {
            drawable = super.load(icon, processor);
            if (drawable == null)
                drawable = super.load(getDefault(), processor);
        }
        return drawable;
    }

    @Override
    public void close() throws IOException {
        super.close();
        _defaultBitmap = null;
    }

    @Override
    public Bitmap getDefaultBitmap(Context context, ILoadable selectedIcon) {
        // Zero stands for no resource id; it stays zero when neither a fallback nor a default
        // supplies one.
        int defaultBitmapId = 0;
        if (selectedIcon instanceof PendingLoadable) {
            ILoadable fallbackLoadable = ((PendingLoadable) selectedIcon).getFallback();
            if (fallbackLoadable instanceof ResLoadable) {
                defaultBitmapId = ((PendingLoadable) selectedIcon).getFallback().getId();
                // Only positive ids are decoded; this bitmap is returned directly and never
                // cached, and on out of memory the error is logged, a GC is requested and null is
                // returned.
                if (defaultBitmapId > 0) {
                    try {
                        return BitmapFactory.decodeResource(context.getResources(), defaultBitmapId);
                    } catch (OutOfMemoryError e) {
                        CCLogger.error(TAG, "getDefaultBitmap decode ResLoadable fallbackId = " + defaultBitmapId,
                                " Skipping decode resource - out of memory.", e);
                        System.gc();
                    }
                    return null;
                }
            } else {
                // A non-resource fallback must exist before it is loaded; otherwise no placeholder
                // is returned and the default is not tried.
                if (fallbackLoadable == null || !fallbackLoadable.exists()) {
                    return null;
                }
                // Goes through this class's two-argument load with the default processor, so while
                // paused it yields the default loadable's drawable; only a BitmapDrawable result
                // can give a bitmap.
                if (!(load(fallbackLoadable, (IDrawableProcessor) null) instanceof BitmapDrawable)) {
                    return null;
                }
                BitmapDrawable drawable = (BitmapDrawable) load(fallbackLoadable, (IDrawableProcessor) null);
                if (drawable != null) {
                    return drawable.getBitmap();
                }
            }
        }

        //if you didn't return by now - you need the default loadable
        if (getDefault() != null) {
            defaultBitmapId = getDefault().getId();
        }

        // Decoded only while nothing is cached, so the first successful decode is returned on
        // every later call regardless of the id computed then.
        if (_defaultBitmap == null) {
            try {
                _defaultBitmap = BitmapFactory.decodeResource(context.getResources(), defaultBitmapId);
            } catch (OutOfMemoryError e) {
                CCLogger.error(TAG, "getDefaultBitmap decode defaultBitmap fallbackId = " + defaultBitmapId,
                        "Skipping decode resource - out of memory.", e);
                System.gc();
                _defaultBitmap = null;
            }
        }
        return _defaultBitmap;
    }
}
