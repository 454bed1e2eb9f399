/*
 * Declares lookups of themed drawables by resource id or from several loadables passed through a
 * processor, plus resolving an id to its loadable.
 */
package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

public interface IThemedResources {
    public Drawable getDrawable(int drawableAssetId, View related);
    public Drawable getDrawable(ILoadable[] loadables, View related, IDrawableProcessor drawableProcessor);
    public ILoadable getLoadable(int drawableAssetId);
}
