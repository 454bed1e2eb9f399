/*
 * Routes a drawable that finished loading to a view in the way that view's kind takes images.
 */
package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.view.IThemeable;

/**
 * Puts a drawable that finished loading on its view, replacing the placeholder.
 */
public final class ThemeableHelper {

    private ThemeableHelper() {
    }

    public static void setPendingDrawable(View view, Drawable drawable) {
        // IThemeable is checked first, so a themed ImageView gets setThemedImage. Other views take
        // the drawable as their background, and a null view is ignored.
        if (view instanceof IThemeable) {
            ((IThemeable) view).setThemedImage(drawable);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view != null) {
            view.setBackgroundDrawable(drawable);
        }
    }
}
