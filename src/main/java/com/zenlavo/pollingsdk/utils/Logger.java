package com.zenlavo.pollingsdk.utils;

import android.util.Log;

/**
 * Log switches of the polling SDK. Callers test the switch before building a message, so a
 * disabled level costs nothing.
 */
public class Logger {
    public static boolean V = false;
    public static boolean D = false;
    public static boolean E = true;
    public static boolean WTF = true;

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void wtf(String tag, String msg, Throwable t) {
        Log.wtf(tag, msg, t);
    }
}
