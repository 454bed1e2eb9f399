/*
 * Stores a calendar entry through SyncObject's key-value storage and can link it, via
 * entity_table_name and entity_record_oid, to an Activity whose name, times and location it
 * copies. Server JSON is read through the aggregate deserializer, using a fixed key map and a
 * post-step that fills missing values from the linked Activity and marks the item added. Upward
 * sync sends a pruned schedule_item JSON and, on success, takes the server's note and oid back
 * into this object. Invitee questions run on AsyncTask background threads and answer through
 * callback interfaces, with two fields caching earlier answers. Parcel support and reminder title
 * and text are built from the same stored values.
 */
package com.pelnenix.bearing.client.model;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The associated schedule database table class
 */
@DatabaseTable(tableName="schedule_items") 
public class ScheduleItem extends SyncObject implements Parcelable, IRemindable, AggregateMappable, IUpSyncable {
    public static final String TAG = ScheduleItem.class.getSimpleName();

    /**
     * setStatus stores the constant's name as text in the status column, and getStatus returns
     * that text, not the enum.
     */
    public enum Status {
        added,
        deleted,
        updated;
    }    

    /**
     * The first argument says whether invitee rows exist. The second is true when the answer came
     * from the cache or the caller's persisted flag, and false when it came from a fresh query.
     */
    public interface HasInviteesCallback {
        void onCallback(boolean hasInvitees, boolean persisted);
    }

    public interface GetResponseStateCallback {
        void onCallback(ScheduleItemInvitee.State state);
    }
    
    public interface InviteeCountCallback {
        void onCallback(int inviteeCount);
    }

    public ScheduleItem(){       
    }

