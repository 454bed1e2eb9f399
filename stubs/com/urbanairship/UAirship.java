/*
 * Stand-in for Urban Airship's com.urbanairship.UAirship (the push SDK is not served and its push
 * service is not reachable from here): the application context that the push receiver was last
 * called in.
 */
package com.urbanairship;

import android.content.Context;

public class UAirship {

    private static Context applicationContext;

    /** Remembers the application the push service works in. */
    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context != null ? context.getApplicationContext() : null;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
