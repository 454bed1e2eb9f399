/*
 * Coordinates rounds of download sync tasks. sync queues eight task ids to a background handler
 * thread, and each task replies through messenger to the handler built by downsyncMgrHandler,
 * which is bound to the looper of the thread that built this manager. pendingCount tracks
 * outstanding work. When task results bring it to zero, the manager either starts the database
 * download a task asked for, runs an attendee sort index update if the sort setting changed, or
 * finishes; finishing schedules the next sync through syncStartRunnable. Changed-table lists from
 * tasks become content resolver notifications and are forwarded to syncHandler. stop disables
 * result handling, clears the queues, bumps syncGeneration and quits the thread; start must run
 * before sync.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.AsyncDatabaseLoading;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

public class DownsyncManager implements ISyncTaskCallback {
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final String TAG = DownsyncManager.class.getSimpleName();
    /**
     * One unit per queued task, plus one for a running big sync or sort update. sync refuses to
     * start a round while it is above zero.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Advanced by stop, so work started before it does not touch the count afterwards.
     */
    private final AtomicInteger syncGeneration = new AtomicInteger();
    /**
     * Built when the instance is constructed, so it needs a looper on the constructing thread;
     * messenger wraps it so tasks can reply to it.
     */
    private final Handler downsyncMgrHandler = downsyncMgrHandler();
    /**
     * Shared with every task. A what=1 result sets it and startBigSync clears it.
     */
    private final AtomicBoolean killThread;
    Messenger messenger = new Messenger(downsyncMgrHandler);
    /**
     * Keys are the message codes the downsync thread receives in msg.what.
     */
    private SparseArray<ISyncTask> tasks = new SparseArray<>();
    /**
     * Data from the last what=1 result. If it is non-null when the count reaches zero, the big
     * sync runs instead of finishing the round.
     */
    private Bundle bigSyncBundle;
    private Runnable syncStartRunnable;
    private SyncHandlerThread downsyncThread;
    private List<String> mllTables;
    private SyncHandler syncHandler;

    /**
     * All eight tasks share killThread, and DatabaseSync also gets this manager as its callback.
     */
    public DownsyncManager(final AtomicBoolean killThread) {
        this.killThread = killThread;
        // task ids are the message codes handled by the downsync thread
        tasks.put(0, new ThemeSync(killThread));
        tasks.put(1, new UserSync(killThread));
        tasks.put(2, new AttendeeSync(killThread));
        tasks.put(3, new ContactSync(null, killThread));
        tasks.put(4, new UserAggregateSync(killThread));
        tasks.put(5, new DatabaseSync(this, killThread));
        tasks.put(6, new EventSync(killThread));
        tasks.put(7, new NotificationSync(null, killThread));
    }

    public boolean isSyncing() {
        return pendingCount.get() > 0;
    }

    public void setSyncHandler(final SyncHandler handler) {
        this.syncHandler = handler;
    }

    /**
     * Dispatches callback objects from tasks: a list is treated as changed tables, an Integer as a
     * state code for syncHandler, and any other type is dropped.
     */
    @Override
    public void sendMessage(final Object obj) {

        if (obj instanceof ArrayList) {

            sendMessage((ArrayList<?>) obj);

        } else if (obj instanceof Integer) {

            sendMessage(((Integer) obj).intValue());
        }
    }

    /**
     * Built lazily and again after stop clears the reference, so start after stop gets a fresh
     * thread.
     */
    protected SyncHandlerThread getDownSyncThread() {

        if (downsyncThread == null) {

            downsyncThread = new SyncHandlerThread("DownSyncThread") {

                @Override
                protected void handleMessage(final Message msg) {

                    int task = msg.what;
                    final Messenger aMessenger = msg.replyTo;


                    final ISyncTask syncTask = tasks.get(task);
                    if (null != syncTask) {
                        if (DEBUG) {
                            CCLogger.verbose(TAG, "handleMessage: ", String.format("handling message to start task %s (count now %s)",
                                    syncTask.getClass().getSimpleName(), pendingCount.get()));
                        }

                        try {
                            syncTask.sync(aMessenger);

                        } catch (final InterruptedException e1) {
                            SyncTaskHelper.sendDoneMessage(syncTask,
                                    aMessenger, 3);
                        } catch (IllegalStateException e2) {
                            SyncTaskHelper.sendDoneMessage(syncTask, aMessenger, 3);
                        }
                    }

                    // While work is still outstanding, state 1 goes to syncHandler after each task
                    // the thread handles.
                    if (pendingCount.get() > 0) {
                        DownsyncManager.this.sendMessage(1);
                    }
                }
            };
        }
        return downsyncThread;
    }

    public DownsyncManager start() {
        // a second start before stop keeps the running thread (Thread.start on it would throw)
        if (!getDownSyncThread().isAlive()) {
            getDownSyncThread().start();
        }
        return this;
    }

    /**
     * Returns early when the thread is not running or a round is still outstanding, so a second
     * call during a round adds no tasks and no counts.
     */
    public void sync() {
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
            return;
        }
        if (isSyncing()) {
            CCLogger.warn(TAG, "sync: ", "already syncing. count=" + pendingCount.get());
            return;
        }
        // re-enable handling of task results before queueing the tasks
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(true));

        // Each of the eight ids adds one to pendingCount. The round ends only after all eight
        // results and any follow-up work are counted off.
        sendTask(0, 1, 2, 3, 4, 5, 6, 7);

    }

    private void finishSync() {
        finishSync(false, true);
    }

    /**
     * A successful round is counted in analytics as a big sync or a normal down sync, and a failed
     * round is not counted. State 0 goes to syncHandler. The next sync runs at once after a
     * successful big sync and otherwise after 60 seconds, failures included.
     */
    private void finishSync(final boolean wasBigSync, final boolean success) {
        if (wasBigSync && success) {
            AnalyticsEngine.incrementBigSyncCount();
        } else if (success) {
            AnalyticsEngine.incrementDownSyncCount();
        }
        sendMessage(0);
        if (wasBigSync && success)
            downsyncMgrHandler.postAtFrontOfQueue(getSyncStartRunnable());
        else
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(), 60000);

    }

    /**
     * what=2 sets shouldHandleMessage in the manager handler, with the flag carried as the string
     * "true" or "false".
     */
    private Message getMesssageForHandleMessageState(final boolean state) {
        final Message message = Message.obtain();
        message.what = 2;
        message.obj = Boolean.toString(state);
        return message;
    }

    /**
     * The order matters. The disable message goes to the front, so results already queued are
     * ignored. Then queued what=0 results and a pending restart are removed and the downsync queue
     * is cleared. Finally the generation bump makes a big sync or sort update that is already
     * running skip its count changes.
     */
    public void stop() {
        downsyncMgrHandler
                .sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(false));
        downsyncMgrHandler.removeMessages(0, null);
        downsyncMgrHandler.removeCallbacks(syncStartRunnable);

        getDownSyncThread().getHandler().removeCallbacksAndMessages(null);
        // Callbacks that captured the old generation now return early, so they cannot push
        // pendingCount below the reset value of zero.
        syncGeneration.incrementAndGet();
        pendingCount.set(0);

        // the version check is to determine if the Android version is at least
        // 4.3, which the Api for quitSafely() is available
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = getDownSyncThread().quit();
        } else {
            result = getDownSyncThread().quitSafely();
        }
        if (!result) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }
        // Sends the same state 0 that finishSync sends.
        sendMessage(0);

        // A quit thread cannot be started again, so dropping the reference lets the next
        // getDownSyncThread build a new one.
        downsyncThread = null;
    }


    /**
     * Runs when a round's count reaches zero with bigSyncBundle set. It clears killThread, adds
     * one to pendingCount for the download, and nulls the bundle so a later round does not repeat
     * the download. The generation is captured so that a stop during the download leaves the count
     * alone.
     */
    private void startBigSync() {
        if (DEBUG) {
            CCLogger.verbose(TAG, "startBigSync: ", "");
        }
        killThread.set(false);

        pendingCount.incrementAndGet();
        String bigSyncUrl = bigSyncBundle
                .getString("big_sync_url");

        // Read before the download starts, but written back as lastDownSyncUTC only after a
        // successful download.
        final long downsyncBasisDate = bigSyncBundle.getLong("lastDownSyncUTC");
        final int generation = syncGeneration.get();
        bigSyncBundle = null;

        final AsyncDatabaseLoading dbTask = new AsyncDatabaseLoading(
                syncHandler, Event.getSelectedEventOid()) {
            @Override
            protected void onPostExecute(final ObjectUtils.Null aVoid) {
                super.onPostExecute(aVoid);
                if (generation != syncGeneration.get()) {
                    return;
                }
                pendingCount.decrementAndGet();

                if (isSuccess()) {
                    DownSyncHelper.persistSyncEventSetting(
                            "lastDownSyncUTC",
                            new Date(downsyncBasisDate)
                    );
                    finishSync(true, isSuccess());
                } else {
                    // On failure the finish is posted through syncHandler after 100 ms rather than
                    // run directly; it records no analytics and schedules a retry after 60
                    // seconds.
                    syncHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finishSync(true, false);

                        }
                    }, TimeUnit.MILLISECONDS.toMillis(100));
                }
            }

        };
        dbTask.execute(bigSyncUrl);


    }

    /**
     * Each id becomes a message whose replyTo is messenger, so results return to the manager
     * handler. The count rises as each message is queued, before the thread handles it.
     */
    protected void sendTask(final int... tasks) {

        for (final int task : tasks) {
            Message msg = Message.obtain();
            msg.what = task;
            msg.replyTo = messenger;
            getDownSyncThread().getHandler().sendMessage(msg);
            pendingCount.incrementAndGet();
        }
    }

    private Handler downsyncMgrHandler() {
        // shouldHandleMessage is read and written only on this handler's thread, so a what=2
        // toggle takes effect in order with the task results queued around it.
        Handler mHandler = new Handler() {
            boolean shouldHandleMessage = true;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int result = msg.what;
                final String task = (String) msg.obj;
                switch (result) {
                    // A task asked for a big sync. killThread is set for all tasks sharing it, the
                    // bundle is kept until the count reaches zero, and this task is counted off.
                    case 1:
                        if (shouldHandleMessage) {
                            killThread.set(true);
                            bigSyncBundle = msg.getData();
                            pendingCount.decrementAndGet();
                        }
                        break;
                    case 2:
                        // Any string other than "false", compared case-insensitively, enables
                        // handling.
                        shouldHandleMessage = task.equalsIgnoreCase(Boolean
                                .toString(false)) ? false : true;
                        break;
                    // A task finished. When this brings the count to zero, the round moves on to
                    // the big sync, a sort update or finishSync, in that order of preference.
                    case 0:
                        if (shouldHandleMessage) {
                            if (DEBUG) {
                                CCLogger.verbose(TAG, "handleMessage: ",
                                        String.format("returned from calling sync on task %s.  count will be %s",
                                                task, pendingCount.get() - 1));
                            }
                            if (pendingCount.decrementAndGet() == 0) {
                                if (bigSyncBundle != null) {
                                    startBigSync();
                                } else {
                                    // The sort update counts as pending work, so isSyncing stays
                                    // true and sync will not start another round while it runs.
                                    if (attendeeSortChanged()) {
                                        pendingCount.incrementAndGet();
                                        final int generation = syncGeneration.get();

                                        if (DEBUG) {
                                            CCLogger.verbose(TAG, "handleMessage: ","queueing attendee sort index update task.");
                                        }

                                        new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()){
                                            @Override
                                            protected void onPostExecute(Void v) {
                                                super.onPostExecute(v);
                                                if (generation != syncGeneration.get()) {
                                                    return;
                                                }
                                                pendingCount.decrementAndGet();
                                                // Records the order just applied, so
                                                // attendeeSortChanged returns false next round until
                                                // the setting changes again.
                                                final String lastUsedAttendeeOrder = EventSetting.settingValueForName("attendeeOrder");
                                                EventSetting.saveSettingValueForName(lastUsedAttendeeOrder, "last_attendee_sort_method");

                                                if (DEBUG) {
                                                    CCLogger.verbose(TAG, "handleMessage: ","attendee sort index update finished.");
                                                }
                                                finishSync();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        finishSync();
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        };
        return mHandler;
    }

    /**
     * A single shared instance, so stop's removeCallbacks can find the runnable that finishSync
     * posted.
     */
    public Runnable getSyncStartRunnable() {
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {

                @Override
                public void run() {

                    sync();
                }
            };
        }

        return syncStartRunnable;
    }

    /**
     * Notifies content observers first, then forwards the list to syncHandler as the obj of a
     * what=0 message.
     */
    public void sendMessage(final ArrayList<?> obj) {
        notifyContentResolver(obj);
        if (syncHandler != null) syncHandler.sendMessage(syncHandler.obtainMessage(0, obj));
    }

    public void sendMessage(final int state) {
        if (syncHandler != null) {
            Message message = Message.obtain();
            message.what = state;
            syncHandler.sendMessage(message);
        }
    }

    /**
     * True when at least one setting exists and the two differ. Examples: last null and current
     * "name" gives true; both "name" gives false; both null gives false; last "name" and current
     * null gives true.
     */
    private boolean attendeeSortChanged() {
        final String lastAttendeeOrder = EventSetting.settingValueForName("last_attendee_sort_method");
        final String attendeeOrder = EventSetting.settingValueForName("attendeeOrder");

        return ((lastAttendeeOrder != null || attendeeOrder != null) &&
                (lastAttendeeOrder == null || !lastAttendeeOrder.equals(attendeeOrder)));
    }

    /**
     * Maps each changed table name to the provider URIs built from it and notifies their
     * observers, doing nothing when no event is selected. Surveys use a local broadcast instead of
     * a URI. Runtime exceptions are logged rather than thrown, so a failed notification does not
     * stop sendMessage from forwarding the list to syncHandler.
     */
    private void notifyContentResolver(final ArrayList<?> tablesChanged) {
        try {
            final Event e = Event.getSelectedEvent();
            if (null == e)
                return;
            final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            if (null == resolver)
                return;

            if (tablesChanged.contains("custom_list_items")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "custom-lists").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("maps")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "maps").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("locations")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "locations").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("activities")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "activities").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("launch_items")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "launch-items").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("banners")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "banners").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("contacts")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "contacts").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("maps")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "maps").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("surveys")) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                        .sendBroadcast(new Intent("com.pelnenix.eventSurveyUpdated"));
            }
            if (tablesChanged.contains("beacon_triggers")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "beacon_triggers").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("group_restrictions")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "group-restrictions").build();
                resolver.notifyChange(uri, null);
            }
            if (tablesChanged.contains("translations")) {
                final Uri uri = EventContentProvider.buildEntityUri(e, "translations").build();
                resolver.notifyChange(uri, null);
            }

            // Both the multi-level-lists entity URI and the event-compass list URI are notified
            // when any of the tables listed in mllTables changed.
            if (changesAffectMultiLevelLists(tablesChanged)) {
                final Uri uri1 = EventContentProvider.buildEntityUri(e, "multi-level-lists").build();
                final Uri uri2 = EventContentProvider.buildListUri(e, "event-compass").build();
                resolver.notifyChange(uri1, null);
                resolver.notifyChange(uri2, null);
            }

            // the activity-tracks list is built from these tables
            if (tablesChanged.contains("activities") ||
                    tablesChanged.contains("tracks") ||
                    tablesChanged.contains("locations") ||
                    tablesChanged.contains("schedule_items") ||
                    tablesChanged.contains("group_restrictions") ||
                    tablesChanged.contains("assets")) {
                final Uri uri = EventContentProvider.buildListUri(e, "activity-tracks").build();
                resolver.notifyChange(uri, null);
            }
        } catch (RuntimeException e){
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e);
        }
    }

    /**
     * Convenience method to determine if the tables that were synced down affect the 'multi-level-lists' and
     * 'event-compass' uris.
     * @param tablesChanged The list of tables that were updated by the sync.
     * @return true if any of the tables that are used in building the multi-level list were updated, false otherwise.
     */
    private boolean changesAffectMultiLevelLists(final ArrayList<?> tablesChanged) {

        // The table list is built on the first call and reused afterwards.
        if (mllTables == null) {
            mllTables = new ArrayList<>();

            // tables used to build the multi-level list
            mllTables.add("organizations");
            mllTables.add("activities");
            mllTables.add("people");
            mllTables.add("tags");
            mllTables.add("maps");
            mllTables.add("group_restrictions");
        }

        boolean result = false;
        // Stops at the first changed table found in the list.
        for (final String tableName : mllTables) {
            if (tablesChanged.contains(tableName)) {
                result = true;
                break;
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "changesAffectMultiLevelLists: result=" + result);
        }
        return result;
    }
}