    /**
     * Rebuilds the item through SyncObject's parcel constructor; CREATOR calls this.
     */
    public ScheduleItem( Parcel in){
       super(in);
    }
    
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Appends this table's columns after the parent's. Dates are typed Date and flags Boolean,
        // and the order of the puts fixes the order of the keys.
        LinkedHashMap<String, Class<?>>  toReturn =  super.propertyNamesAndTypes();
        toReturn.put("name",String.class);     
        toReturn.put("entity_table_name",String.class);     
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class); 
        toReturn.put("latitude", String.class); 
        toReturn.put("location", String.class);
        toReturn.put("longitude", String.class);
        toReturn.put("note", String.class);
        toReturn.put("is_user_updated", Boolean.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("is_editable", Boolean.class);
        toReturn.put("organizer",String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
   
    @Override
    public Date getStartDatetime(){
        // Both dates are read with getAsEventDate and written with putEventTimeZone, so getting
        // and setting go through the same pair of inherited event-zone helpers.
        return getAsEventDate("start_datetime");
    }
    
    public void setStartDatetime(Date startDatetime){
        putEventTimeZone("start_datetime", startDatetime);
    }
    
    public Date getEndDatetime(){
        return getAsEventDate("end_datetime");
    }
    
    public void setEndDatetime(Date endDatetime){
        putEventTimeZone("end_datetime", endDatetime);
    }
    
    public String getNote(){
        return getAsString("note");
    }
    
    public String getLongitude(){
        return getAsString("longitude");
    }
    
    public String getLocation(){
        return getAsString("location");
    }
    
    public String getLatitude(){
        return getAsString("latitude");
    }
    
    public String getEntityRecordOid(){
        return getAsString("entity_record_oid");
    }
    
    public String getEntityTableName(){
        return getAsString("entity_table_name");
    }
    
    public String getName(){
        return getAsString("name");
    }
    
    public void setNote(String note) {
        put("note", note);
    }
    
    public void setLongitude(String longitude) {
        put("longitude",longitude);
    }
    
    public void setLocation(String location) {
        put("location",location);
    }
    
    public void setLatitude(String latitude) {
        put("latitude", latitude);
    }
    
    public void setName(String activityNote) {
        put("name",activityNote);
    }
    
    public void setEntityRecordOid(String activityOid) {
        put("entity_record_oid",activityOid);
    }
    
    public void setEntityTableName(String activityNote) {
        put("entity_table_name",activityNote);
    }
    
    public boolean isUserUpdated() {
        // The item counts as user-updated when the flag is set or when no entity table is named,
        // so an item with no backing record is treated as the user's own.
        return getIsUserUpdated() || getEntityTableName() == null;
    }
    
    public Boolean getIsUserUpdated() {
        return getAsBoolean("is_user_updated");
    }
    
    public void setIsUserUpdated(Boolean isUserUpdated) {
        put("is_user_updated", isUserUpdated);
    }
    
    public void setAllDay(Boolean isAllDay){
        put("is_all_day",isAllDay);
    }
    
    public String getStatus() {
        return getAsString("status");
    }
    
    public void setStatus(Status status) {
        // Stores the enum's name; for example, Status.deleted becomes the text deleted.
        put("status", status.name());
    }
    
    public boolean isEditable() {
        return getAsBoolean("is_editable");
    }
    
    public void setIsEditable(Boolean isEditable) {
        put("is_editable", isEditable);
    }
    
    public String getOrganizer(){
        return getAsString("organizer");
    }
    
    public void setOrganizer(String organizer){
        put("organizer",organizer);
    }
 
    /**
     * Quarter-hour slots; getStartTimeInterval asks DateUtility which one the start time falls in.
     */
    public static enum TimeInterval {
        INTERVAL_00,
        INTERVAL_15,
        INTERVAL_30,
        INTERVAL_45       
    }
    
    public TimeInterval getStartTimeInterval(){    
        Date date = getStartDatetime();
        // Calendar.getInstance uses the device's default zone, not the event zone used by the date
        // getters.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return DateUtility.getTimeInterval(calendar);
    }
    
    @Override
    public String toString() {
        StringBuilder returnString = new StringBuilder();
        returnString.append(" oid="+getOid());
        returnString.append(" activity_name="+getName());
        returnString.append(" startDate="+getStartDatetime());
        return returnString.toString();
    }
 
    /**
     * An alias for the item's own oid; setEventOid replaces that oid.
     */
    public String getEventOid() {
        return getOid();
    }
    
    public void setEventOid(String eventOid) {
        setOid(eventOid);
    }
    
    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }
    
    // -------- Json - ColumnMap ------
    
    private static String[][] jsonToColumnMap = { {"activity_oid", "entity_record_oid" } , {"activity_name", "name"}};
    
    @Override
    public String[][] getMappingFrom(String objectName) {
        // The same map is returned for any objectName.
        return jsonToColumnMap;
    }
    
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
        // If we have a non-null oid, this better be an Activity
        if (!StringUtility.isNullOrEmpty(getEntityRecordOid())) {        
            //Set the tableName    
            setEntityTableName("activities");            
            // The Activity is looked up only when the name or a date is missing. If it is found,
            // its name, start and end replace all three. If it is not found, only an empty name is
            // set, so getName is no longer null.
            if (StringUtility.isNullOrEmpty(getName()) || getStartDatetime() == null || getEndDatetime() == null) {
                Activity act = SyncObject.findFirstByOid(Activity.class, getEntityRecordOid());
                if (act != null) {
                    setName(act.getName());
                    setStartDatetime(act.getStartDatetime());
                    setEndDatetime(act.getEndDatetime());
                } else {
                    setName("");
                }
            }
        }

        // Records deserialized from the server are marked as added
        setStatus(Status.added);
    }
    
    /**
     * Required by Parcelable; it rebuilds items through the parcel constructor.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
              return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    public void saveWithStatus(Status status) {

        // The status is set before save so that the saved row carries it. The log line runs only
        // when DEBUG is on.
        setStatus(status);   
        save();
        
        if(DEBUG) CCLogger.log(String.format("Saved schedule item to database : oid: %s activity name: %s, isUserUpdated : %s, status : %s",  getOid(),  getName(), isUserUpdated(), status));      
    }  
  
    /**
     * Returns True if the given oid is an schedule item, False otherwise
     */
    public static boolean isScheduleItem(String oid) {
        // Matches on entity_record_oid. The answer is whether some schedule item is backed by the
        // record with this oid, not whether the oid belongs to a schedule item itself.
        boolean answer = findWithRecordOid(oid) != null;
        return answer;
    }
    
    /**
     * Find a schedule item with its entity_record_oid, or return null if none can be found
     */
    public static ScheduleItem findWithRecordOid(String entityOid) {
        // Returns the first match, with the oid passed as a bound argument. Unlike
        // scheduleItemForActivity, it does not check the table name.
        return findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?", new String[] {entityOid});
    }

    /**
     * Returns the difference between the end and start times of this schedule item,
     * or -1 if either is missing
     */
    public long getDurationInSeconds() {
        // Example: a start of 10:00:00 and an end of 11:30:00 differ by 5,400,000 ms, which
        // divides to 5400. Integer division drops leftover milliseconds, and an end before the
        // start gives a negative value.
        long duration = -1;
        if (getStartDatetime() != null && getEndDatetime() != null) {
            duration = (getEndDatetime().getTime() - getStartDatetime().getTime()) / 1000;
        }
        return duration;
    }

    /**
     * Returns the backing activity for the schedule item.  This is the activity represented
     * by entity_table_name and entity_record_oid.  Returns null if there is no backing activity
     */
    public Activity getBackingActivity() {
        String tableName = getEntityTableName();
        Activity activity = null;
        // Only a table name of exactly activities is followed; any other linked table gives null.
        if (tableName != null && tableName.equals("activities") && getEntityRecordOid() != null) {
            activity = (Activity)Activity.findFirstByOid(Activity.class, getEntityRecordOid());
        }
        return activity;
    }
    
    public static ScheduleItem scheduleItemForActivity(Activity activity) {
        ScheduleItem item = null;
        // A null activity, or one without an oid, gives null without a query.
        if (activity != null && activity.getOid() != null) {
            String query = "entity_table_name = ? AND entity_record_oid = ?";
            item = (ScheduleItem)ScheduleItem.findFirstByCriteria(ScheduleItem.class, query, new String[] {"activities", activity.getOid()}); 
        }
        return item;
    }
    
    /*
     *  If there is a backing activity, set up this schedule item to reflect its properties.
     *  For example name, start and end times. 
     */  
    public void updateWithBackingActivity()
    {
        Activity act = getBackingActivity();       
        if (act != null) {
            // A null Activity name keeps the current name. Both dates are copied through the
            // inherited copy helper.
            if (act.getName() != null) {
                setName(act.getName());
            }
            
            copyDateValueFromSyncObject(act, "start_datetime", "start_datetime");
            copyDateValueFromSyncObject(act, "end_datetime", "end_datetime");
            
            // A location oid takes priority: the name of its Location record is used if that
            // record exists and has a name, and otherwise the location stays unchanged. The
            // activity's free-text location name is used only when no location oid is set.
            if(act.getLocationOid() != null) {
                Location location = Location.findFirstByOid(Location.class, act.getLocationOid());
                if(location != null && location.getName() != null){
                    setLocation(location.getName());
                }            
            } else if(act.getLocationName() != null) {
                setLocation(act.getLocationName());
            }
           
        } 
    }

    public static void syncAllScheduleItems() {
        List<ScheduleItem> scheduleItems = SyncObject.allObjectsOfClass(ScheduleItem.class);
        // Each item is refreshed from its activity and saved on its own. A failed save is logged
        // and the loop moves on to the next item.
        for (ScheduleItem scheduleItem : scheduleItems) {
            scheduleItem.updateWithBackingActivity();
            try {
                scheduleItem.save();
            } catch (Exception exception) {
                String msg = String.format("syncAllScheduleItems trouble saving %s", scheduleItem.getOid());
                CCLogger.error(TAG, "ScheduleItem:", msg, exception);
            }
        }
    }
    
    public java.util.Map<String, JSONObject> getInvitees() {
    
        // The oid is escaped into the SQL text as a quoted literal rather than passed as a bound
        // argument.
        List<ScheduleItemInvitee> scheduleItemInvitees = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(getOid()));
        java.util.Map<String, JSONObject> attendeeJsonList = new HashMap<String, JSONObject>();
        for (ScheduleItemInvitee scheduleItem : scheduleItemInvitees) {
            
            Attendee attendee = (Attendee) Attendee.findFirstByField(Attendee.class, "ident", scheduleItem.getIdent());
            // Keeps only invitees that match an Attendee with both an oid and an ident, and skips
            // the signed-in user's own ident. The map is keyed by attendee oid, so a later invitee
            // for the same attendee replaces an earlier one.
            if(attendee != null && attendee.getOid() != null && attendee.getIdent() != null && !attendee.getIdent().equals(User.getInstance().getIdent())) {
                // Each value is the invitee serialized under the schedule_item_invitee key.
                JSONObject json = AggregateDeserializer.toJSON(scheduleItem, "schedule_item_invitee");
                attendeeJsonList.put(attendee.getOid(), json);
            }
        }
        
        return attendeeJsonList;
    } 

    private static String sqlLiteral(String value) {
        // String.valueOf turns null into the text null before escaping, so the result is always a
        // quoted literal.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
    /**
     * Cache for hasInvitees. Once a query finds rows it stays true for this object, while a false
     * result is queried again on the next call.
     */
    private boolean hasInvitees;
    
    public void hasInvitees(final HasInviteesCallback callback, boolean persisted) {
        
        if(callback != null) {
            // No query runs when rows are already known or the caller passes persisted, and both
            // cases report true as the second argument. With persisted set and nothing cached, the
            // answer is false without any lookup.
            if(hasInvitees || persisted) { 
                callback.onCallback(hasInvitees, true);
            } else {           
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        List<ScheduleItemInvitee> scheduleItemInvitees = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(getOid()));
                        return !scheduleItemInvitees.isEmpty();
                    }
                    
                    @Override
                    protected void onPostExecute(Boolean result) {
                        // onPostExecute runs on the main thread, where the cache is set before the
                        // callback fires.
                        super.onPostExecute(result);
                        hasInvitees = result;
                        callback.onCallback(hasInvitees, false);
                    }
                };
                task.execute();
            }            
        }       
    }
    
    /**
     * The last state read by getResponseState's background query; it is written on the worker
     * thread.
     */
    private ScheduleItemInvitee.State cachedState;
    
    public ScheduleItemInvitee.State getResponseState(final GetResponseStateCallback callback) {
        
        // Without a callback or an organizer, nothing is queried and null is returned.
        if(callback != null && getOrganizer() != null) {           
            AsyncTask<Void, Void, ScheduleItemInvitee.State> task = new AsyncTask<Void, Void, ScheduleItemInvitee.State>() {
                
                @Override
                protected ScheduleItemInvitee.State doInBackground(Void... params) {
                    ScheduleItemInvitee.State state = null;
                    String ident = User.getInstance().getIdent();
                    // With no signed-in ident, the callback receives null.
                    if(!TextUtils.isEmpty(ident)) {
                        List<ScheduleItemInvitee> scheduleItemInvitees = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(getOid()) + " and " + "ident = " + sqlLiteral(ident));
                         if(!scheduleItemInvitees.isEmpty()) {
                            ScheduleItemInvitee item = scheduleItemInvitees.get(0);
                            if(item != null) {
                                state = item.getState();
                                cachedState = state;
                            }
                         }
                      }                                    
                      return state;
                  }
                  
                  @Override
                  protected void onPostExecute(ScheduleItemInvitee.State result) {
                      super.onPostExecute(result);
                      callback.onCallback(result);
                  }
            };
            task.execute();

            // The task has only just started, so the value returned here is the one cached by an
            // earlier call. The first call returns null, and the fresh state arrives only through
            // the callback.
            if(cachedState != null) {
                return cachedState;
            }
        }
        
        return null;
    }

    public void getInviteeCount(final InviteeCountCallback callback) {
        if(callback != null) {

            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    // Counts every invitee row for this item, including the current user's, unlike
                    // getInvitees.
                    int count = 0;
                    
                    List<ScheduleItemInvitee> scheduleItemInvitees = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = " + sqlLiteral(getOid()));
                    if(!scheduleItemInvitees.isEmpty()) {
                        count = scheduleItemInvitees.size();
                    }
    
                    return count;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    callback.onCallback(result);
                }
            };
            task.execute();
        }
    }
         
    /**
     * Removes the server-managed timestamp and author keys and entity_table_name from the given
     * object in place; null passes straight through.
     */
    private JSONObject prune(JSONObject json) {
          if (json == null) {
              return null;
          }
          json.remove("updated_at");
          json.remove("updated_by");
          json.remove("created_at");
          json.remove("entity_table_name");
          return json;
    }
    
    @Override
    public JSONObject getSyncable() {
        // The item is serialized under the schedule_item key, and only that inner object is
        // pruned; the wrapper is what gets returned.
        JSONObject jsonObject = AggregateDeserializer.toJSON(this, "schedule_item");
        prune(jsonObject.optJSONObject("schedule_item"));
        return jsonObject;
    }

    @Override
    public void onSyncSuccess(Object object) {
        if (object != null) {
            JSONObject result = null;
            // The response may be a single object or an array, of which only the first element is
            // used. Anything else, or an empty array, leaves this item unchanged.
            if (object instanceof JSONObject) {
                result = (JSONObject)object;
            } else if (object instanceof JSONArray) {
                JSONArray array = (JSONArray)object;
                if (array.length() > 0) {
                    JSONObject json;
                    try {
                        json = (JSONObject)array.get(0);
                        result = json;
                    } catch (JSONException e) {
                        CCLogger.error("CompassHubHandler.parseResponse failed while trying to parse JSON response "+e.getMessage());
                    }
                }
            }
            ScheduleItem scheduleItem = null; 
            if (result != null) {
                // The response is parsed into a separate item, whose values are then copied into
                // this one.
                scheduleItem = (ScheduleItem)AggregateDeserializer.fromJSON(ScheduleItem.class, result);
            }
            if (scheduleItem != null) {
                updateScheduleItem(this, scheduleItem);            
            }
        }
    }

    private void updateScheduleItem(ScheduleItem originalScheduleItem, ScheduleItem updatedScheduleItem) {
        try {
            // Update the originalScheduleItem with relevant values from the updatedScheduleItem, such as newly created Oid and any other tangentially relevant data
            if (updatedScheduleItem.getNote() != null) {
                originalScheduleItem.setNote(updatedScheduleItem.getNote());
            }
            originalScheduleItem.updateWithNewOid(updatedScheduleItem.getOid());
        }
        catch (Exception e) {
            // Failures are logged and not rethrown, so onSyncSuccess returns normally even if the
            // copy fails.
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error [originalScheduleItem=%s, updatedScheduleItem=%s]. Error message = %s", originalScheduleItem, updatedScheduleItem, e.getLocalizedMessage()), e);
        }
    }

    @Override
    public String getTableName() {
        // Items backed by an activity report that linked table name, such as activities; only
        // unlinked items report schedule_items.
        String tableIdentifier = getEntityTableName();
        return StringUtility.isNullOrEmpty(tableIdentifier) ? "schedule_items" : tableIdentifier;
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }

    @Override
    public String getReminderText() {
        // Both times are formatted in the selected event's time zone and joined by a dash. The
        // location follows after a comma only when it is non-empty, so the text reads either start
        // - end or start - end, location.
        String leader = String.format("%s - %s", DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()), DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));
        String trailer = "";
        if (!StringUtility.isNullOrEmpty(getLocation())) {
            trailer = String.format(", %s", getLocation());
        }
        String returnValue = leader + trailer;
        return returnValue;
    }
}
