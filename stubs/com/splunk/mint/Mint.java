/*
 * Stand-in for the Splunk Mint crash-reporting library (com.splunk.mint.Mint), which no registry
 * serves. It keeps the session, extra data, breadcrumbs and user id as Mint does, and writes each
 * handled-exception report, with them, as one JSON line to files/mint/reports.log in the app's
 * private storage (and to logcat) instead of sending it to Splunk. Only the members the app calls.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Mint {

    private static final String TAG = "Mint";
    private static final int MAX_BREADCRUMBS = 16;

    private static Context context;
    private static String apiKey;
    private static boolean sessionActive;
    private static boolean networkMonitoring = true;
    private static String userIdentifier;
    private static final Map<String, String> extraData = new LinkedHashMap<>();
    private static final Deque<String> breadcrumbs = new ArrayDeque<>();

    private Mint() {
    }

    public static synchronized void disableNetworkMonitoring() {
        networkMonitoring = false;
    }

    /** Starts reporting with the given API key; an empty key is refused. */
    public static synchronized void initAndStartSession(Context ctx, String key) {
        if (ctx == null || key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Mint needs a context and an API key");
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        apiKey = key;
        startSession(ctx);
    }

    public static synchronized void startSession(Context ctx) {
        sessionActive = true;
        Log.i(TAG, "session started");
    }

    public static synchronized void closeSession(Context ctx) {
        sessionActive = false;
        Log.i(TAG, "session closed");
    }

    public static synchronized void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.addLast(breadcrumb);
        while (breadcrumbs.size() > MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst();
        }
    }

    public static synchronized void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    /** Records a handled exception with the given values and the current extras and breadcrumbs. */
    public static synchronized void logExceptionMap(HashMap<String, Object> map, Exception exception) {
        if (apiKey == null) {
            return;
        }
        JSONObject report = new JSONObject();
        try {
            report.put("time", System.currentTimeMillis());
            report.put("session_active", sessionActive);
            report.put("network_monitoring", networkMonitoring);
            report.put("user", userIdentifier == null ? JSONObject.NULL : userIdentifier);
            report.put("extra", new JSONObject(extraData));
            report.put("values", new JSONObject(map == null ? new HashMap<String, Object>() : map));
            report.put("breadcrumbs", new JSONArray(breadcrumbs));
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            report.put("exception", trace.toString());
        } catch (JSONException e) {
            Log.w(TAG, "report not built", e);
            return;
        }
        Log.w(TAG, report.toString());
        File dir = new File(context.getFilesDir(), "mint");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(dir, "reports.log"), true)) {
            out.write(report.toString());
            out.write('\n');
        } catch (IOException e) {
            Log.w(TAG, "report not written", e);
        }
    }
}
