package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Something the user made about a record (entity_table_name / entity_record_oid): a note, a
 * photo, a check-in or a share, told apart by share_type. A photo's file is at attachment_path
 * until it is uploaded (attachment_status). Deleted items keep their row with status "deleted"
 * until the deletion is synced. The up-sync sends it wrapped as "note", "checkin" or "share".
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable, IUpSyncable {

    public enum ShareType {
        NOTE,
        PHOTO,
        CHECKIN,
        ENTITY,
        ONE_TAP_LINKEDIN
    }

    public enum Status {
        active,
        deleted
    }

    public enum AttachmentStatus {
        PENDING,
        UPLOADING,
        UPLOADED,
        UPLOADING_FAILED
    }

    /** State of the link between the user and a social network account of a contact. */
    public enum ConnectedStatus {
        CONNECTED("connected"),
        PENDING("pending"),
        NOT_CONNECTED("not_connected"),
        EXTERNAL("external"),
        UNDEFINED("undefined");

        private final String value;

        ConnectedStatus(String value) {
            this.value = value;
        }

        /** The status as the hub writes it. */
        public String getValue() {
            return value;
        }

        /** The status the hub names ("connected", "pending", ...); UNDEFINED for anything else. */
        public static ConnectedStatus statusFor(String status) {
            for (ConnectedStatus connectedStatus : values()) {
                if (connectedStatus.value.equalsIgnoreCase(String.valueOf(status).trim())) {
                    return connectedStatus;
                }
            }
            return UNDEFINED;
        }

        /** A missing connection is NOT_CONNECTED; otherwise its stored status decides. */
        public static ConnectedStatus statusFor(SocialConnection connection) {
            return connection == null ? NOT_CONNECTED : statusFor(connection.getStatus());
        }
    }

    /** The parts of a connection request, under their keys in the request body. */
    public enum RequestDataType {
        SUBJECT("subject"),
        MESSAGE("message");

        private final String key;

        RequestDataType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The tables whose records have a page of their own in the online event guide, with the
     * singular path segment of that page ("activities" gives "activity").
     */
    public enum TableNameProvider {
        ACTIVITIES("activities", "activity"),
        PEOPLE("people", "person"),
        ORGANIZATIONS("organizations", "organization"),
        LOCATIONS("locations", "location"),
        PAGES("pages", "page"),
        ATTENDEES("attendees", "attendee");

        private final String tableName;
        private final String singularForm;

        TableNameProvider(String tableName, String singularForm) {
            this.tableName = tableName;
            this.singularForm = singularForm;
        }

        public String getSingularForm() {
            return singularForm;
        }

        /** Null for a table without such a page. */
        public static TableNameProvider providerFor(String tableName) {
            for (TableNameProvider provider : values()) {
                if (provider.tableName.equals(tableName)) {
                    return provider;
                }
            }
            return null;
        }
    }

    /** The user's note about a record. */
    public static class NoteFactory {

        /** The record's note that is not deleted, or null. */
        public static CompassItem findWithEntityTableNameAndEntityOid(String tableName, String oid) {
            return SyncObject.findFirstByCriteria(CompassItem.class,
                    "entity_table_name = ? AND entity_record_oid = ? AND share_type = ? AND (status IS NULL OR status != ?)",
                    new String[]{String.valueOf(tableName), String.valueOf(oid), ShareType.NOTE.name(), Status.deleted.name()});
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("share_type", String.class);
        toReturn.put("status", String.class);
        toReturn.put("message", String.class);
        toReturn.put("text", String.class);
        toReturn.put("tag", String.class);
        toReturn.put("attachment_path", String.class);
        toReturn.put("attachment_url", String.class);
        toReturn.put("attachment_status", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public ShareType getShareType() {
        String shareType = getAsString("share_type");
        return shareType == null ? null : ShareType.valueOf(shareType);
    }

    public void setShareType(ShareType shareType) {
        put("share_type", shareType == null ? null : shareType.name());
    }

    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        put("status", status == null ? null : status.name());
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public String getText() {
        return getAsString("text");
    }

    public void setText(String text) {
        put("text", text);
    }

    public String getTag() {
        return getAsString("tag");
    }

    public void setTag(String tag) {
        put("tag", tag);
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentPath(String attachmentPath) {
        put("attachment_path", attachmentPath);
    }

    public String getAttachmentUrl() {
        return getAsUrl("attachment_url");
    }

    public void setAttachmentUrl(String attachmentUrl) {
        put("attachment_url", attachmentUrl);
    }

    public String getAttachmentStatus() {
        return getAsString("attachment_status");
    }

    /** Stored at once: the upload state must survive the screen that started the upload. */
    public void setAttachmentStatus(AttachmentStatus attachmentStatus) {
        put("attachment_status", attachmentStatus == null ? null : attachmentStatus.name());
        if (getOid() != null) {
            save();
        }
    }

    @Override
    public JSONObject getSyncable() {
        ShareType type = getShareType();
        return AggregateDeserializer.toJSON(this, type == ShareType.NOTE ? "note" : type == ShareType.CHECKIN ? "checkin" : "share");
    }

    /** A deletion the hub took removes the row; otherwise the item takes the oid the hub gave it. */
    @Override
    public void onSyncSuccess(Object object) {
        if (Status.deleted.name().equals(getStatus())) {
            delete();
            return;
        }
        JSONObject reply = object instanceof JSONObject ? (JSONObject) object : null;
        JSONObject stored = reply == null || reply.length() != 1 ? null : reply.optJSONObject(reply.keys().next());
        String oid = stored == null ? null : stored.optString("oid", null);
        if (oid != null && !oid.equals(getOid())) {
            updateWithNewOid(oid);
        }
    }

    @Override
    public String toString() {
        return "CompassItem " + getFormattedValues("oid", "share_type", "entity_table_name", "entity_record_oid", "attachment_status");
    }

    public CompassItem() {
        super();
    }

    private CompassItem(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        @Override
        public CompassItem createFromParcel(Parcel in) {
            return new CompassItem(in);
        }

        @Override
        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };
}
