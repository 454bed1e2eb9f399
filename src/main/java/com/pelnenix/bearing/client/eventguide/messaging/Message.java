package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message on a messaging channel. It is the JSON object that is published to the channel:
 * "channel", "text", "sender_oid", "receiver_oid", "event_oid" and "send_date" in milliseconds.
 */
public class Message extends JSONObject {

    private static final String CHANNEL = "channel";
    private static final String TEXT = "text";
    private static final String SENDER_OID = "sender_oid";
    private static final String RECEIVER_OID = "receiver_oid";
    private static final String EVENT_OID = "event_oid";
    private static final String SEND_DATE = "send_date";

    /**
     * Whether the current user sent or received a message. The values are the chat list's view
     * types.
     */
    public enum Type {
        SENT(0),
        RECEIVED(1);

        private final int val;

        Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    public Message(String channel, JSONObject json) throws JSONException {
        super(json.toString());
        put(CHANNEL, channel);
    }

    public Message(String channel, String text, String senderOid, String receiverOid, String eventOid) throws JSONException {
        put(CHANNEL, channel);
        put(TEXT, text);
        put(SENDER_OID, senderOid);
        put(RECEIVER_OID, receiverOid);
        put(EVENT_OID, eventOid);
        put(SEND_DATE, System.currentTimeMillis());
    }

    public String getChannel() throws JSONException {
        return getString(CHANNEL);
    }

    public String getText() throws JSONException {
        return getString(TEXT);
    }

    public String getSenderOid() throws JSONException {
        return getString(SENDER_OID);
    }

    /**
     * @return the send date in milliseconds since the epoch.
     */
    public long getSendDate() throws JSONException {
        return getLong(SEND_DATE);
    }

    /**
     * @return the participant of the message who is not the given user.
     */
    public String getOtherOid(String userOid) throws JSONException {
        String sender = getString(SENDER_OID);
        return sender.equals(userOid) ? optString(RECEIVER_OID, null) : sender;
    }

    /**
     * @return SENT when the current user is the sender, else RECEIVED.
     */
    public Type getType() {
        String sender = optString(SENDER_OID, null);
        return sender != null && sender.equals(User.getInstance().getOid()) ? Type.SENT : Type.RECEIVED;
    }
}
