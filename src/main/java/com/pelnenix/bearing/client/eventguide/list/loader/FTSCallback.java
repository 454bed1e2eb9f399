package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Gets the results of a full-text search load.
 */
public interface FTSCallback {
    void onLoaderResult(Object results, int loaderId);

    void onLoaderReset();
}
