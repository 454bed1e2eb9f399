package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One source of drawables for a handler (local files and resources, or remote download).
 */
public interface ILoadableProvider {
    boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor);

    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    /** True when the provider can fill this view in later (after a background load). */
    boolean canLoadViewLater(View view);

    /** The handler is closed: drop caches and work. */
    void onFinish();

    void setCallback(IProviderCallback callback);

    void setHandler(ILoadableHandler handler);
}
