package com.pelnenix.bearing.client.eventguide.myschedule;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

public class MyScheduleHandler {
	private static final String TAG = MyScheduleHandler.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

	/**
	 * A null item returns false with no side effects. If the local save fails, the error is only
	 * logged, and the analytics and the sync delete still run.
	 */
	public static boolean removeFromSchedule(ScheduleItem  item) {
		boolean result = false;

		if (item != null) {
			try {
				item.saveWithStatus(ScheduleItem.Status.deleted);
			} catch (Exception e) {
				CCLogger.error(TAG,
						"removeFromSchedule",
						String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s",
								item, e.getLocalizedMessage()), e);
			}
			// This case is of schedule item for an activity
			if(!TextUtils.isEmpty(item.getEntityTableName())){
				// Items with a non-empty entity table name point at a backing record and are
				// logged as entity items. The others are logged as custom appointments.
				AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, item);
			}else{
				//Custom Schedule Item
				AnalyticsEngine.logAppointment(item);
			}
			// The result comes from the sync helper's delete, not from the local save above.
			result = MyScheduleSyncHelper.getInstance().deleteFromSchedule(item);
		}

		return result;
	}

	/**
	 * Only the "activities" table name, matched ignoring case, can resolve an activity. A null
	 * argument or any other table returns null.
	 */
	public Activity findActivity(String tablename, String oid) {
		Activity activity = null;
		if(DEBUG){
			CCLogger.log(String.format("%s.findActivity : tablename %s oid : %s", TAG, tablename, oid));
		}

		if ((tablename != null) && (oid != null)) {

			if (tablename.equalsIgnoreCase("activities")) {
				activity = Activity.findFirstByOid(Activity.class, oid);
			}
		}
		return activity;
	}

	/**
	 * tablename must not be null. The activity that was found is returned even when the nested
	 * call creates no item because no event is selected or scheduling is off.
	 */
	public static Activity addToSchedule(String tablename, String oid) {
		Activity activity = null;
		if(DEBUG){
			CCLogger.log(String.format("%s.addToSchedule : tablename %s oid : %s", TAG, tablename, oid));
		}

		if (tablename.equalsIgnoreCase("activities")) {
			activity = Activity.findFirstByOid(Activity.class, oid);
			if (activity != null) {
				addToSchedule(activity);
			}
		}
		return activity;
	}

	/**
	 * Returns null, and saves nothing, when no event is selected or the event has activity
	 * scheduling turned off.
	 */
	public static ScheduleItem addToSchedule(Activity activity) {
		ScheduleItem item = null;

		// Check that a selected event exists and has activity scheduling enabled
		Event event = Event.getSelectedEvent();
		if (event != null && event.isActivitySchedulingEnabled()) {

			item = new ScheduleItem();
			item.setEntityRecordOid(activity.getOid());
			item.setEntityTableName("activities");
			item.setName(activity.getName());
			item.setLocation(activity.getLocationName());

			// Coordinates are stored as strings. A missing location, or a null coordinate, leaves
			// that field unset.
			Location location = Location.findFirstByOid(Location.class, activity.getLocationOid());
			if (location != null) {
				if (location.getLongitude() != null) {
					item.setLongitude(Double.toString(location.getLongitude()));
				}
				if (location.getLatitude() != null) {
					item.setLatitude(Double.toString(location.getLatitude()));
				}
			}

			// Copy the start date/time value to the item
			item.copyDateValueFromSyncObject(activity, "start_datetime", "start_datetime");

			// Copy the end date/time value to the item
			item.copyDateValueFromSyncObject(activity, "end_datetime", "end_datetime");

			item.setStatus(ScheduleItem.Status.added);

            // This lookup does not filter on status, so it also matches a row for the same
            // activity that was earlier marked deleted. The new item takes over that row's id and
            // oid instead of keeping empty ones.
            SyncObject so = SyncObject.findFirstByCriteria(ScheduleItem.class,
                    String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"),
                    new String[]{item.getEntityTableName(), item.getEntityRecordOid()});
			if (so != null) {
				item.setId(so.getId());
				item.setOid(so.getOid());
			}

			// The item is saved locally before it is handed to the sync helper.
			item.save();

			MyScheduleSyncHelper.getInstance().addToSchedule(item);

			AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0, item);

		}
		return item;
	}

	/**
	 * Unlike the other mutators, this has no try/catch, so a failed save throws to the caller and
	 * the sync is never reached.
	 */
	public void addToSchedule(ScheduleItem item, HttpClientResultCallback callback) {
		item.saveWithStatus(ScheduleItem.Status.added);
		MyScheduleSyncHelper.getInstance().addToSchedule(item, callback);
	}

	public void addInvitee(ScheduleItemInvitee invitee) {
		try {
			// If this save throws, the sync call is skipped and the error is logged but not
			// rethrown.
			invitee.saveWithState(ScheduleItemInvitee.State.PENDING);

			MyScheduleSyncHelper.getInstance().addToInvitees(invitee);
		} catch (Exception e) {
			CCLogger.error(TAG,
					"addInvitee",
					"Error - Could not add invitee. invitee = " + invitee,
					e);
		}
	}

	public void updateScheduleItem(ScheduleItem item) {
		try {
			// The status is saved before the sync call. An exception from either is logged and
			// swallowed.
			item.saveWithStatus(ScheduleItem.Status.updated);
			MyScheduleSyncHelper.getInstance().updateScheduleItem(item);
		} catch (Exception e) {
			CCLogger.error(TAG,
					"updateScheduleItem",
					String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s",
							item, e.getLocalizedMessage()), e);
		}
	}

	public void updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State state) {
		try {
			// The caller's state is saved first, then logged to analytics, then synced. A failure
			// at any step skips the steps after it.
			invitee.saveWithState(state);
			AnalyticsEngine.logAppointment(invitee);

			MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
		} catch (Exception e) {
			CCLogger.error(TAG,
					"updateInvitee",
					String.format("Error - Could not update invitee. invitee = %s. Error message = %s",
							invitee, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Builds a where clause of the form (status != deleted OR status IS NULL), optionally joined
	 * with a date match, and orders by start then end time. The status is written into the SQL as
	 * a quoted literal, and a NULL status is tested on its own because SQL != is not true for
	 * NULL.
	 */
	public List<ScheduleItem> getMySchedule(String searchDate) {
		StringBuilder sb = new StringBuilder();

        sb.append("( ");

        // Include items whose status is not deleted or is null.
        String criteria = String.format(" %s != '%s' ", "status",
                ScheduleItem.Status.deleted);
        sb.append(criteria);

        sb.append(" OR ");

        criteria = String
            .format(" %s IS NULL ",
                    "status");
        sb.append(criteria);

        sb.append(") ");

		if (!StringUtility.isNullOrEmpty(searchDate)) {
			// Matches the year-month-day part of start_datetime, so searchDate must be in that
			// same form to match. Single quotes are doubled for the SQL literal, for example a'b
			// becomes a''b. A null or empty searchDate returns every visible day.
			sb.append(" and (").append(" strftime('%Y-%m-%d', ").append("start_datetime").append(")")
					.append(" = '").append(searchDate.replace("'", "''")).append("' ").append(") ");
		}

		String orderBy = String.format("%s ASC, %s ASC", "start_datetime",
				"end_datetime");

        List<ScheduleItem> data = ScheduleItem.findByCriteria(ScheduleItem.class, sb.toString(), orderBy);

        List<ScheduleItem> filteredData = new ArrayList<ScheduleItem>();

        for (ScheduleItem item : data) {

            String tableName = item.getEntityTableName();
            String oid = item.getEntityRecordOid();

            // Rows the user may not view are dropped after the query, so the list can be shorter
            // than the rows found. The items that are kept are refreshed in place from their
            // backing activity.
            if (GroupRestriction.isUserAllowedToViewEntity(tableName, oid)) {

                // Refresh values from the backing activity.
                item.updateWithBackingActivity();

                filteredData.add(item);
            }
        }

        return filteredData;
	}

    public String getNxUrlForScheduleItem(ScheduleItem item) {
        String url = null;
        if (item != null && item.getOid() != null) {

            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", "schedule_items");
            builder.appendQueryParameter("oid", item.getOid());
            url = builder.toString();
        }
		if(DEBUG){
			CCLogger.log(String.format("%s.getNxUrlForScheduleItem : nx url : %s", TAG, url));
		}
        return url;
    }
    
    /**
     * Same as the method above, but points at the backing activity by using the item's entity
     * record oid under tableName=activities.
     */
    public String getNxUrlForActivity(ScheduleItem item) {
        String url = null;
        if (item != null && item.getEntityRecordOid() != null) {

            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", "activities");
            builder.appendQueryParameter("oid", item.getEntityRecordOid());
            url = builder.toString();
        }
		if(DEBUG){
			CCLogger.log(String.format("%s.getNxUrlForActivity : nx url : %s", TAG, url));
		}
        return url;
    }

	/**
	 * "activities" is matched ignoring case, but "schedule_items" only in exact lower case. The
	 * return value is true whenever an item was found, whatever the outcome of the deletion
	 * itself.
	 */
	public static boolean removeFromSchedule(String tablename, String oid) {
		boolean goodToUpdate = false;
		ScheduleItem item = null;
		if(DEBUG){
			CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s", TAG, tablename, oid));
		}

		if ("activities".equalsIgnoreCase(tablename)) {
			item = findScheduleItemByActivityOid(oid);
		} else if ("schedule_items".equals(tablename)) {
			item = ScheduleItem.findFirstByOid(ScheduleItem.class, oid);
		}

		if (item != null) {
			goodToUpdate = true;

			MyScheduleHandler.removeFromSchedule(item);
		}else{
			if(DEBUG){
				CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s. No schedule item was found", TAG, tablename, oid));
			}
		}

		return goodToUpdate;
	}

	/**
	 * Matches on entity_record_oid alone, without checking entity_table_name or status, and
	 * returns the first match or null.
	 */
	public static  ScheduleItem findScheduleItemByActivityOid(String oid) {
		return ScheduleItem.findFirstByCriteria(ScheduleItem.class, String.format("%s = ?",
						"entity_record_oid"),
				new String[] { oid });
	}
	
    /**
     * True only for the "schedule_items" table when a row with that oid exists and is flagged as
     * user updated.
     */
    public boolean isCustomScheduleItem(String tableName, String oid) {
        ScheduleItem item = null;

        if (tableName != null && tableName.equals("schedule_items")) {
            item = ScheduleItem.findFirstByOid(ScheduleItem.class, oid);
        }
        return ((item != null) && item.isUserUpdated());
    }

    public AvailableAction getNextAvailableUserAction(String tableName, String oid) {
        if(DEBUG){
        	CCLogger.log(TAG, "getNextAvailableUserAction", String.format("tablename : %s, oid : %s", tableName, oid));
        }
    	// Stays NO_AVAILABLE_ACTION when no event is selected, when neither an item nor an
    	// activity is found, or when the activity lies outside the event's time span.
    	AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;
        
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            // Deleted schedule items are not returned here, so a removed entry is handled as an
            // unscheduled activity.
            ScheduleItem scheduleItem = getScheduleItem(tableName, oid);
            String activityOid = null;
            if (scheduleItem != null) {
                activityOid = scheduleItem.getEntityRecordOid();
            } else if (tableName.equals("activities")) {
                activityOid = oid;
            }
            // The session behind the entry (an entry opened as "schedule_items" too).
            Activity activity = findActivity("activities", activityOid);
            // If there is no ScheduleItem nor activity, return with NO_AVAILABLE_ACTION.
            // If the activity happens after/before the event ends/starts, return NO_AVAILABLE_ACTION
            if ((scheduleItem == null) && (activity == null)) {
            	// pass	
            } else if (activity != null && (activity.startsAfterEventEnds() || activity.endsBeforeEventStarts())) {
            	// pass	
            } else {
                // An item with no backing activity is custom. The only action it can offer is
                // removal, and only if it is editable.
                boolean isCustomScheduleItem = (scheduleItem != null) && (activity == null);
        
                if (isCustomScheduleItem) {
                    if (scheduleItem.isEditable()) {
                        nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                    } else {
                        nextAction = AvailableAction.NO_AVAILABLE_ACTION;
                    }
                 // list item is associated to an activity in the activities table
                } else {
                    boolean activityHasStarted = activity.hasStarted();
                    boolean activityHasEnded = activity.hasEnded();
                    boolean userIsPresent = activity.userCanCheckin();
                    boolean userHasCheckedIn = activity.userHasCheckedIn();
                    // True here means the activity has a live schedule item, which decides between
                    // the add and remove actions.
                    boolean isScheduledActivity = (scheduleItem != null) ? true : false;
                	// Each of the four combinations of the scheduling and check-in flags has its
                	// own branch. With both off, nothing is offered.
                	if (!selectedEvent.isActivitySchedulingEnabled() && !selectedEvent.isCheckinEnabled()) {
                		nextAction = AvailableAction.NO_AVAILABLE_ACTION;
                	} else if (selectedEvent.isActivitySchedulingEnabled() && !selectedEvent.isCheckinEnabled()) {
                		nextAction = getAvailableActionWithCheckinDisabled(activityHasStarted, activityHasEnded, 
                				    						               userIsPresent, userHasCheckedIn,
                				    						               isScheduledActivity);
                	} else if (!selectedEvent.isActivitySchedulingEnabled() && selectedEvent.isCheckinEnabled()) {
                		nextAction = getAvailableActionWithSchedulingDisabled(activityHasStarted, activityHasEnded, 
                				                                              userIsPresent, userHasCheckedIn,
                				                                              isScheduledActivity);
                	} else if (selectedEvent.isActivitySchedulingEnabled() && selectedEvent.isCheckinEnabled()) {
                		nextAction = getAvailableActionWithSchedulingAndCheckinEnabled(activityHasStarted, activityHasEnded, 
            				                                                           userIsPresent, userHasCheckedIn,
            				                                                           isScheduledActivity);
                	}
                } // if (isCustomScheduleItem) else
            }
        }
        
        return nextAction;
    }

    /**
     * Returns null for a null argument or for any table other than the two handled. Both lookups
     * skip rows whose status is deleted.
     */
    private ScheduleItem getScheduleItem(String tableName, String oid) {
        ScheduleItem item = null;

        // If the tableName and oid was nil for any reason, just return null.
        if (tableName != null && oid != null) {

            // The tableName and oid were both valid, so now check whether they
            // represented a schedule item.
            if (tableName.equals("schedule_items")) {

                // The tableName indicated that this was a schedule_item, so grab it.
                item = getScheduleItemByOid(oid);

            } else if (tableName.equals("activities")) {

                // The tableName indicated that this was an activity, but we must
                // check to see whether that activity is part of a schedule item.
                item = getScheduleItemFromActivityOid(oid);
            }
        }

        return item;
    }
    
    protected AvailableAction getAvailableActionWithCheckinDisabled(boolean activityHasStarted,
			    															  boolean activityHasEnded,
			    															  boolean userIsPresent,
			    															  boolean userHasCheckedIn,
			    															  boolean isScheduledActivity) {
    	AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;
    	// With check-in off, only schedule membership counts. A scheduled activity offers removal,
    	// and any other offers adding.
    	if (isScheduledActivity) {
    		nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
    	} else {
    		nextAction = AvailableAction.ADD_TO_SCHEDULE;
    	}
    	return nextAction;
    }
    
    protected AvailableAction getAvailableActionWithSchedulingDisabled(boolean activityHasStarted,
			    															     boolean activityHasEnded,
			    															     boolean userIsPresent,
			    															     boolean userHasCheckedIn,
			    															     boolean isScheduledActivity) {
    	AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;
    	// Being checked in always wins. Otherwise an activity under way offers CHECKIN if the user
    	// can check in and MARK_AS_ATTENDED if not, and an ended one offers MARK_AS_ATTENDED. An
    	// activity that has not started gives NO_AVAILABLE_ACTION.
    	if (userHasCheckedIn) {
    		nextAction = AvailableAction.CHECKED_IN;
    	}else if (activityHasStarted && !activityHasEnded && userIsPresent && !userHasCheckedIn) {
    		nextAction = AvailableAction.CHECKIN;
    	} else if (activityHasStarted && !activityHasEnded && !userIsPresent && !userHasCheckedIn) {
    		nextAction = AvailableAction.MARK_AS_ATTENDED;
    	} else if (activityHasEnded && !userHasCheckedIn) {
			nextAction = AvailableAction.MARK_AS_ATTENDED;
		}
    	return nextAction;
    }
    
    protected AvailableAction getAvailableActionWithSchedulingAndCheckinEnabled(boolean activityHasStarted,
				    															      boolean activityHasEnded,
				    															      boolean userIsPresent,
				    															      boolean userHasCheckedIn,
				    															      boolean isScheduledActivity) {
    	AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;
    	// Both halves match except for the first result, which is REMOVE for scheduled activities
    	// and ADD for the others. The presence checks come before the ended checks. Trace:
    	// started, not ended, user not present, so none of the branches match and the result stays
    	// NO_AVAILABLE_ACTION.
    	if (isScheduledActivity) {
    		if (!activityHasStarted && !userIsPresent) {
    			nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
    		} else if (userIsPresent && !userHasCheckedIn) {
    			nextAction = AvailableAction.CHECKIN;
    		} else if (userIsPresent && userHasCheckedIn) {
    			nextAction = AvailableAction.CHECKED_IN;
    		} else if (activityHasEnded && !userHasCheckedIn) {
    			nextAction = AvailableAction.MARK_AS_ATTENDED;
    		} else if (activityHasEnded && userHasCheckedIn) {
    			nextAction = AvailableAction.CHECKED_IN;
    		}
    	} else {
    		if (!activityHasStarted && !userIsPresent) {
    			nextAction = AvailableAction.ADD_TO_SCHEDULE;
    		} else if (userIsPresent && !userHasCheckedIn) {
    			nextAction = AvailableAction.CHECKIN;
    		} else if (userIsPresent && userHasCheckedIn) {
    			nextAction = AvailableAction.CHECKED_IN;
    		} else if (activityHasEnded && !userHasCheckedIn) {
    			nextAction = AvailableAction.MARK_AS_ATTENDED;
    		} else if (activityHasEnded && userHasCheckedIn) {
    			nextAction = AvailableAction.CHECKED_IN;
    		}
    	}
    	
		return nextAction;
    }

    private ScheduleItem getScheduleItemFromActivityOid(String oid) {

        // Build up a criteria that will find an Activity in the schedule_items table 
        // with matching entity_table_name (activities), entity_record_oid (oid).
        String whereClause1 = String.format("%s = ?", "entity_table_name");
        String whereClause2 = String.format("%s = ?", "entity_record_oid");
        // A NULL status fails a SQL != comparison, so it is tested separately.
        String whereClause3 = String.format("(%s != ? or %s IS NULL)", "status", "status");
        // All three values are bound as parameters, in the order table name, oid, deleted status.
        ScheduleItem item = ScheduleItem.findFirstByCriteria(ScheduleItem.class, whereClause1 + " and " + whereClause2 + " and " + whereClause3,
                new String[] { "activities", oid, String.valueOf(ScheduleItem.Status.deleted) });

        return item;
    }
    
    private ScheduleItem getScheduleItemByOid(String oid) {

        String whereClause1 = String.format("%s = ?", "oid");
        String whereClause2 = String.format("(%s != ? or %s IS NULL)", "status", "status");
        
        // As above, deleted rows are excluded and rows with a NULL status are kept.
        ScheduleItem item = ScheduleItem.findFirstByCriteria(ScheduleItem.class, whereClause1 + " and " + whereClause2,
                new String[] { oid, String.valueOf(ScheduleItem.Status.deleted) });

        return item;
    }
}
