package com.pelnenix.bearing.client.util.db;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

/**
 * UnboundContentObserver non anonymous for all system
 * <p/>
 * <b>usage:</b>
 * <code>
 * Activity onResume()
 * {
 *     ...
 *     Runnable refreshTask = new Runnable()
 *     {
 *         public void run()
 *         {
 *             refresh();
 *         }
 *     };
 * <p/>
 *     contentObserver = new UnboundContentObserver(refreshTask);
 * <p/>
 *     // you are interested in events of the events table with and ID and all his children
 *     UnboundContentObserver.register(updateProfileActivity, Tables.NOTIFICATIONS_URI, true, contentObserver);
 * }
 * <p/>
 * Activity onPause()
 * {
 *     UnboundContentObserver.unregister(updateProfileActivity, contentObserver);
 * }
 * </code>
 */
public class UnboundContentObserver extends ContentObserver {
    private static final String TAG = UnboundContentObserver.class.getSimpleName();

    private final Runnable task;
    private boolean acceptSelfChange;

    /**
     * UnboundContentObserver non anonymous for all system
     *
     * @param task task to run on change detection
     */
    public UnboundContentObserver(Runnable task) {
        // new Handler() binds to the calling thread's Looper. The observer must be built on a
        // thread that has one, and onChange is delivered on that thread.
        super(new Handler());
        this.task = task;
    }

    /**
     * register a UnboundContentObserver to ContentResolver
     *
     * @param activity the observable
     * @param uri      the uri of table to observe
     * @param observer observer
     */
    public static void register(Activity activity, Uri uri, boolean notifyDescendants, UnboundContentObserver observer) {
        try {
            // If this throws IllegalArgumentException, the error is logged and not rethrown, so
            // the observer stays unregistered.
            activity.getContentResolver().registerContentObserver(uri, notifyDescendants, observer);
        } catch (IllegalArgumentException ex) {
            CCLogger.error(TAG, "register", "invalid URI, event = " + ActiveEventHelper.getActiveEvent(activity) + ", uri = " + uri);
        }
    }

    /**
     * unregister UnboundContentObserver from ContentResolver
     *
     * @param activity the previously observed
     * @param observer observer
     */
    public static void unregister(Activity activity, UnboundContentObserver observer) {
        // Pair this with every register call so the resolver does not keep holding the observer.
        activity.getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The one-argument form forwards here so both entry points apply the same self-change
        // filter.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Run the task for changes made elsewhere, or for self-changes when those are accepted
        if (!selfChange || this.acceptSelfChange) {
            // With a null task the observer does nothing.
            if (task != null) {
                task.run();
            }
        }
    }
}
