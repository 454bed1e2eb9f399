package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * The messages of a channel newer than the given time token (those not read yet); a negative start
 * means the whole history.
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter {

    public PendingMessagesHistoryFilter(String channel, long start) {
        super(channel, 100, start);
    }
}
