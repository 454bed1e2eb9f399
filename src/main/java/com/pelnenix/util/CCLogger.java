/*
 * Each of the four levels (debug, verbose, warn, error) has the same five overloads, and each
 * overload ends in one android.util.Log call at its level. Tags pass through tagOf and
 * method-plus-message pairs through compose, so a null or empty argument never reaches Log as is.
 * The Class overloads forward the class's simple name as the tag.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Static logging wrapper over android.util.Log. Messages are written as "method: message" under the
 * caller's tag; callers gate their calls with the flags in {@link DebugConstants}.
 */
public final class CCLogger {

    private static final String DEFAULT_TAG = "Pelnenix";

    private CCLogger() {
    }

    /**
     * A null or empty method leaves just the message, which String.valueOf turns into "null" when
     * it is null. With a method, ("load", "done") gives "load: done", and a null msg gives "load:
     * null".
     */
    private static String compose(String method, String msg) {
        return method == null || method.isEmpty() ? String.valueOf(msg) : method + ": " + msg;
    }

    /**
     * A null or empty tag falls back to DEFAULT_TAG, so no entry is logged without a tag.
     */
    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? DEFAULT_TAG : tag;
    }

    /**
     * The one-argument forms always use DEFAULT_TAG and skip compose.
     */
    public static void log(String msg) { Log.d(DEFAULT_TAG, String.valueOf(msg)); }
    public static void log(String tag, String msg) { Log.d(tagOf(tag), String.valueOf(msg)); }
    public static void log(String tag, String method, String msg) { Log.d(tagOf(tag), compose(method, msg)); }
    /**
     * The Throwable goes to Log's three-argument form, which appends its stack trace to the entry.
     */
    public static void log(String tag, String method, String msg, Throwable t) { Log.d(tagOf(tag), compose(method, msg), t); }
    /**
     * c must not be null, since getSimpleName is called on it directly. An anonymous class has an
     * empty simple name, so tagOf logs it under DEFAULT_TAG.
     */
    public static void log(Class<?> c, String method, String msg) { log(c.getSimpleName(), method, msg); }

    public static void verbose(String msg) { Log.v(DEFAULT_TAG, String.valueOf(msg)); }
    public static void verbose(String tag, String msg) { Log.v(tagOf(tag), String.valueOf(msg)); }
    public static void verbose(String tag, String method, String msg) { Log.v(tagOf(tag), compose(method, msg)); }
    public static void verbose(String tag, String method, String msg, Throwable t) { Log.v(tagOf(tag), compose(method, msg), t); }
    public static void verbose(Class<?> c, String method, String msg) { verbose(c.getSimpleName(), method, msg); }

    public static void warn(String msg) { Log.w(DEFAULT_TAG, String.valueOf(msg)); }
    public static void warn(String tag, String msg) { Log.w(tagOf(tag), String.valueOf(msg)); }
    public static void warn(String tag, String method, String msg) { Log.w(tagOf(tag), compose(method, msg)); }
    public static void warn(String tag, String method, String msg, Throwable t) { Log.w(tagOf(tag), compose(method, msg), t); }
    public static void warn(Class<?> c, String method, String msg) { warn(c.getSimpleName(), method, msg); }

    public static void error(String msg) { Log.e(DEFAULT_TAG, String.valueOf(msg)); }
    public static void error(String tag, String msg) { Log.e(tagOf(tag), String.valueOf(msg)); }
    public static void error(String tag, String method, String msg) { Log.e(tagOf(tag), compose(method, msg)); }
    public static void error(String tag, String method, String msg, Throwable t) { Log.e(tagOf(tag), compose(method, msg), t); }
    public static void error(Class<?> c, String method, String msg) { error(c.getSimpleName(), method, msg); }
}
