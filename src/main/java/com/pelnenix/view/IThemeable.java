package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view whose colours and image come from the current theme. StyleManager asks it to re-read its
 * themed values after a theme change; the image loaders read and replace its image.
 */
public interface IThemeable {
    /** The image the view shows now (while loading, the async placeholder). */
    Drawable getThemedImage();

    /** Shows a drawable that finished loading in the background. */
    void setThemedImage(Drawable drawable);

    /** Re-reads themed colours and images from the view's Resources. */
    void refreshThemeValues();
}
