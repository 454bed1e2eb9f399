package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The history of one messaging channel as PubNub's history call answers it:
 * [[message, ...], start time token, end time token], messages oldest first. A history is kept
 * locally per channel and other user in the event database's message_history table, so it can be
 * shown offline.
 */
public class MessageHistory {

    private static final String TAG = MessageHistory.class.getSimpleName();

    private static final String TABLE = "message_history";

    private final String channel;
    private JSONArray history = new JSONArray();
    private long start;
    private long end;
    private boolean valid;

    /**
     * An empty history, to be filled by read().
     */
    public MessageHistory(String channel) {
        this.channel = channel;
    }

    public MessageHistory(String channel, String json) {
        this(channel);
        parse(json);
    }

    /**
     * @return a valid history of the channel without messages.
     */
    public static MessageHistory emptyHistory(String channel) {
        return new MessageHistory(channel, "[[],0,0]");
    }

    private void parse(String json) {
        try {
            JSONArray array = new JSONArray(json);
            history = array.getJSONArray(0);
            start = array.optLong(1);
            end = array.optLong(2);
            valid = true;
        } catch (JSONException e) {
            CCLogger.warn(TAG, "parse", "Invalid history for channel = " + channel + ": " + json);
            history = new JSONArray();
            valid = false;
        }
    }

    public String getChannel() {
        return channel;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * @return the time token of the first message.
     */
    public long getStart() {
        return start;
    }

    /**
     * @return the time token of the last message.
     */
    public long getEnd() {
        return end;
    }

    /**
     * @return the raw messages, oldest first.
     */
    public JSONArray getHistory() {
        return history;
    }

    /**
     * @return the chat messages of the history, oldest first; entries that are no chat message are
     * left out.
     */
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<Message>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject json = history.optJSONObject(i);
            if (json != null) {
                try {
                    messages.add(new Message(channel, json));
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "getMessages", "Skipping message = " + json);
                }
            }
        }
        return messages;
    }

    /**
     * @return the number of messages the given user received (sent by someone else), or null for
     * an invalid history.
     */
    public Integer getReceivedMessagesCount(String userOid) {
        if (!valid) {
            return null;
        }
        int count = 0;
        for (Message message : getMessages()) {
            String sender = message.optString("sender_oid", null);
            if (sender != null && !sender.equals(userOid)) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return a history holding only the last message (none if this one has none).
     */
    public MessageHistory getTruncatedHistory() {
        MessageHistory truncated = new MessageHistory(channel);
        truncated.valid = valid;
        truncated.start = end;
        truncated.end = end;
        if (history.length() > 0) {
            truncated.history.put(history.opt(history.length() - 1));
        }
        return truncated;
    }

    /**
     * Adds a message received or sent after the history was retrieved. Its send date stands in for
     * its time token.
     */
    void append(Message message) throws JSONException {
        history.put(message);
        end = Math.max(end, message.getSendDate() * 10000L);
        valid = true;
    }

    private String key(String userOid) {
        return channel + "/" + userOid;
    }

    /**
     * Replaces this history with the one stored for the channel and the other user; leaves it
     * empty when none is stored.
     */
    public void read(String userOid) throws Exception {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        helper.createMessageHistoryTable();
        Cursor cursor = helper.query(DBContext.DBContextType.EVENT, TABLE, new String[] { "key_value" },
                "key_name = ?", new String[] { key(userOid) }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                parse(new String(cursor.getBlob(0), StandardCharsets.UTF_8));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores this history for the channel and the other user, replacing the one stored before.
     */
    public void write(String userOid) throws Exception {
        JSONArray json = new JSONArray().put(history).put(start).put(end);
        ContentValues values = new ContentValues();
        values.put("key_name", key(userOid));
        values.put("key_value", json.toString().getBytes(StandardCharsets.UTF_8));

        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        helper.createMessageHistoryTable();
        helper.delete(DBContext.DBContextType.EVENT, TABLE, "key_name = ?", new String[] { key(userOid) });
        helper.insertOrThrow(DBContext.DBContextType.EVENT, TABLE, null, values);
    }
}
