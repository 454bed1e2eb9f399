/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushMessage (the push SDK is not served): a
 * received push, kept as the Bundle of extras it arrived with. Only the members the app calls.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    /** The extra that holds the notification text. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle == null ? new Bundle() : new Bundle(pushBundle);
    }

    /** All extras of the push. */
    public Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }

    /** The notification text, or null. */
    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    @Override
    public String toString() {
        return "PushMessage " + pushBundle;
    }
}
