package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Receives what a task finds out while it runs: a list of changed table names, or a sync state.
 */
public interface ISyncTaskCallback {
    void sendMessage(Object obj);
}
