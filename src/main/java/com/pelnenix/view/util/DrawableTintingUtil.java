package com.pelnenix.view.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Tints drawables with the theme colour their loadable carries.
 */
public final class DrawableTintingUtil {

    /** "No tint": a loadable keeps this until the theme gives it a colour. */
    public static final int INVALID_COLOR = 0;

    private DrawableTintingUtil() {
    }

    /** Tints the drawable when the loadable is tintable and has a theme colour; null is ignored. */
    public static void tintDrawable(ILoadable loadable, Drawable drawable) {
        if (loadable == null || drawable == null || !loadable.isTintable()) {
            return;
        }
        int color = loadable.getThemedTintColor();
        if (color != INVALID_COLOR) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
