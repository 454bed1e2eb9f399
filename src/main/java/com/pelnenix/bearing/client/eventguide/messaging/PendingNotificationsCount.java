package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The number of unread (pending) messages of each messaging channel, shared by the messaging
 * service, which counts them, and the drawer, which shows their sum as a badge.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount INSTANCE = new PendingNotificationsCount();

    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    private PendingNotificationsCount() {
    }

    public static PendingNotificationsCount getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String channel, int count) {
        counts.put(channel, count);
    }

    /**
     * @return the unread count of the channel, 0 for a channel with none counted yet.
     */
    public synchronized Integer get(String channel) {
        Integer count = counts.get(channel);
        return count == null ? 0 : count;
    }

    /**
     * @return the unread messages of all channels together.
     */
    public synchronized long aggregate() {
        long total = 0;
        for (Integer count : counts.values()) {
            total += count;
        }
        return total;
    }
}
