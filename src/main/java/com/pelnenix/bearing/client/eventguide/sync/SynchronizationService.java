/*
 * Runs one-off sync jobs on Android's IntentService worker thread. Each static helper builds an
 * Intent carrying an "action" and a "reason" extra and starts the service with it. onHandleIntent
 * reads the action and hands off to one sync routine. Any other action, or none at all, falls
 * through to syncAll, which drives the DownsyncManager shared through SynchronizationClient. Each
 * routine makes a new sync object, calls sync() and stops quietly on interruption, apart from a
 * debug log line.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationService extends IntentService
{
    private static final String TAG = SynchronizationService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    // action values for syncing
    private static final String ACTION_USER = "user";
    private static final String ACTION_ATTENDEES = "attendees";
    private static final String ACTION_THEME = "theme";
    private static final String ACTION_NOTIFICATIONS = "notifications";

    public SynchronizationService()
    {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * In the shown code the reason only reaches the debug log in onHandleIntent; the action
     * decides what gets synced.
     */
    public static void syncUser(Context context, String reason)
    {
        Intent i = new Intent(context, SynchronizationService.class);
        i.putExtra("action", ACTION_USER);
        i.putExtra("reason", reason);
        context.startService(i);
    }

    public static void syncAttendees(Context context, String reason)
    {
        Intent i = new Intent(context, SynchronizationService.class);
        i.putExtra("action", ACTION_ATTENDEES);
        i.putExtra("reason", reason);
        context.startService(i);
    }
    
    public static void syncTheme(Context context, String reason)
    {
        Intent i = new Intent(context, SynchronizationService.class);
        i.putExtra("action", ACTION_THEME);
        i.putExtra("reason", reason);
        context.startService(i);
    }

    public static void syncNotifications(Context context, String reason)
    {
        Intent i = new Intent(context, SynchronizationService.class);
        i.putExtra("action", ACTION_NOTIFICATIONS);
        i.putExtra("reason", reason);
        context.startService(i);
    }

    /**
     * IntentService hands intents to this method one at a time on a single worker thread, so the
     * routines started from here never overlap each other within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String reason = intent.getStringExtra("reason");
        final String action = intent.getStringExtra("action");
        if (DEBUG)
            CCLogger.log(TAG, "onHandleIntent", "action " + action + ", reason " + reason);

        // Calling equals on the constant means a null action, as from an intent started without
        // the extra, matches no branch and falls through to syncAll.
        if (ACTION_ATTENDEES.equals(action))
        {
            // sync the attendees
            syncAttendees();
        }
        else if (ACTION_THEME.equals(action))
        {
            // sync just the theme
            syncTheme();
        }
        else if (ACTION_USER.equals(action))
        {
            // sync the user
            syncUser();
        }
        else if (ACTION_NOTIFICATIONS.equals(action))
        {
            syncNotifications();
        }
        else
        {
            // no action mean sync everything
            syncAll();
        }
    }

    /**
     * Sync everything through the down sync manager.
     */
    protected void syncAll()
    {
        if (DEBUG)
            CCLogger.log(TAG, "syncAll", "starting");
        // This is the same manager that startSync and stopSync use; getDownsyncManager is
        // synchronized because this call comes from the service's worker thread rather than those
        // methods.
        SynchronizationClient.getInstance().getDownsyncManager().sync();

        if (DEBUG)
            CCLogger.log(TAG, "syncAll", "finished");
    }

    protected void syncNotifications()
    {
        if (DEBUG)
            CCLogger.log(TAG, "syncNotifications", "starting");
        // Each run builds a new NotificationSync with its own new AtomicBoolean, so no flag is
        // shared with the down sync manager or with an earlier run.
        final NotificationSync notificationSync = new NotificationSync(null, new AtomicBoolean());
        try
        {
            notificationSync.sync();
            if (DEBUG)
                CCLogger.log(TAG, "syncNotifications", "finished");
        }
        catch (InterruptedException ex)
        {
            // An interruption only logs in debug builds; the method then returns normally and the
            // service goes on to its next intent.
            if (DEBUG)
                CCLogger.warn(TAG, "syncNotifications", "interrupted");
        }
    }

    /**
     * Sync the user
     */
    protected void syncUser()
    {
        if (DEBUG)
            CCLogger.log(TAG, "syncUser", "starting");
        // Built fresh each time, so no UserSync state carries over between intents.
        final UserSync userSync = new UserSync();
        try
        {
            userSync.sync();
            if (DEBUG)
                CCLogger.log(TAG, "syncUser", "finished");
        }
        catch (InterruptedException ex)
        {
            if (DEBUG)
                CCLogger.warn(TAG, "syncUser", "interrupted");
        }
    }

    /**
     * Sync the contacts
     */
    public static void syncContacts()
    {
        // This static method is not reached from onHandleIntent. It blocks the calling thread
        // until ContactSync.sync returns.
        if (DEBUG)
            CCLogger.log(TAG, "syncContacts", "starting");
        final ContactSync contactSync = new ContactSync(null, null);

        try
        {
            contactSync.sync();
            if (DEBUG)
                CCLogger.log(TAG, "syncAttendees", "finished");
        }
        catch (InterruptedException ex)
        {
            if (DEBUG)
                CCLogger.warn(TAG, "syncAttendees", "interrupted");
        }
    }

    /**
     * Sync the contacts in a background thread
     */
    public static void syncContactsAsync() {
        // This wraps the blocking syncContacts so the caller returns at once; the contact sync
        // then runs on a pool thread.
        AsyncTask<Void, Void, Void>task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SynchronizationService.syncContacts();
                return null;
            }
        };

        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Sync the attendees.
     */
    protected void syncAttendees()
    {
        if (DEBUG)
            CCLogger.log(TAG, "syncAttendees", "starting");
        // Unlike ContactSync, AttendeeSync is built with no arguments.
        final AttendeeSync attendeeSync = new AttendeeSync();
        try
        {
            attendeeSync.sync();
            if (DEBUG)
                CCLogger.log(TAG, "syncAttendees", "finished");
        }
        catch (InterruptedException ex)
        {
            if (DEBUG)
                CCLogger.warn(TAG, "syncAttendees", "interrupted");
        }
    }

    /**
     * Sync the theme for the event
     */
    protected void syncTheme()
    {
        if (DEBUG)
            CCLogger.log(TAG, "syncTheme", "starting");
        // Each theme sync gets its own new AtomicBoolean, so no flag is shared with the down sync
        // manager.
        final ThemeSync themeSync = new ThemeSync(new AtomicBoolean());
        try
        {
            themeSync.sync();
            if (DEBUG)
                CCLogger.log(TAG, "syncTheme", "finished");
        }
        catch (InterruptedException ex)
        {
            if (DEBUG)
                CCLogger.warn(TAG, "syncTheme", "interrupted");
        }
    }
}
