/*
 * Turns loadables into drawables by handing each one to the first added provider that can serve
 * it, passing the view along only when that provider can fill the view later. A PendingLoadable is
 * first resolved to its primary or its fallback, depending on whether the primary must be
 * downloaded, is on disk or is bundled. The handler also builds the placeholder bitmap from a
 * resource id. Closing it finishes and drops every provider.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives drawables for loadables through its providers, asked in the order they were added (the
 * local provider first, then the remote one that downloads missing files). A PendingLoadable shows
 * its fallback while its primary image is not there; anything no provider can serve gives null.
 */
public class BitmapHandler implements ILoadableHandler, Closeable {

    private static final String TAG = BitmapHandler.class.getSimpleName();

    private final ResLoadable defaultLoadable;
    private final IDrawableProcessor defaultProcessor = new SingleDrawableProcessor();
    private final List<ILoadableProvider> providers = new ArrayList<ILoadableProvider>();

    public BitmapHandler(ResLoadable defaultLoadable) {
        this.defaultLoadable = defaultLoadable;
    }

    /**
     * The order of adding is the order provide asks in, so the first added provider that accepts a
     * loadable is the one that serves it.
     */
    public void addProvider(ILoadableProvider provider) {
        provider.setHandler(this);
        providers.add(provider);
    }

    public ResLoadable getDefault() {
        return defaultLoadable;
    }

    public IDrawableProcessor getDefaultProcessor() {
        return defaultProcessor;
    }

    /**
     * The bitmap shown while loading: a PendingLoadable's resource fallback, else the default.
     */
    public Bitmap getDefaultBitmap(Context context, ILoadable loadable) {
        // A resource fallback of a PendingLoadable wins over the default. The id stays 0 when
        // neither exists, and any id of 0 or below returns null without decoding.
        int id = 0;
        if (loadable instanceof PendingLoadable && ((PendingLoadable) loadable).getFallback() instanceof ResLoadable) {
            id = ((PendingLoadable) loadable).getFallback().getId();
        } else if (defaultLoadable != null) {
            id = defaultLoadable.getId();
        }
        if (id <= 0 || context == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeResource(context.getResources(), id);
        } catch (OutOfMemoryError e) {
            CCLogger.error(TAG, "getDefaultBitmap", "Skipping decode resource - out of memory.", e);
            return null;
        }
    }

    /** Not bundled, not on disk yet, and has a URL to download it from. */
    @Override
    public boolean needsFetching(ILoadable loadable) {
        if (loadable == null) {
            return false;
        }
        // A PendingLoadable needs fetching only through its primary. An ArrayLoadable needs it
        // when any part does: one missing remote layer among bundled ones makes the whole array
        // true, while null parts give false.
        if (loadable instanceof PendingLoadable) {
            return needsFetching(((PendingLoadable) loadable).getPrimary());
        }
        if (loadable instanceof ArrayLoadable) {
            for (ILoadable part : ((ArrayLoadable) loadable).getLoadables()) {
                if (needsFetching(part)) return true;
            }
            return false;
        }
        // A plain loadable needs fetching only when it is neither bundled nor on disk and has a
        // non-empty URL; with no URL there is nothing to download.
        return !loadable.isBundled() && !loadable.exists() && !TextUtils.isEmpty(loadable.getAssetUrl());
    }

    @Override
    public Drawable load(ILoadable loadable, View requestor, IDrawableProcessor processor) {
        // A null processor means the handler's own SingleDrawableProcessor.
        return loadFrom(loadable, requestor, processor != null ? processor : defaultProcessor);
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        return loadFrom(loadable, null, processor != null ? processor : defaultProcessor);
    }

    private Drawable loadFrom(ILoadable loadable, View view, IDrawableProcessor processor) {
        if (loadable == null) {
            return null;
        }
        ILoadable target = loadable;
        if (loadable instanceof PendingLoadable) {
            PendingLoadable pending = (PendingLoadable) loadable;
            // With a view, the pending loadable itself is offered first so a provider can return a
            // placeholder for later; if that gives null, the fallback is provided. Without a view,
            // the primary is still offered to a provider and the result dropped, then the fallback
            // is used.
            if (needsFetching(pending.getPrimary())) {
                // Downloaded into the view later; without a view the fallback shows meanwhile.
                if (view != null) {
                    Drawable placeholder = provide(loadable, view, processor);
                    if (placeholder != null) return placeholder;
                } else {
                    provide(pending.getPrimary(), null, processor);
                }
                target = pending.getFallback();
            } else if (pending.getPrimary().exists() || pending.getPrimary().isBundled()) {
                target = pending.getPrimary();
            } else {
                target = pending.getFallback();
            }
        }
        // A null fallback ends here as null.
        return provide(target, view, processor);
    }

    private Drawable provide(ILoadable loadable, View view, IDrawableProcessor processor) {
        if (loadable == null) {
            return null;
        }
        for (ILoadableProvider provider : providers) {
            // Only the first provider that accepts the loadable is used, even when its load
            // returns null; later providers are not tried.
            if (provider.canProvideBitmap(loadable, processor)) {
                return view != null && provider.canLoadViewLater(view)
                        ? provider.load(loadable, view, processor)
                        : provider.load(loadable, processor);
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // Once cleared, the handler has no providers, and every load returns null until providers
        // are added again.
        for (ILoadableProvider provider : providers) {
            provider.onFinish();
        }
        providers.clear();
    }
}
