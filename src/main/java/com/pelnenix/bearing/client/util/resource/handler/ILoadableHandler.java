package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Gives the screens their drawables for loadables. A null processor means the handler's default.
 */
public interface ILoadableHandler {
    /** True when the loadable's file must first be downloaded from its URL. */
    boolean needsFetching(ILoadable loadable);

    /** A drawable for the view now: the image, or a placeholder that the view gets replaced later. */
    Drawable load(ILoadable loadable, View requestor, IDrawableProcessor processor);

    /** A drawable decoded on the calling thread, or null when it cannot be had now. */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);
}
