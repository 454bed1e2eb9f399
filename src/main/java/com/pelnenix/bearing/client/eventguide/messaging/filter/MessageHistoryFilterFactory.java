package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.util.CCLogger;

/**
 * Turns the filter types of the messaging service's protocol into history filters and back:
 * 0 the full history (chat), 1 the pending messages (unread counts), 2 the last message (inbox).
 */
public final class MessageHistoryFilterFactory {

    private static final String TAG = MessageHistoryFilterFactory.class.getSimpleName();

    public static final int FULL = 0;
    public static final int PENDING = 1;
    public static final int LAST = 2;

    private MessageHistoryFilterFactory() {
    }

    /**
     * @return the filter of the type for the channel, or null for no channel or an unknown type.
     */
    public static MessageHistoryFilter filterFromType(MessagingChannel channel, int type) {
        if (channel == null) {
            return null;
        }
        switch (type) {
            case FULL:
                return new MessageHistoryFilter.FullMessageHistoryFilter(channel.getName());
            case PENDING:
                return new PendingMessagesHistoryFilter(channel.getName(), lastReadTimetoken(channel));
            case LAST:
                return new LastMessageHistoryFilter(channel.getName());
            default:
                return null;
        }
    }

    public static int typeForFilter(MessageHistoryFilter filter) {
        if (filter instanceof PendingMessagesHistoryFilter) {
            return PENDING;
        } else if (filter instanceof LastMessageHistoryFilter) {
            return LAST;
        }
        return FULL;
    }

    /**
     * The end of the history last stored for the channel (what the user has seen in the chat), or
     * -1 when none is stored, so that every message counts as pending.
     */
    private static long lastReadTimetoken(MessagingChannel channel) {
        long start = -1;
        for (MessagingUser user : channel.getUsers()) {
            MessageHistory stored = new MessageHistory(channel.getName());
            try {
                stored.read(user.getOid());
                if (stored.isValid()) {
                    start = Math.max(start, stored.getEnd());
                }
            } catch (Exception e) {
                CCLogger.warn(TAG, "lastReadTimetoken", "Unable to read stored history of channel = " + channel + ": " + e);
            }
        }
        return start;
    }
}
