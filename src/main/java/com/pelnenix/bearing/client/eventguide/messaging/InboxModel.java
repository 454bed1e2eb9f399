package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inbox list: one row per conversation, the last message of its channel, newest first.
 */
public class InboxModel extends Model<Message> {

    /** The last message of each channel added since the last clear. */
    private final Map<String, Message> lastMessages = new LinkedHashMap<String, Message>();

    /** What the list shows; replaced as a whole so the list reads a consistent one. */
    private volatile List<Message> items = Collections.emptyList();

    /**
     * Takes the last message of the history; a history without messages adds nothing, and an
     * older message than the one held for the channel is ignored.
     */
    public synchronized void addHistory(MessageHistory history) {
        List<Message> messages = history.getMessages();
        if (!messages.isEmpty()) {
            Message last = messages.get(messages.size() - 1);
            Message held = lastMessages.get(history.getChannel());
            if (held == null || held.optLong("send_date") <= last.optLong("send_date")) {
                lastMessages.put(history.getChannel(), last);
            }
        }
    }

    public synchronized void clearHistory() {
        lastMessages.clear();
        items = Collections.emptyList();
    }

    /**
     * Shows the conversations added so far, the most recent first. Every conversation is loaded
     * at once, so there is no further page to load.
     */
    @Override
    public void loadWithMore(boolean more) {
        didStartLoad();
        synchronized (this) {
            items = Collections.unmodifiableList(sortedByDate());
        }
        didFinishLoad();
    }

    private List<Message> sortedByDate() {
        List<Message> sorted = new ArrayList<Message>(lastMessages.values());
        Collections.sort(sorted, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return Long.compare(b.optLong("send_date"), a.optLong("send_date"));
            }
        });
        return sorted;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Message getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
