package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * <p>This is the central controller for "Reminders", this class implements the BroadcastReceiver so that when a reminder is set, the operating system will tell Bearing to show the reminder.</p>
 *
 */
public class ReminderManager extends BroadcastReceiver {

	private static final String TAG = ReminderManager.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;
	/**
	 * Static, so it survives across receiver instances. It is true only after a reminder tap
	 * opened a different event, and reminderWasHandled clears it.
	 */
	private static boolean receivedReminder = false;
	
	// Intent constants
	private String reminderFire;
	private String reminderOpened;
	private String reminderCategory;
	
	/**
	 * <p>No-argument constructor required for a {@link BroadcastReceiver}; the intent constants are
	 * initialized in {@link #onReceive(Context, Intent)}.</p>
	 */
	public ReminderManager() {
		
	}
	
	/**
	 * <p>This is a convenience constructor for creating a ReminderManager using the one argument method call {@code ReminderManager reminderManager = new ReminderManager(context)}</p>
	 * @param context The context used to resolve the intent constants.
	 */
	public ReminderManager(Context context){
		initFields(context);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// The system creates receivers with the no-argument constructor, so the action names must
		// be resolved here or no reminder action would match. They are formatted with the package
		// name, so they are unique to this app.
		initFields(context);
        String actionName = intent.getAction();
        if (DEBUG) CCLogger.log(TAG, "onReceive", String.format("context = %s, intent = %s, action = %s", context, intent, actionName));
        ReminderManager mgr = new ReminderManager();
		if (actionName.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Alarms do not survive a device reboot, so register them again
			registerAlarmsForAllRemindersForApp();
		}
		else if (actionName.equals(reminderFire)) {
			// Reminders without an event oid are never put in the extras, so they end here with a
			// warning.
			Reminder reminder = getReminderFromIntentExtras(intent);
			if (reminder == null) {
				CCLogger.warn(TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderFire));
				return;
			}
			
			// The data and categories are passed on so that the tap intent carries the same
			// reminder URI.
			buildAndShowNotification(reminder, context, intent.getData(), intent.getCategories());
		}
		else if (actionName.equals(reminderOpened)) {
			Reminder reminder = getReminderFromIntentExtras(intent);
			if (reminder == null) {
				CCLogger.warn(TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderOpened));
				return;
			}
			
			String url = getNXUrlForScheduleItemDetail(reminder);
			if (url != null) {
				String oldEventOid = Event.getSelectedEventOid();
				String newEventOid = reminder.getEventOid();

				// Set only when an event was already selected and it differs from the reminder's
				// event.
				receivedReminder = (!StringUtility.isNullOrEmpty(oldEventOid) && !oldEventOid.equals(newEventOid)) ? true : false;

				Navigator.getInstance().openEventUrl(newEventOid, url, context);
			}
			
