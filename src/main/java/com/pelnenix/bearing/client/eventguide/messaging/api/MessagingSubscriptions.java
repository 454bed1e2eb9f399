package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's messaging subscriptions in the selected event, as the messaging API answers them:
 * the PubNub credentials, the user's targeted channel and the conversation channels. The channels
 * are also kept in the event database (message_history table) for offline use.
 */
public class MessagingSubscriptions {

    private static final String TAG = MessagingSubscriptions.class.getSimpleName();

    private static final String TABLE = "message_history";
    private static final String CHANNELS_KEY = "messaging_channels";

    private final Map<String, MessagingChannel> channels = new LinkedHashMap<String, MessagingChannel>();
    private MessagingCredentials credentials;
    private String targetedChannel;

    public MessagingSubscriptions() {
    }

    MessagingSubscriptions(JSONObject json) throws JSONException {
        JSONObject credentialsJson = json.optJSONObject("credentials");
        credentials = credentialsJson != null ? new MessagingCredentials(credentialsJson) : null;
        targetedChannel = json.optString("targeted_channel", null);
        JSONArray channelsJson = json.optJSONArray("channels");
        if (channelsJson != null) {
            for (int i = 0; i < channelsJson.length(); i++) {
                MessagingChannel channel = new MessagingChannel(channelsJson.getJSONObject(i));
                channels.put(channel.getName(), channel);
            }
        }
    }

    /**
     * @return the channels by name (changes to the map change the subscriptions).
     */
    public Map<String, MessagingChannel> getChannels() {
        return channels;
    }

    public void addChannel(String name, MessagingChannel channel) {
        channels.put(name, channel);
    }

    public MessagingCredentials getCredentials() {
        return credentials;
    }

    public String getTargetedChannel() {
        return targetedChannel;
    }

    /**
     * Stores the channels in the event database, replacing those stored before.
     */
    void writeChannels() throws JSONException {
        JSONArray json = new JSONArray();
        for (MessagingChannel channel : channels.values()) {
            json.put(channel.toJSON());
        }
        ContentValues values = new ContentValues();
        values.put("key_name", CHANNELS_KEY);
        values.put("key_value", json.toString().getBytes(StandardCharsets.UTF_8));

        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        helper.createMessageHistoryTable();
        helper.delete(DBContext.DBContextType.EVENT, TABLE, "key_name = ?", new String[] { CHANNELS_KEY });
        helper.insertOrThrow(DBContext.DBContextType.EVENT, TABLE, null, values);
    }

    /**
     * Reads the channels stored by the last successful subscriptions call into these
     * subscriptions.
     *
     * @return the channels by name; empty when none are stored or they cannot be read.
     */
    public Map<String, MessagingChannel> readChannels() {
        try {
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
            helper.createMessageHistoryTable();
            Cursor cursor = helper.query(DBContext.DBContextType.EVENT, TABLE, new String[] { "key_value" },
                    "key_name = ?", new String[] { CHANNELS_KEY }, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    JSONArray json = new JSONArray(new String(cursor.getBlob(0), StandardCharsets.UTF_8));
                    for (int i = 0; i < json.length(); i++) {
                        MessagingChannel channel = new MessagingChannel(json.getJSONObject(i));
                        channels.put(channel.getName(), channel);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "readChannels", "Unable to read the stored messaging channels.", e);
        }
        return channels;
    }
}
