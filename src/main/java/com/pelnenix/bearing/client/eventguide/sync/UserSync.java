package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the signed-in user's record and event profiles from the hub (User.updateSynchronously,
 * which tells the screens when the user changed).
 */
public class UserSync implements ISyncTask {
    private static final String TAG = UserSync.class.getSimpleName();

    private final AtomicBoolean interrupt;

    public UserSync() {
        this(new AtomicBoolean());
    }

    public UserSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(final Messenger replyTo) throws InterruptedException {
        // An interruption leaves without the done message: the down-sync thread sends it.
        if (interrupt.get()) {
            throw new InterruptedException();
        }
        try {
            final User user = User.getInstance();
            if (user.isAuthenticated()) {
                user.updateSynchronously();
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "sync", "user sync failed", e);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
