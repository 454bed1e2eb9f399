/*
 * Connects a client to the messaging service over Android Messengers. onServiceConnected keeps the
 * service's Messenger, and each request method wraps a numeric code and an optional object in an
 * android.os.Message whose replyTo is this connection's own Messenger, so the service's answers
 * come back to IncomingHandler on the main looper. The handler passes them to dispatch, which
 * forwards some codes to the current MessagingListener and only logs the others. A Runnable given
 * to setDoAfterConnect runs once after the next connect, and requests made while disconnected are
 * not sent.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * A client's connection to MessagingService: it sends the service's Messenger codes (each request
 * carries this connection's own Messenger as replyTo) and hands the service's answers to its
 * MessagingListener.
 */
public class MessagingServiceConnection implements ServiceConnection {

    private static final String TAG = MessagingServiceConnection.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * The answers of the messaging service a client handles.
     */
    public interface MessagingListener {
        /** 109: a message was received on a registered channel (obj Message). */
        void handleReceiveMessage(MessagingServiceConnection conn, android.os.Message message);

        /** 115: the client was registered (obj the channel, null for all channels). */
        void handleRegisterSuccess(MessagingServiceConnection conn, android.os.Message message);

        /** 125: a request came before PubNub was started. */
        void handlePubnubNotReady(MessagingServiceConnection conn);

        /** 116: PubNub was started. */
        void handlePubnubStarted(MessagingServiceConnection conn);

        /** 105 (success, obj HistoryMessage) or 107 (failure): the answer of a history request. */
        void handleFetchHistory(boolean success, MessagingServiceConnection conn, android.os.Message msg);
    }

    private Messenger service;

    /**
     * Built once per connection, so every request carries the same reply Messenger and all answers
     * reach this connection's dispatch.
     */
    private final Messenger replyTo = new Messenger(new IncomingHandler(this));

    private MessagingListener listener;

    /**
     * Cleared each time it runs, so it fires for one connect only.
     */
    private Runnable doAfterConnect;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (DEBUG) {
            CCLogger.log(TAG, "onServiceConnected", "Connected to " + name);
        }
        service = new Messenger(binder);

        // Read and cleared before running, so a runnable that sets a new one schedules it for the
        // following connect instead of having it wiped.
        Runnable toRun = doAfterConnect;
        doAfterConnect = null;
        if (toRun != null) {
            toRun.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // From here on isConnected is false and send refuses every request until the service
        // connects again.
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    /**
     * @param runnable run once when the service is connected next.
     */
    public void setDoAfterConnect(Runnable runnable) {
        doAfterConnect = runnable;
    }

    public void setListener(MessagingListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false without sending when no service is bound, or when the remote call throws;
     * nothing is queued or retried in either case.
     */
    private boolean send(int what, Object obj) {
        if (service == null) {
            CCLogger.warn(TAG, "send", "Unable to send " + what + " - the messaging service is not connected.");
            return false;
        }
        android.os.Message msg = android.os.Message.obtain(null, what, obj);
        // Without replyTo the service would have no Messenger to answer this connection.
        msg.replyTo = replyTo;
        try {
            service.send(msg);
            return true;
        } catch (RemoteException e) {
            CCLogger.error(TAG, "send", "Unable to send " + what + " to the messaging service.", e);
            return false;
        }
    }

    public void startPubnub() {
        send(112, null);
    }

    public void stopPubnub() {
        send(121, null);
    }

    public void registerClient(String channel) {
        send(102, channel);
    }

    public void unregisterClient(String channel) {
        send(103, channel);
    }

    public void registerClientAllChannels() {
        // Same code as registerClient, with a null channel standing for all channels;
        // unregisterClientAllChannels does the same with its code.
        send(102, null);
    }

    public void unregisterClientAllChannels() {
        send(103, null);
    }

    public void fetchLastMessageHistories() {
        send(124, null);
    }

    public void requestHistory(MessagingService.FilterMessage filter) {
        send(101, filter);
    }

    /**
     * Publishes a chat message through the service.
     *
     * @return false when the message could not be built or handed to the service.
     */
    public boolean sendMessage(String channel, String text, String senderOid, String receiverOid, String eventOid) {
        try {
            // The Message constructor stamps the send date with the current time; a JSONException
            // while building it is logged and gives false.
            return send(100, new Message(channel, text, senderOid, receiverOid, eventOid));
        } catch (JSONException e) {
            CCLogger.error(TAG, "sendMessage", "Unable to build message for channel = " + channel, e);
            return false;
        }
    }

    public void startReceivingMessages(String channel) {
        send(110, channel);
    }

    public void stopReceivingMessages(String channel) {
        send(117, channel);
    }

    public void directMessageOpen(String channel) {
        send(122, channel);
    }

    public void closeDirectMessage() {
        send(123, null);
    }

    public void resetPendingCountForChannel(String channel) {
        send(126, channel);
    }

    private void dispatch(android.os.Message msg) {
        // Read once so that the null check and the callback use the same listener; with no
        // listener set, the forwarded answers are dropped.
        MessagingListener current = listener;
        switch (msg.what) {
            case 104:
                if (DEBUG) {
                    CCLogger.log(TAG, "dispatch", "Message sent = " + msg.obj);
                }
                break;
            // Failures to send or receive are only logged and never reach the listener.
            case 106:
                CCLogger.warn(TAG, "dispatch", "Sending a message failed.");
                break;
            case 111:
                CCLogger.warn(TAG, "dispatch", "Receiving messages failed.");
                break;
            case 109:
                if (current != null) {
                    current.handleReceiveMessage(this, msg);
                }
                break;
            case 115:
                if (current != null) {
                    current.handleRegisterSuccess(this, msg);
                }
                break;
            case 116:
                if (current != null) {
                    current.handlePubnubStarted(this);
                }
                break;
            case 125:
                if (current != null) {
                    current.handlePubnubNotReady(this);
                }
                break;
            // Both history answers share one callback, and its success flag is true only for 105.
            case 105:
            case 107:
                if (current != null) {
                    current.handleFetchHistory(msg.what == 105, this, msg);
                }
                break;
            default:
                CCLogger.warn(TAG, "dispatch", "Ignoring unknown message " + msg.what);
        }
    }

    static class IncomingHandler extends Handler {
        private final WeakReference<MessagingServiceConnection> connectionRef;

        IncomingHandler(MessagingServiceConnection connection) {
            // The main looper makes every listener callback run on the main thread, whatever
            // thread created the connection.
            super(Looper.getMainLooper());
            // Held weakly, so the Messenger given to the service does not keep the connection
            // alive; once the connection is collected, answers are dropped by the null check
            // below.
            connectionRef = new WeakReference<MessagingServiceConnection>(connection);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            MessagingServiceConnection connection = connectionRef.get();
            if (connection != null) {
                connection.dispatch(msg);
            }
        }
    }
}
