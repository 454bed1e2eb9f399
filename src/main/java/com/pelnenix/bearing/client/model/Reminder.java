package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A reminder the user set for a record of an event (a session, a schedule item): when it fires,
 * and the start, title and text of the record it reminds of.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject implements Parcelable {

    /** Minutes before the start for the choices of the reminder list; choice 0 is "no reminder". */
    private static final int[] INTERVAL_MINUTES = {0, 5, 15, 30, 60};

    public Reminder() {
        super();
    }

    public Reminder(String eventOid, IRemindable remindable, Date fireDate) {
        this();
        put("event_oid", eventOid);
        updateWithRemindable(remindable, fireDate);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("fire_date", Date.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("reminder_title", String.class);
        toReturn.put("reminder_text", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getEventOid() { return getAsString("event_oid"); }

    public String getEntityTableName() { return getAsString("entity_table_name"); }

    public String getEntityRecordOid() { return getAsString("entity_record_oid"); }

    public Date getFireDate() { return getAsUTCDate("fire_date"); }

    public Date getStartDatetime() { return getAsUTCDate("start_datetime"); }

    public String getReminderTitle() { return getAsString("reminder_title"); }

    public String getReminderText() { return getAsString("reminder_text"); }

    /** Takes the record, start, title and text from the remindable, and the fire date. */
    public void updateWithRemindable(IRemindable remindable, Date fireDate) {
        put("entity_table_name", remindable.getTableName());
        put("entity_record_oid", remindable.getOid());
        putUTC("start_datetime", remindable.getStartDatetime());
        put("reminder_title", remindable.getReminderTitle());
        put("reminder_text", remindable.getReminderText());
        putUTC("fire_date", fireDate);
    }

    /** The minutes before the start for a choice of the reminder list (0 for none or unknown). */
    public static int reminderIntervalMinutesForIndex(int index) {
        return index >= 0 && index < INTERVAL_MINUTES.length ? INTERVAL_MINUTES[index] : 0;
    }

    public static Reminder reminderForRemindable(IRemindable remindable) {
        if (remindable == null || remindable.getOid() == null) {
            return null;
        }
        return SyncObject.findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{String.valueOf(remindable.getTableName()), remindable.getOid()});
    }

    public static boolean reminderExistsFor(IRemindable remindable) {
        return reminderForRemindable(remindable) != null;
    }

    /**
     * After a sync, moves each reminder of the event with its record (same time before the new
     * start, new title and text). The record is the schedule item with the reminder's oid (a
     * schedule item of a session reports the session's table), else the record of the reminder's
     * table; a reminder whose record is not found is left as it is.
     */
    public static void updateAllReminders(String eventOid) {
        List<Reminder> reminders = SyncObject.findByCriteria(Reminder.class, "event_oid = ?", new String[]{String.valueOf(eventOid)});
        Class<? extends SyncObject> scheduleItems = EntityMetadata.modelClassForTableName("schedule_items", false);
        for (Reminder reminder : reminders) {
            SyncObject record = scheduleItems == null ? null : SyncObject.findFirstByOid(scheduleItems, reminder.getEntityRecordOid());
            if (record == null) {
                Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(reminder.getEntityTableName(), false);
                record = clazz == null ? null : SyncObject.findFirstByOid(clazz, reminder.getEntityRecordOid());
            }
            if (!(record instanceof IRemindable) || ((IRemindable) record).getStartDatetime() == null) {
                continue;
            }
            IRemindable remindable = (IRemindable) record;
            Date oldStart = reminder.getStartDatetime();
            Date oldFire = reminder.getFireDate();
            long offset = oldStart != null && oldFire != null ? oldStart.getTime() - oldFire.getTime() : 0;
            reminder.updateWithRemindable(remindable, new Date(remindable.getStartDatetime().getTime() - offset));
            reminder.save();
        }
    }

    private Reminder(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
