package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

/**
 * Builds a screen's image handlers: each gets a local provider on the screen's shared bitmap
 * caches (when the context is a SharedBitmapsCacheInterface) and a remote provider that downloads
 * missing files, with the default drawable set here as placeholder. Each kind of handler is made
 * once per factory.
 */
public class BitmapHandlerFactory {

    private final Context context;
    private int defaultResId;
    private BitmapHandler bitmapHandler;
    private ListBitmapHandler listBitmapHandler;

    public BitmapHandlerFactory(Context context) {
        this.context = context;
    }

    public BitmapHandlerFactory setDefaultLoadable(int resId) {
        this.defaultResId = resId;
        return this;
    }

    public BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = addProviders(new BitmapHandler(new ResLoadable(defaultResId)));
        }
        return bitmapHandler;
    }

    public ListBitmapHandler getListBitmapHandler() {
        if (listBitmapHandler == null) {
            listBitmapHandler = addProviders(new ListBitmapHandler(new ResLoadable(defaultResId)));
        }
        return listBitmapHandler;
    }

    private <H extends BitmapHandler> H addProviders(H handler) {
        BitmapsCacheRetainFragment caches = context instanceof SharedBitmapsCacheInterface
                ? ((SharedBitmapsCacheInterface) context).getSharedBitmapsCache() : null;
        handler.addProvider(new LocalLoadableProvider(context, caches));
        handler.addProvider(new RemoteLoadableProvider(context));
        return handler;
    }
}
