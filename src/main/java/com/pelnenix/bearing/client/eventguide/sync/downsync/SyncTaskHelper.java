package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * Sends a task's done message. DownsyncManager counts one outstanding task per message it sends
 * and one finished task per done message (what 0, obj the task's name), so every task must end
 * with exactly one of these, whatever happened to it.
 */
public class SyncTaskHelper {
    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    /** The task ran to its end. */
    public static final int DONE = 0;

    public static void sendDoneMessage(final ISyncTask task, final Messenger replyTo) {
        sendDoneMessage(task, replyTo, DONE);
    }

    /**
     * @param code how the task ended (0 done, 3 interrupted); carried in arg1, the message itself is
     *             always the done message
     */
    public static void sendDoneMessage(final ISyncTask task, final Messenger replyTo, final int code) {
        if (replyTo == null) {
            return;
        }
        final Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = code;
        msg.obj = task.getClass().getSimpleName();
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "sendDoneMessage", "could not send the done message of " + msg.obj, e);
        }
    }
}
