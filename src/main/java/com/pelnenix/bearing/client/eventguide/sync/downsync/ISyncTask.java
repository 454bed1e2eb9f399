package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One unit of down-sync work. DownsyncManager runs each task on its down-sync thread and waits for
 * the task's done message (see SyncTaskHelper) on the Messenger it passes in.
 */
public interface ISyncTask {

    /**
     * Runs the task on the calling thread, with nobody to tell when it is done.
     */
    void sync() throws InterruptedException;

    /**
     * Runs the task and sends its done message to replyTo (which may be null).
     */
    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Asks the task to stop as soon as it can.
     */
    void interrupt();
}
