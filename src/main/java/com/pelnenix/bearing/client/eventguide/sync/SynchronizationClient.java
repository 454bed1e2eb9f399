package com.pelnenix.bearing.client.eventguide.sync;

import android.os.AsyncTask;
import android.os.Message;

import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/************************************************
 * Main client class used to sync data from an external source
 * 
 ************************************************/
public class SynchronizationClient implements Observer {

    /* =========================================== Globals ============================================================= */

    private static final String TAG = SynchronizationClient.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Created when the class loads, so the constructor's observer registration runs exactly once
     * and getInstance never returns null.
     */
    private static final SynchronizationClient instance = new SynchronizationClient();

    protected final SyncHandler syncHandler = new SyncHandler();

    private UpSyncClientThread _upSyncThread;
    private DownsyncManager downsyncManager;

    /* =========================================== Methods ============================================================= */

    /**
     * Private constructor
     */
    private SynchronizationClient() {
        // observe the sync handler so that table changes reach update()
        syncHandler.getObservable().addObserver(this);
    }

    /**
     * Get the instance of the sync client
     * 
     * @return SynchronizationClient
     */
    public static synchronized SynchronizationClient getInstance() {
        return instance;
    }

    /**
     * The singleton handler used for sync messages
     * 
     * @return SyncHandler
     */
    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    /**
     * Enqueue an upsync item
     * 
     * @param qsi
     */
    public void enqueueUpsyncItem(QueuedShareItem qsi) {
        enqueueUpsyncItem(qsi, null);
    }

    /**
     * Enqueue an upsync item; the callback, when given, hears how the hub answered it.
     */
    public void enqueueUpsyncItem(QueuedShareItem qsi, HttpClientResultCallback callback) {
        // getUpSyncThread creates the thread object if none exists, so items can be queued before
        // startUpSyncThread has run.
        SynchronizationClient.getInstance().getUpSyncThread().getUpSyncCache().enqueue(qsi, callback);
    }

    /**
     * Built on first use with a fresh AtomicBoolean and then kept, so start, sync and stop all act
     * on the same manager. This method is synchronized, since the service calls it outside
     * startSync and stopSync.
     */
    synchronized DownsyncManager getDownsyncManager() {
        if (downsyncManager == null) {
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }

        return downsyncManager;
    }

    /**
     * Let the down sync thread start sync'ing
     */
    void startDownSyncThread(final long delay) {
        if (DEBUG)
            CCLogger.log(TAG, "startDownSyncThread", "delay " + delay);
        // The handler is set before start so the manager reports to the same handler whose
        // observable this client watches.
        getDownsyncManager().setSyncHandler(syncHandler);
        getDownsyncManager().start().sync();
    }

    /**
     * Stop the down sync thread
     */
    void stopDownSyncThread() {
        if (DEBUG)
            CCLogger.log(TAG, "stopDownSyncThread", null);
        getDownsyncManager().stop();
    }

    /**
     * Get the currently running up-sync thread
     * 
     * @return UpSyncClientThread
     */
    synchronized UpSyncClientThread getUpSyncThread() {
        if (_upSyncThread == null) {
            _upSyncThread = new UpSyncClientThread();
        }

        return _upSyncThread;
    }

    /**
     * Let the up sync thread start sync'ing
     */
    public void startUpSyncThread(final long delay) {
        if (DEBUG)
            CCLogger.log(TAG, "startUpSyncThread");
        UpSyncClientThread ust = getUpSyncThread();

        // A thread that is already syncing is left alone; nothing is restarted.
        if (ust.isSyncing()) {
            if (DEBUG)
                CCLogger.error(TAG, "startUpSyncThread", "!!!!! Already UP syncing in another thread -- leaving !!!!!");
            return;
        }

        // Thread.start may be called only once per thread; calling it on a live thread throws
        // IllegalThreadStateException.
        if (!ust.isAlive()) {
            // start the thread
            ust.start();
        }
    }

    /**
     * Stop the up sync thread
     */
    void stopUpSyncThread() {
        if (DEBUG)
            CCLogger.log("SyncClient:stopUpSyncThread");
        if (_upSyncThread != null) {
            if (_upSyncThread.isAlive()) {
                _upSyncThread.interrupt();
            }
            // Dropping the reference makes the next getUpSyncThread build a new thread, because a
            // finished Thread cannot be started again.
            _upSyncThread = null;
        }
    }

    /**
     * Stop all sync threads
     */
    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();
        // Sent only after both stop requests have been issued, with the boxed Integer 0 as obj.
        Message msg = Message.obtain();
        msg.obj = 0;
        syncHandler.sendMessage(msg);
    }

    /**
     * Start all sync threads
     * 
     * @param delay
     */
    public synchronized void startSync(final long delay) {
        startDownSyncThread(delay);
        startUpSyncThread(delay);
    }

    /**
     * Refresh reminders and schedule items when activities or schedule items were synced
     * 
     * @param o
     * @param arg
     */
    @Override
    public void update(Observable o, Object arg) {
        
        // A notifier that is not a SyncObservable causes a ClassCastException here. A null o
        // passes the cast and is handled below.
        final SyncObservable syncObservable = (SyncObservable)o;
        // read now: the next state change clears the observable's tables before the task runs
        final ArrayList<String> tables = syncObservable == null ? null : syncObservable.getTables();
        // The refresh runs off the notifying thread. THREAD_POOL_EXECUTOR lets it run alongside
        // other AsyncTasks instead of queuing behind them.
        AsyncTask<Void, Void, Void>task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Only a sync that touched activities or schedule_items triggers the refresh. A
                // null table list does nothing.
                if (tables != null && (tables.contains("activities") || tables.contains("schedule_items"))) 
                {
                    // the activities synced; update the schedule items, then their reminders and alarms
                    Event event = Event.getSelectedEvent();
                    ScheduleItem.syncAllScheduleItems();
                    // With no selected event, reminders are skipped but schedule items are still
                    // synced.
                    if (event != null) {
                        Reminder.updateAllReminders(event.getOid());
                        new ReminderManager(ApplicationDelegate.getContext()).registerAlarmsForAllRemindersForEvent(event.getOid());
                    }
                }
                return null;
            }
        };
        
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
