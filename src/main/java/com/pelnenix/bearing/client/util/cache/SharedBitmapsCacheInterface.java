package com.pelnenix.bearing.client.util.cache;

/**
 * A screen that keeps bitmap caches for its image handlers across configuration changes.
 */
public interface SharedBitmapsCacheInterface {
    BitmapsCacheRetainFragment getSharedBitmapsCache();
}
