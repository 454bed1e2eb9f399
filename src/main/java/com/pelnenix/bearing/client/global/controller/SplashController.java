/*
 * Holds a splash activity on screen for at least a subclass-defined wait, measured from the first
 * start. onStart stamps the start time once, and onSaveInstanceState and onCreate carry it and the
 * async-start flag across recreation. startWaiting posts checkAndFinishStartupCallback for the
 * remaining time; onPause cancels that post, and onResume calls the callback directly, so
 * subclasses decide in that hook when to leave. The activity also serves its resources through a
 * lazily built ResourceProxy and shares a retained bitmap cache fragment keyed by the selected
 * event.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;

/**
 * Base splash screen.
 * <p/>
 * Tracks how long the user has been waiting and calls {@link #checkAndFinishStartupCallback()} once the
 * wait time has passed.
 */

public abstract class SplashController extends ActionBarActivity implements IScreenLockable, SharedBitmapsCacheInterface {
    private static final String TAG = SplashController.class.getSimpleName();
    /**
     * Never set in this class; it is only written to the saved state and restored from it in
     * onCreate.
     */
    protected boolean asyncStartIsDone = false;
    /**
     * Holds the one pending wait callback; it is replaced on each startWaiting and emptied in
     * onPause.
     */
    private Handler splashWaitingTask = null;
    /**
     * True between onPause and the next onResume.
     */
    protected boolean isBackground = false;

    /**
     * Splash start time as a truncated millisecond clock, or -1 until onStart stamps it; int
     * subtraction wraps, so elapsed differences stay correct for short intervals.
     */
    private int timestamps = -1;

    protected ResourceProxy resources;
    private BitmapsCacheRetainFragment bitmapsCacheFragment;

    /**
     * Minimum splash duration in milliseconds, compared against elapsed System.currentTimeMillis
     * time.
     */
    protected abstract int getWaitTime();
    /**
     * Called in onCreate right after super.onCreate, before updateLockState and before any saved
     * state is read.
     */
    protected abstract void initLayout();
    protected abstract DBContext.DBContextType getDBContextType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.startMethodTracing("app_splash");
        }

        super.onCreate(savedInstanceState);
        initLayout();
        updateLockState();

        // On recreation the flag and the original start time come back, so the wait continues
        // instead of restarting; a missing time stays -1.
        if (savedInstanceState != null) {
            asyncStartIsDone = savedInstanceState.getBoolean("asyncStartIsDone");
            timestamps = savedInstanceState.getInt("showSplashScreenAt", -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.startMethodTracing("app_splash");
        }

        // Only the first start stamps the time; a restart after onStop keeps the original value.
        if (timestamps == -1) {
            timestamps = (int) System.currentTimeMillis();
        }
    }

    protected boolean shouldContinueWaiting() {
        // Example: stamped at 10000, now 11500, wait 2000 gives 1500 < 2000, so it keeps waiting;
        // an unstamped time also counts as waiting.
        return timestamps == -1 || ((int) System.currentTimeMillis() - timestamps) < getWaitTime();
    }

    protected void startWaiting() {
        int current_time_int = (int) System.currentTimeMillis();
        int elapsed_time = current_time_int - timestamps;
        // Remaining time: with a 2000 ms wait and 500 ms elapsed, the callback is posted after
        // 1500 ms; a negative value posts nothing.
        long delayedTime = getWaitTime() - elapsed_time;
        if (delayedTime >= 0) {
            // Drops any earlier pending callback so only one is queued.
            if (splashWaitingTask != null) {
                splashWaitingTask.removeCallbacksAndMessages(null);
            }

            // The no-argument Handler binds to the calling thread's looper, so this must run on a
            // looper thread such as the main thread.
            splashWaitingTask = new Handler();
            splashWaitingTask.postDelayed(new Runnable() {
                @Override
                public void run() {

                    checkAndFinishStartupCallback();
                }
            }, delayedTime);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DebugConstants.DEBUG_PERFORMANCE) {// end the tracing
            PerformanceLogger.stopMethodTracing("app_splash");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.startMethodTracing("app_splash");

        }

        if (DebugConstants.DEBUG) CCLogger.log(TAG, ":onResume");

        // Checks on every resume, which also covers a delayed callback cancelled by onPause.
        checkAndFinishStartupCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;

        // Cancels the delayed check so it does not fire while paused.
        if (splashWaitingTask != null) {
            splashWaitingTask.removeCallbacksAndMessages(null);

        }

        if (DebugConstants.DEBUG) CCLogger.log(TAG, ":onPause");

        if (DebugConstants.DEBUG_PERFORMANCE) {// end the tracing
            PerformanceLogger.stopMethodTracing("app_splash");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onCreate.
        outState.putBoolean("asyncStartIsDone", asyncStartIsDone);
        outState.putInt("showSplashScreenAt", timestamps);
    }

    /**
     * Hook run by the delayed callback and on every resume; it does nothing here.
     */
    protected void checkAndFinishStartupCallback() {}

    protected void setupPendingTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.curtain_up);
    }

    @Override
    public Resources getResources() {
        // Built once and cached: metrics come from the default display through the application
        // context, and the configuration comes from the platform resources.
        if (resources == null) {
            WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            resources = new ResourceProxy(getAssets(), dm, super.getResources().getConfiguration(), this, getDBContextType());
            resources.setRealResources(super.getResources());
        }
        return resources;
    }

    @Override
    public BitmapsCacheRetainFragment getSharedBitmapsCache() {
        if (bitmapsCacheFragment == null) {
            // The cache key is the selected event's oid, or the fixed key appTheme when no event
            // is selected, so screens for the same event find the same fragment.
            String fragmentUUID = (Event.getSelectedEventOid() != null) ? Event.getSelectedEventOid() : "appTheme";

            bitmapsCacheFragment = BitmapsCacheRetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), fragmentUUID);
        }

        return bitmapsCacheFragment;
    }

    public void updateLockState() {
        // Delegates to ScreenLocker with this activity; onCreate also calls it after the layout is
        // set.
        ScreenLocker.updateLockState(this);
    }

}
