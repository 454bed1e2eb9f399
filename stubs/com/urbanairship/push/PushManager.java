/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushManager (the push SDK is not served and its
 * push service is not reachable from here): keeps the channel id that the last channel registration
 * broadcast gave; null until one came.
 */
package com.urbanairship.push;

public class PushManager {

    private volatile String channelId;

    public String getChannelId() {
        return channelId;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
