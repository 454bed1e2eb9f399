package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * Which part of a channel's history to retrieve. The kinds are the subclasses; see
 * MessageHistoryFilterFactory.
 */
public abstract class MessageHistoryFilter {

    private final String channel;
    private final int count;
    private final long start;

    protected MessageHistoryFilter(String channel, int count, long start) {
        this.channel = channel;
        this.count = count;
        this.start = start;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * @return the number of messages to retrieve.
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the time token after which messages are retrieved; negative for the whole history.
     */
    public long getStart() {
        return start;
    }

    /**
     * The whole history of a channel, as the chat shows it.
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter {
        public FullMessageHistoryFilter(String channel) {
            super(channel, 100, -1);
        }
    }
}