			// Warning: Do not call android.os.Process.killProcess(android.os.Process.myPid());
			// the user might be interacting with the other event.
		}
	}
	
	public static void reminderWasHandled() {
		receivedReminder = false;
	}
	
	/**
	 * <p>Check if the app received a reminder for a <b>different</b> event.</p>
	 * @return If a Reminder for a different event was received, {@code true}.
	 */
	public static boolean receivedReminder() {
		return receivedReminder;
	}
	
	/**
	 * <p>This registers the alarms for the reminders of every event in the database.</p>
	 */
	private void registerAlarmsForAllRemindersForApp() {
		// With no events nothing runs, and the selected event is left as it was.
		List<Event> events = SyncObject.allObjectsOfClass(Event.class);
		if (!events.isEmpty()) {
			for (Event event : events) {
				if (DEBUG) CCLogger.log(TAG, "registerAlarmsForAllRemindersForApp: registering for event " + event.getName());
				// Alarms do not survive a reboot, so nothing needs clearing between events
				registerAlarmsForAllRemindersForEvent(event.getOid(), false);
			}
			
			// Nothing needs to know about the current event after performing all that code
			Event.setSelectedEvent((Event)null);
		}
	}
	
	private void initFields(Context context) {

		Resources res = context.getResources();
		String appId = context.getPackageName();
		reminderFire = res.getString(R.string.intent_reminder_fire, appId);
		reminderOpened = res.getString(R.string.intent_reminder_opened, appId);
		reminderCategory = res.getString(R.string.intent_reminder_category, appId);
		
	}

	private String getNXUrlForScheduleItemDetail(Reminder reminder) {
		String url = null;
		if (reminder == null) {
			// do nothing, return null;
		}
		else {
			CompassUriBuilder uriBuilder = new CompassUriBuilder();
			// Points at the detail screen of the reminded entity, identified by table name and
			// oid.
			uriBuilder.encodedPath("nx://detail");
			// A schedule item's reminder keeps the item's oid under the table of the record it
			// stands for (ScheduleItem.getTableName): open that record.
			ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, reminder.getEntityRecordOid(), new DBContext.EventDb(reminder.getEventOid()));
			uriBuilder.appendQueryParameter("tableName", reminder.getEntityTableName());
			uriBuilder.appendQueryParameter("oid", item != null && !StringUtility.isNullOrEmpty(item.getEntityRecordOid()) ? item.getEntityRecordOid() : reminder.getEntityRecordOid());

			url = uriBuilder.toString();
		}
		
		return url;
	}
	
	/**
	 * Decides how to handle a reminder option selected by a user.  Can add a new reminder
	 * or cancel (delete) an existing one if the user selects "No reminder".
	 * @param index					The index of the user's selection from the list of reminder options
	 * @param remindable			The remindable entity for which to create or remove a reminder
	 * @param trackedContext		The context of this action, for analytics
	 * @return						{@code true} if a reminder exists afterwards, {@code false} otherwise
	 * @throws Exception
	 */
	public boolean dialogSelectedOptionAtIndexWithRemindable(
			int index, IRemindable remindable, TrackedParameterContext trackedContext) throws Exception {
		// Index 0 is "No Reminder". Any other index maps to an offset through
		// Reminder.reminderIntervalMinutesForIndex.
		boolean result = false;
		
		if (remindable == null) {
			// no remindable to act upon
			return false;
		} else if (index == 0) {
			result = removeReminderForRemindable(remindable);
		} else {
			int reminderOffsetMinutes = Reminder.reminderIntervalMinutesForIndex(index);
			result = addOrUpdateReminderForRemindable(remindable, reminderOffsetMinutes, trackedContext);
		}

		return result;
	}

	/**
	 * <p>This creates the reminder for the remindable or updates (overwrites) the existing one.</p>
	 * <p>Warning: It performs a {@code DB recordSave} method call and updates the AlarmManager's registered reminders list.</p>
	 * @return {@code true} On success, which is when the database write was successful.
	 * @throws Exception 
	 */
	protected boolean addOrUpdateReminderForRemindable(IRemindable remindable, int reminderOffsetMinutes, 
			TrackedParameterContext trackedContext) throws Exception {
		boolean result = false;
		
		// Returns false without a selected event, since a new Reminder is stored under that
		// event's oid. Zero or negative offsets remove the reminder instead.
		if (remindable == null || Event.getSelectedEvent() == null) {
			// Can't add a reminder without an event or remindable object
			return result;
		} else if (reminderOffsetMinutes <= 0) {
			return removeReminderForRemindable(remindable);
		}

		// regardless of whether or not this is a new reminder or updating an existing one, this method will always
		// set the new date that the reminder fires
		
		// Update the reminder
		Reminder reminder = Reminder.reminderForRemindable(remindable);
		Date fireDate = fireDateForRemindableWithOffset(remindable, reminderOffsetMinutes);

		// If the fireDate has changed or if there's no reminder...
		// then it should log a new reminder set
		if (reminder == null || !(reminder.getFireDate() == null ? fireDate == null : reminder.getFireDate().equals(fireDate))) {
			// i.e., only add a log for real changes
			AnalyticsEngine.logEventReminderSet(trackedContext, Integer.toString(reminderOffsetMinutes * 60),
					remindable.getTableName(), remindable.getOid());
		}
		
		if (reminder == null) {
			// Save a new reminder in the database
			reminder = new Reminder(Event.getSelectedEventOid(), remindable, fireDate);

			long saveResult = reminder.save();
			// A negative save result means the insert failed, and no alarm is set in that case.
			if (saveResult >= 0) {
				result = true;
			}

		} else {
			// update the existing reminder

			reminder.updateWithRemindable(remindable, fireDate);

			result = true;

			reminder.save();
		}

		if (result) {
			// And now that we have a reminder that isn't null and has data, set the alarm
			Context delegate = ApplicationDelegate.getContext();
			AlarmManager alarmManager = (AlarmManager) delegate.getSystemService(Context.ALARM_SERVICE);

			// Replaces any alarm already set for the same reminder intent.
			registerAlarmForReminder(reminder, fireDate, alarmManager);
		}

		return result;
	}
	
	/**
	 * <p>Remove a reminder associated with an object.</p>
	 * <p>Note that this causes a database update and it also means that any alarms for that date will be cancelled.
	 * @return {@code true} if the reminder was not deleted as a single row, {@code false} otherwise
	 * @throws Exception 
	 */
	protected boolean removeReminderForRemindable(IRemindable remindable) throws Exception {
		boolean result = false;
		if (remindable == null) {
			return result;
		}
		
		Reminder reminder = Reminder.reminderForRemindable(remindable);
		
		if (reminder != null) {
			long rowsDeleted = reminder.delete();

			if (rowsDeleted != 1) {
				result = true;
			}
			
			// Now remove the alarm from the AlarmManager
			Context delegate = ApplicationDelegate.getContext();
			AlarmManager alarmManager = (AlarmManager)delegate.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				// The alarm is cancelled whenever a reminder row was found, whatever delete
				// returned. Cancelling works by rebuilding an equal intent, and its URI includes
				// the reminder's event oid.
				alarmManager.cancel(getPendingIntentForReminder(reminder));
			}
		}
		return result;
	}

	/**
	 * <p>This registers all the alarms for reminders that should be associated with this event.</p>
	 * <p>If no event is given, this method will immediately return after logging a warning.
	 * This is done since no reminder can be found without an event and because this method removes all alarms.</p>
	 * @param selectedEventOid The oid of the event whose reminders get alarms.
	 */
	public void registerAlarmsForAllRemindersForEvent(String selectedEventOid) {
		registerAlarmsForAllRemindersForEvent(selectedEventOid, true);
	}

	private void registerAlarmsForAllRemindersForEvent(String selectedEventOid, boolean removeExisting) {
		// There needs to be a selected event, so if there isn't one, return
		if (selectedEventOid == null) {
			CCLogger.warn(TAG, "registerAlarmsForAllRemindersForEvent: can't register alarms without selected event.");
			return;
		}

		// this resets the reminder alarms *app-wide*
		Context delegate = ApplicationDelegate.getContext();
		AlarmManager alarmManager = (AlarmManager) delegate.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			// When asked to, clears every reminder alarm before registering this event's alarms,
			// so repeated calls do not stack alarms.
			if (removeExisting) {
				removeAllReminderAlarms(alarmManager);
			}
			
			final List<Reminder> reminders = SyncObject.allObjectsOfClass(Reminder.class, new DBContext.EventDb(selectedEventOid));

			TimeZone eventTz = TimeZone.getTimeZone(selectedEventOid);
			Date now = new Date();

			if (!reminders.isEmpty()) {
				// If there is at least one reminder...
				// iterate through all of the saved reminders and register each one of them
				// Registering will overwrite any similar reminder
				for (Reminder reminder : reminders) {

					if (reminder.getFireDate() == null) {
						CCLogger.warn(TAG, "registerAlarmsForAllRemindersForEvent: reminder has no fire date! reminder=" + reminder);
						continue;
					} else {

						// if since the last time this was run, any of those
						// items have started, don't re-register them
						Calendar nowLocal = Calendar.getInstance();
						nowLocal.setTime(now);

						Calendar fireDate = Calendar.getInstance(eventTz);
						fireDate.setTime(reminder.getFireDate());

						// Calendar.compareTo compares instants, so the two time zones do not
						// change the result. Fire dates already in the past are skipped, because
						// an alarm set in the past would fire at once.
						int comparisonResult = fireDate.compareTo(nowLocal);

						if (comparisonResult >= 0) {
							registerAlarmForReminder(reminder, reminder.getFireDate(), alarmManager);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Remove all registered reminder alarms for this application. Note that
	 * this does not actually delete the reminders, so the alarms can be
	 * registered again later.
	 */
	protected void removeAllReminderAlarms(AlarmManager alarmManager) {
		if (alarmManager != null) {
			List<Reminder> reminders = SyncObject.allObjectsOfClass(Reminder.class);
			if (reminders != null) {
				for (Reminder reminder : reminders) {
					alarmManager.cancel(getPendingIntentForReminder(reminder));
				}
			}
		}
	}
	
	/**
	 * <p>This creates a single alarm for a reminder at a date, so that when the alarm fires this receiver shows the reminder's notification.</p>
	 * @param reminder The reminder to set the alarm for
	 * @param fireDate The date to fire the alarm
	 * @param alarmManager The Android OS' AlarmManager.
	 */
	protected void registerAlarmForReminder(Reminder reminder, Date fireDate, AlarmManager alarmManager) {
		if (reminder == null || fireDate == null || alarmManager == null) {
			// no point in wasting cycles if nothing's initialized
			return;
		}
		
		// RTC_WAKEUP uses wall-clock milliseconds and wakes the device. AlarmManager replaces any
		// earlier alarm whose intent is equal under filterEquals.
		alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), getPendingIntentForReminder(reminder));
	}
		
	/**
	 * Constructs an {@link Intent} carrying the reminder in the {@link Intent} Extras under {@code reminderOid}.
	 */
	protected Intent getIntentForReminder(Reminder reminder) {
		if (reminder == null) {
			return null;
		}
		// custom, app-unique action
		Intent reminderIntent = new Intent(reminderFire);
		// custom, app-unique category
		reminderIntent.addCategory(reminderCategory);

		// make a URI that will only be tied to this specific reminder id
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(ApplicationDelegate.getContext().getString(R.string.cc_url_scheme_case_sensitive));
		uriBuilder.authority(ApplicationDelegate.getContext().getString(R.string.intent_filter_reminder_host));
		// These query parameters make the intent data unique per reminder, so PendingIntents
		// created with request code 0 stay distinct. Extras take no part in that equality.
		uriBuilder.appendQueryParameter("entity_record_oid", reminder.getEntityRecordOid());
		uriBuilder.appendQueryParameter("entity_table_name", reminder.getEntityTableName());
		uriBuilder.appendQueryParameter("event_oid", reminder.getEventOid());

		reminderIntent.setData(uriBuilder.build());
		
		addReminderToIntentExtras(reminder, reminderIntent);

		return reminderIntent;
	}
	
	/**
	 * <p>Event reminders are stored in the {@link Intent} Extras under the key {@code reminderOid}.</p>
	 * @param reminder The event reminder; this should be an event reminder and not something else.
	 * @param reminderIntent The {@link Intent} for the reminder.
	 */
	protected void addReminderToIntentExtras(Reminder reminder, Intent reminderIntent) {
		if (reminder != null && reminder.getEventOid() != null) {
			// Reminder must be Parcelable, because getReminderFromIntentExtras reads it back with
			// getParcelableExtra.
			reminderIntent.putExtra("reminderOid", reminder);
		}
	}
	
	/**
	 * <p>Inflate the {@link Reminder} from the value contained within the {@link BroadcastReceiver}'s extras. Add it to an intent using {@link #addReminderToIntentExtras(Reminder, Intent)}</p>
	 * @param extractedIntent The received intent.
	 * @return The {@link Reminder} from the extras, or {@code null} if there is none.
	 */
	protected static Reminder getReminderFromIntentExtras(Intent extractedIntent) {
		// Returns null when the intent has no extras at all.
		if (extractedIntent == null || extractedIntent.getExtras() == null) {
			return null;
		}

		return extractedIntent.getParcelableExtra("reminderOid");
	}
	
	/**
	 * <p>Creates a broadcast {@link PendingIntent} for the reminder, updating any existing one.</p>
	 */
	protected PendingIntent getPendingIntentForReminder(Reminder reminder) {
		Intent reminderIntent = getIntentForReminder(reminder);
		
		// FLAG_UPDATE_CURRENT keeps one PendingIntent per reminder URI and replaces its extras
		// with those of the current reminder.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	/**
	 * <p>Construct and show the notification for the reminder.</p>
	 * @param reminder The reminder to construct the notification for.
	 * @param context The context to use.
	 * @param dataUri The data of the fired intent, passed on to the tap intent.
	 * @param intentCategories The categories of the fired intent, passed on to the tap intent.
	 */
	protected void buildAndShowNotification(Reminder reminder, Context context, Uri dataUri, Set<String> intentCategories) {
		if (reminder == null || context == null) {
			return;
		}
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		
		// Set up notification
		notificationBuilder.setContentTitle(reminder.getReminderTitle());
		notificationBuilder.setContentText(reminder.getReminderText());
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
		// default notification action (vibrate, sound, lights)
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		// make it go away when the notification is tapped...
		notificationBuilder.setAutoCancel(true);
		// only have it alert once, don't be so annoying
		notificationBuilder.setOnlyAlertOnce(true);
		Notification notification = notificationBuilder.build();
		
		PendingIntent pendingIntent = getTapReminderIntent(reminder, context, dataUri, intentCategories);
		if (pendingIntent != null) {
			notification.contentIntent = pendingIntent;
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// use the hashcode of the OID as the notification id
			notificationManager.notify(reminder.getOid().hashCode(), notification);
		}
	}
	
	private PendingIntent getTapReminderIntent(Reminder reminder, Context context, Uri data, Set<String> categories) {
		if (reminder == null) {
			return null;
		}
		// Tapping broadcasts reminderOpened back to this receiver, which then opens the detail
		// screen.
		Intent tapReminderIntent = new Intent(reminderOpened);

		addReminderToIntentExtras(reminder, tapReminderIntent);
		
		if (data != null) {
			tapReminderIntent.setData(data);
		}
		
		if (categories != null) {
			for (String category : categories) {
				tapReminderIntent.addCategory(category);
			}
		}

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, tapReminderIntent, 0);
		
		return pendingIntent;
	}

    /**
     * Returns the date to fire the reminder, based off the offset in minutes
     * and the startDateTime of the remindable object
     * @return The fire date, or {@code null} without a remindable or start date.
     */
    public static Date fireDateForRemindableWithOffset(IRemindable remindable, int offset) {
        Date remindDate = null;
        if(remindable != null && remindable.getStartDatetime() != null){
            // The sign of offset is ignored, so the fire date is always at or before the start;
            // for example, a start at 10:00 with offset 15 gives 9:45. The long constant keeps the
            // product from overflowing int.
            long offsetMilliseconds = 60000L * Math.abs(offset);
            remindDate = new Date(remindable.getStartDatetime().getTime() - offsetMilliseconds);
        }

        return remindDate;
    }

	/**
	 * Remove any registered alarms, such as when logging out from the application
	 */
	public void removeAllAlarmsForLogOut() {
        Context delegate = ApplicationDelegate.getContext();
        AlarmManager alarmManager = (AlarmManager) delegate.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Only the alarms are cancelled. The reminder rows stay, so the alarms can be
            // registered again.
            removeAllReminderAlarms(alarmManager);
        }
	}
}
