/*
 * Describes a loadable image: its URL, local path or id, flags for icon, animation, bundling and
 * tinting, a tint color, and load start, finish and fail hooks.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * This class represents an image that (may) be loaded.
 */
public interface ILoadable {
    void invalidate();

    String getAssetUrl();

    String getAssetPath();

    boolean isIcon();

    boolean isAnimated();

    boolean exists();

    int getId();

    boolean isBundled();

    boolean isTintable();

    int getThemedTintColor();

    void setThemedTintColor(int color);

    void didStartLoad(boolean success);

    void didFinishLoad(boolean success);

    void didFailLoad(boolean success);

}
