package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.Environment;
import com.pelnenix.util.ErrorTracker;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's Application (named in the manifest). It starts the crash reporting and the usage
 * analytics (a session while the app is in the foreground; going to the background is broadcast as
 * com.pelnenix.backgroundApplication), gives static code the application context and
 * the device kind, tells whether any screen of the app is visible, and keeps the running
 * CustomAsyncTasks of each screen so that a screen re-created after a configuration change gets
 * them back (detach on the old instance, attach on the new one).
 */
public class ApplicationDelegate extends Application {

    private static ApplicationDelegate instance;

    /** Started activities not yet stopped; the app is in the foreground while this is above 0. */
    private int startedActivities;
    private RefWatcher refWatcher;
    /** Running tasks by the class name of the activity that started them. */
    private final Map<String, List<CustomAsyncTask<?, ?, ?>>> activityTasks = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        refWatcher = LeakCanary.install(this);
        ErrorTracker.initTracker(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /** True on large screens (smallest width 600dp or more), where the app shows its tablet layouts. */
    public static boolean isTablet() {
        Configuration configuration = instance.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /** True while at least one activity of the app is started (visible). */
    public static boolean isForegrounded() {
        return instance != null && instance.startedActivities > 0;
    }

    /** The leak watcher; the release build's watcher does nothing but is never null. */
    public static RefWatcher getRefWatcher(Context context) {
        ApplicationDelegate application = (ApplicationDelegate) context.getApplicationContext();
        return application.refWatcher != null ? application.refWatcher : RefWatcher.DISABLED;
    }

    public static Environment getEnvironment() {
        return new Environment(instance.getString(R.string.cc_environment));
    }

    // ---- CustomAsyncTask bookkeeping (UI thread)

    private static String keyOf(Activity activity) {
        return activity.getClass().getName();
    }

    public void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task) {
        if (activity == null) {
            return;
        }
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(keyOf(activity));
        if (tasks == null) {
            tasks = new ArrayList<>();
            activityTasks.put(keyOf(activity), tasks);
        }
        tasks.add(task);
    }

    public void removeTask(CustomAsyncTask<?, ?, ?> task) {
        Iterator<Map.Entry<String, List<CustomAsyncTask<?, ?, ?>>>> entries = activityTasks.entrySet().iterator();
        while (entries.hasNext()) {
            List<CustomAsyncTask<?, ?, ?>> tasks = entries.next().getValue();
            if (tasks.remove(task)) {
                if (tasks.isEmpty()) {
                    entries.remove();
                }
                return;
            }
        }
    }

    /** The activity is going away (for example before a rotation): its tasks drop it. */
    public void detach(Activity activity) {
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(keyOf(activity));
        if (tasks != null) {
            for (CustomAsyncTask<?, ?, ?> task : tasks) {
                task.setActivity(null);
            }
        }
    }

    /** A new instance of the activity is there: the running tasks of its class report to it. */
    public void attach(Activity activity) {
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(keyOf(activity));
        if (tasks != null) {
            for (CustomAsyncTask<?, ?, ?> task : tasks) {
                task.setActivity(activity);
            }
        }
    }

    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                ErrorTracker.openTracker(ApplicationDelegate.this);
                AnalyticsEngine.startAnalytics();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0) {
                ErrorTracker.closeTracker(ApplicationDelegate.this);
                AnalyticsEngine.stopAnalytics();
                LocalBroadcastManager.getInstance(ApplicationDelegate.this)
                        .sendBroadcast(new Intent("com.pelnenix.backgroundApplication"));
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
