package com.pelnenix.bearing.client.eventguide.messaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control message on the user's targeted channel (the channel the messaging API names for each
 * user). A "new_channel" message announces that another attendee opened a conversation with the
 * user; its metadata names the two users.
 */
public class TargetedMessage {

    public enum TargetedMessageType {
        NEW_CHANNEL("new_channel");

        private final String value;

        TargetedMessageType(String value) {
            this.value = value;
        }

        static TargetedMessageType fromValue(String value) {
            for (TargetedMessageType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The metadata of a NEW_CHANNEL message: who opened the channel and for whom.
     */
    public static class NewChannelMetadata {
        private final JSONObject json;

        NewChannelMetadata(JSONObject json) {
            this.json = json;
        }

        public String getSenderOid() throws JSONException {
            return json.getString("sender_oid");
        }

        public String getReceiverOid() throws JSONException {
            return json.getString("receiver_oid");
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    private final JSONObject json;

    public TargetedMessage(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("undefined targeted message");
        }
        this.json = json;
    }

    /**
     * @return the type, or null for a type this app does not know.
     */
    public TargetedMessageType getMessageType() throws JSONException {
        return TargetedMessageType.fromValue(json.getString("type"));
    }

    /**
     * @return the metadata of the message's type (NewChannelMetadata for NEW_CHANNEL).
     */
    public Object getMetadata() throws JSONException {
        JSONObject metadata = json.getJSONObject("metadata");
        return getMessageType() == TargetedMessageType.NEW_CHANNEL ? new NewChannelMetadata(metadata) : metadata;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
