package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * The last message of a channel, as the inbox shows it.
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter {

    public LastMessageHistoryFilter(String channel) {
        super(channel, 1, -1);
    }
}
