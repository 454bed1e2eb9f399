/*
 * Stand-in for Urban Airship's com.urbanairship.UAirship (the push SDK is not served and its push
 * service is not reachable from here): the application context that the push receiver was last
 * called in, and its push manager (the channel id of the last channel registration).
 */
package com.urbanairship;

import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static Context applicationContext;
    private static final UAirship instance = new UAirship();
    private final PushManager pushManager = new PushManager();

    public static UAirship shared() {
        return instance;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    /** Remembers the application the push service works in. */
    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context != null ? context.getApplicationContext() : null;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
