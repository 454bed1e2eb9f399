/*
 * Declares the columns of an event notification row on top of the inherited sync fields, reads
 * them back as stored strings, and derives the row's age in seconds, minutes and hours. It can
 * pass between Android components as a Parcelable, rebuilt through CREATOR.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A row of the event's notification list: a message of the event (entity_table_name
 * "notifications", with an optional page to open) or a session about to start
 * (entity_table_name "activities", with its name and start). Its age counts from created_at.
 */
@DatabaseTable(tableName = "event_notifications")
public class EventNotification extends SyncObject implements Parcelable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The inherited columns come first; the LinkedHashMap keeps them ahead of these six in
        // insertion order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("event_message", String.class);
        toReturn.put("notification_url", String.class);
        toReturn.put("activity_name", String.class);
        toReturn.put("activity_start_datetime", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Built from the same map, so the names always match the declared columns.
        return propertyNamesAndTypes().keySet();
    }

    public String getEntityTableName() { return getAsString("entity_table_name"); }

    public String getEntityRecordOid() { return getAsString("entity_record_oid"); }

    public String getEventMessage() { return getAsString("event_message"); }

    public String getNotificationUrl() { return getAsString("notification_url"); }

    public String getActivityName() { return getAsString("activity_name"); }

    /** The session's start as stored (database date text). */
    public String getActivityStartDateTime() { return getAsString("activity_start_datetime"); }

    public long getElapsedTimeInSecondsSinceCreation() {
        Date createdAt = getCreatedAt();
        // A row without created_at counts as zero seconds old rather than failing.
        return createdAt == null ? 0 : DateUtility.getElapsedTimeInSecondsSinceCreation(createdAt, false);
    }

    public long getElapsedTimeInMinutesSinceCreation() {
        // Integer division truncates, so 119 seconds gives 1 minute.
        return getElapsedTimeInSecondsSinceCreation() / 60;
    }

    public long getElapsedTimeInHoursSinceCreation() {
        // Also truncated, so 7199 seconds gives 1 hour and anything under 3600 gives 0.
        return getElapsedTimeInSecondsSinceCreation() / 3600;
    }

    public EventNotification() {
        super();
    }

    /**
     * The parcel is read entirely by the SyncObject constructor, since this class adds no fields
     * of its own.
     */
    private EventNotification(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild notifications from a parcel, through the private constructor.
     */
    public static final Parcelable.Creator<EventNotification> CREATOR = new Parcelable.Creator<EventNotification>() {
        @Override
        public EventNotification createFromParcel(Parcel in) {
            return new EventNotification(in);
        }

        @Override
        public EventNotification[] newArray(int size) {
            return new EventNotification[size];
        }
    };
}
