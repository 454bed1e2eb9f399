package com.pelnenix.bearing.client.util.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The Resources a themed screen hands out: bundled resources, plus colours looked up by resource
 * name in the current theme or app settings (0 when the theme has none).
 */
public abstract class ResourceProxyBase extends Resources {

    public ResourceProxyBase(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    public abstract int getColor(String resourceEntryName);
}
