package com.pelnenix.bearing.client.model;

import android.os.Bundle;

import com.pelnenix.util.date.DateUtility;
import com.urbanairship.push.PushMessage;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * A message the event sent to the user (by push), with the page it opens (nx_url), kept in the
 * event's database and marked read or unread. Screens that show the unread count observe state
 * changes.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    /** Stored as "unread" or "read". */
    public enum NotificationState {
        UNREAD,
        READ;

        public String value() {
            return name().toLowerCase(Locale.US);
        }

        /** How many notifications of the selected event are in this state. */
        public int getCount() {
            return (int) SyncObject.getCount(Notification.class, "state = '" + value() + "'");
        }
    }

    /** Tells the registered observers that a notification changed state. */
    public static class NotificationStateChangedObservable extends Observable {
        void stateChanged(Notification notification) {
            setChanged();
            notifyObservers(notification);
        }
    }

    private static final NotificationStateChangedObservable observable = new NotificationStateChangedObservable();

    public static void registerStateChangeObserver(Observer observer) {
        if (observer != null) {
            observable.addObserver(observer);
        }
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("message", String.class);
        toReturn.put("nx_url", String.class);
        toReturn.put("published_at", Date.class);
        toReturn.put("state", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getEventOid() { return getAsString("event_oid"); }

    public String getMessage() { return getAsString("message"); }

    public String getNxUrl() { return getAsString("nx_url"); }

    public Date getPublishedAt() { return getAsUTCDate("published_at"); }

    /** UNREAD unless marked read. */
    public NotificationState getState() {
        return NotificationState.READ.value().equals(getAsString("state")) ? NotificationState.READ : NotificationState.UNREAD;
    }

    /** Stores the new state and tells the observers. */
    public void saveWithState(NotificationState state) {
        put("state", state.value());
        save();
        observable.stateChanged(this);
    }

    /**
     * The notification a push carries: its extras name the event (event_oid), the page (nx_url),
     * the publication time (published_at) and the notification's oid; the text is the alert.
     */
    public static Notification fromPushNotification(PushMessage pushMessage) {
        Bundle extras = pushMessage.getPushBundle();
        Notification notification = new Notification();
        notification.setOid(extras.getString("oid"));
        notification.put("event_oid", extras.getString("event_oid"));
        notification.put("nx_url", extras.getString("nx_url"));
        notification.put("message", pushMessage.getAlert());
        String publishedAt = extras.getString("published_at");
        notification.putUTC("published_at", publishedAt == null ? new Date() : DateUtility.stringToDate(publishedAt));
        notification.put("state", NotificationState.UNREAD.value());
        return notification;
    }
}
