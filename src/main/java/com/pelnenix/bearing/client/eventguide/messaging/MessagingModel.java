package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.global.model.list.Model;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * The messages of one conversation for the chat list: the channel's history plus the messages
 * received or sent since, oldest first.
 */
public class MessagingModel extends Model<Message> {

    private static final String TAG = MessagingModel.class.getSimpleName();

    private MessageHistory history;

    /** What the list shows; replaced as a whole so the list reads a consistent one. */
    private volatile List<Message> items = Collections.emptyList();

    public synchronized void setHistory(MessageHistory history) {
        this.history = history;
    }

    public synchronized MessageHistory getHistory() {
        return history;
    }

    /**
     * Shows the messages of the history. All of a channel's history is retrieved at once, so
     * there is no further page to load.
     */
    @Override
    public void loadWithMore(boolean more) {
        didStartLoad();
        synchronized (this) {
            items = history == null ? Collections.<Message>emptyList() : Collections.unmodifiableList(history.getMessages());
        }
        didFinishLoad();
    }

    /**
     * Adds a message received or sent on the channel.
     *
     * @return false when the list already holds it (same sender, send date and text).
     */
    public synchronized boolean add(Message message) {
        for (Message item : items) {
            if (isSame(item, message)) {
                return false;
            }
        }
        try {
            if (history == null) {
                history = MessageHistory.emptyHistory(message.getChannel());
            }
            history.append(message);
        } catch (JSONException e) {
            CCLogger.error(TAG, "add", "Unable to add message = " + message, e);
            return false;
        }
        List<Message> added = new ArrayList<Message>(items);
        added.add(message);
        items = Collections.unmodifiableList(added);
        didChange();
        return true;
    }

    private static boolean isSame(Message a, Message b) {
        return a.optLong("send_date") == b.optLong("send_date")
                && a.optString("sender_oid").equals(b.optString("sender_oid"))
                && a.optString("text").equals(b.optString("text"));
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
