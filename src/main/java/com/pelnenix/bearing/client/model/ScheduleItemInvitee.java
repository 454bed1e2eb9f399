package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A person (by ident) invited to a schedule item of another user (a meeting), with their answer.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements IUpSyncable {

    /** The invitee's answer, stored as "accepted", "declined" or "pending". */
    public enum State {
        ACCEPTED,
        DECLINED,
        PENDING;

        public String value() {
            return name().toLowerCase(Locale.US);
        }

        /** The state as shown to the user: "Accepted", "Declined", "Pending". */
        public String displayValue() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.US);
        }

        /** The state stored as value; null for anything else. */
        public static State stateFor(String value) {
            for (State state : values()) {
                if (state.value().equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return null;
        }
    }

    public interface AssociatedScheduleItemCallback {
        void onCallback(ScheduleItem item);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("schedule_item_oid", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("state", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getScheduleItemOid() { return getAsString("schedule_item_oid"); }

    public void setScheduleItemOid(String scheduleItemOid) { put("schedule_item_oid", scheduleItemOid); }

    public String getIdent() { return getAsString("ident"); }

    public void setIdent(String ident) { put("ident", ident); }

    public State getState() {
        return State.stateFor(getAsString("state"));
    }

    public void setState(State state) {
        put("state", state == null ? null : state.value());
    }

    /** Sets the answer and saves the invitee. */
    public long saveWithState(State state) {
        setState(state);
        return save();
    }

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        return SyncObject.findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?",
                new String[]{String.valueOf(ident), String.valueOf(scheduleItemOid)});
    }

    /** Looks the invitee's schedule item up off the main thread and hands it (or null) to the callback. */
    public void getAssociatedScheduleItem(final AssociatedScheduleItemCallback callback) {
        new AsyncTask<Void, Void, ScheduleItem>() {
            @Override
            protected ScheduleItem doInBackground(Void... params) {
                return SyncObject.findFirstByOid(ScheduleItem.class, getScheduleItemOid());
            }

            @Override
            protected void onPostExecute(ScheduleItem item) {
                if (callback != null) {
                    callback.onCallback(item);
                }
            }
        }.execute();
    }

    /** The invitee as the hub takes it: {"schedule_item_invitee": {...}}. */
    @Override
    public JSONObject getSyncable() {
        JSONObject jsonObject = AggregateDeserializer.toJSON(this, "schedule_item_invitee");
        JSONObject invitee = jsonObject.optJSONObject("schedule_item_invitee");
        if (invitee != null) {
            invitee.remove("updated_at");
            invitee.remove("created_at");
        }
        return jsonObject;
    }

    /** Takes the oid the hub gave a new invitee (the reply's invitee, or the first of an array). */
    @Override
    public void onSyncSuccess(Object object) {
        JSONObject result = object instanceof JSONArray ? ((JSONArray) object).optJSONObject(0)
                : object instanceof JSONObject ? (JSONObject) object : null;
        SyncObject synced = result == null ? null : AggregateDeserializer.fromJSON(ScheduleItemInvitee.class, result);
        if (synced != null && synced.getOid() != null && !synced.getOid().equals(getOid())) {
            updateWithNewOid(synced.getOid());
        }
    }

    @Override
    public String toString() {
        return "ScheduleItemInvitee " + getFormattedValues("oid", "schedule_item_oid", "ident", "state");
    }
}
