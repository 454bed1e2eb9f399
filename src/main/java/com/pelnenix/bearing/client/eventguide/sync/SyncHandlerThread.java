package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A HandlerThread whose messages are handled by its own overridable handleMessage, on this
 * thread.
 */
public class SyncHandlerThread extends HandlerThread {

    private Handler handler;

    public SyncHandlerThread(final String name) {
        super(name);
    }

    /**
     * Called on this thread for every message sent to getHandler().
     */
    protected void handleMessage(final Message msg) {
    }

    /**
     * The handler of this thread's looper; waits for the looper when the thread has just been
     * started. A thread that was never started (or has ended) has no looper: it gets a handler
     * with nothing queued, so removing its messages is harmless.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            final Looper looper = getLooper();
            if (looper == null) {
                return new Handler(Looper.getMainLooper());
            }
            handler = new Handler(looper) {
                @Override
                public void handleMessage(final Message msg) {
                    SyncHandlerThread.this.handleMessage(msg);
                }
            };
        }
        return handler;
    }
}
