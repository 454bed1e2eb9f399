package com.pelnenix.util;

import android.os.Debug;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Method tracing for performance checks (used when DebugConstants.DEBUG_PERFORMANCE is on).
 * startMethodTracing(name) starts a platform trace file of that name (one trace at a time) and
 * notes the start time; stopMethodTracing(name) ends that trace and logs the time it took. A stop
 * for a name that was never started is logged and otherwise ignored.
 */
public final class PerformanceLogger {

    private static final String TAG = PerformanceLogger.class.getSimpleName();
    private static final Map<String, Long> startTimes = new HashMap<>();
    private static String tracing = null;

    private PerformanceLogger() {
    }

    public static synchronized void startMethodTracing(String name) {
        startTimes.put(name, SystemClock.elapsedRealtime());
        if (tracing == null) {
            tracing = name;
            Debug.startMethodTracing(name);
        }
        CCLogger.verbose(TAG, "startMethodTracing", name);
    }

    public static synchronized void stopMethodTracing(String name) {
        Long start = startTimes.remove(name);
        if (name != null && name.equals(tracing)) {
            Debug.stopMethodTracing();
            tracing = null;
        }
        if (start == null) {
            CCLogger.warn(TAG, "stopMethodTracing", String.format("%s was not started", name));
        } else {
            CCLogger.verbose(TAG, "stopMethodTracing", String.format("%s took %d ms", name, SystemClock.elapsedRealtime() - start));
        }
    }
}
