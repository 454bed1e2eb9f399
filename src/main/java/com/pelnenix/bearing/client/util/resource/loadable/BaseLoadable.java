/*
 * Supplies shared ILoadable behaviour on top of the subclass's getAssetPath and getAssetUrl:
 * deleting the cached asset file, splitting the path into directory and file name, a debug string,
 * GIF detection by URL suffix, and storage for a tint color and a fallback flag.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.File;

/**
 * Base implementation of ILoadable with template for proper url/path conversions.
 */
public abstract class BaseLoadable implements ILoadable {

    private static final String TAG = BaseLoadable.class.getSimpleName();
    /**
     * Holds DrawableTintingUtil.INVALID_COLOR until a tint is set.
     */
    private int themedTintColor = DrawableTintingUtil.INVALID_COLOR;
    private boolean isFallback;

    @Override
    public void invalidate() {
        // A null or empty path is skipped, and a failed delete is only logged as a warning.
        String path = getAssetPath();
        if (!TextUtils.isEmpty(path)) {
            File asset = new File(getAssetPath());
            if (asset.exists()) {
                CCLogger.verbose(TAG, "invalidate: ", "deleted icon at " + this.getAssetPath());
                if (!asset.delete()) {
                    CCLogger.warn(TAG, "invalidate", String.format("Failed to delete asset at path %s", getAssetPath()));
                }
            }
        }
    }

    @Override()
    public String toString() {
        StringBuilder label = new StringBuilder();
        label.append("{");
        label.append("path=").append(this.getAssetPath());
        label.append(" url=").append(this.getAssetUrl());
        label.append("}");

        return this.getClass() + " " + label.toString();

    }

    private static final String PATH_DELIMITER = "/";

    /**
     * Keeps everything up to and including the last slash: "/data/icons/a.png" gives
     * "/data/icons/", "a.png" gives an empty string, and a null path gives null.
     */
    public String getAssetBasePath() {
        String basePath;
        String assetPath = this.getAssetPath();
        if (assetPath == null) {
            basePath = null;
        } else {
            int loc = assetPath.lastIndexOf(PATH_DELIMITER);
            if (loc >= 0) {
                basePath = assetPath.substring(0, loc + 1);
            } else {
                basePath = "";
            }
        }
        return basePath;
    }

    /**
     * Takes what follows the base path: "/data/icons/a.png" gives "a.png"; a path ending in a
     * slash, or a blank one, gives an empty string; null stays null.
     */
    public String getAssetName() {
        String path = this.getAssetPath();

        String assetName;

        if (path == null)                   assetName = null;
        else if ("".equals(path.trim()))    assetName = "";
        else {
            String basePath = getAssetBasePath();
            if (path.length() > basePath.length()) {
                assetName = path.substring(basePath.length());
            }
            else                            assetName = "";
        }

        return assetName;
    }

    @Override
    public boolean isAnimated() {
        // Matches only a lowercase or all-uppercase .gif ending on the URL, so ".Gif" is not
        // treated as animated.
        return !TextUtils.isEmpty(this.getAssetUrl())
                && (this.getAssetUrl().endsWith(".gif") || getAssetUrl().endsWith(".GIF"));
    }

    @Override
    public boolean isTintable() {
        // Subclasses opt in to tinting by overriding this.
        return false;
    }

    @Override
    public int getThemedTintColor(){
        return themedTintColor;
    }

    @Override
    public void setThemedTintColor(int themedTintColor){
        this.themedTintColor = themedTintColor;
    }

    public boolean isFallback() {
        return isFallback;
    }

    public void setIsFallback(boolean isFallback) {
        this.isFallback = isFallback;
    }

}
