package com.pelnenix.bearing.client.eventguide.reminders;

import java.util.Date;

/**
 * <p>This is an interface that should make it easy to add reminders to Bearing classes.</p>
 * <p>The basic flow of adding reminders to a Bearing class is that it should implement this and then implement the necessary methods.
 * Once the general methods have been implemented for each class, they should be specialized to work with the customizations needed for each concrete class.</p>
 * <p>For example, the text of a ScheduleItem reminder may look a little like "Your meeting starts in 15 minutes: Bears and Wolverines"
 * while the text of an ActivityWebLink reminder may look like "Don't forget to do this important thing on the web!"
 *
 */
public interface IRemindable {

	/**
	 * <p>When the reminder for this object is fetched, they should conceptually be matching up objects (IRemindable) with their reminders (Reminder).</p>
	 * <p>They do that via a selection statement that looks up the recordOid, so that means getOid() should be called with enough information so the object can be looked up in the database with a selection statement.</p>
	 * @return Oid or recordOid.
	 */
	public String getOid();

	/**
	 * <p>Each database table has a unique name, and since reminders need to be able to map back to their objects,
	 * this helps make that lookup faster.</p>
	 * @return The name of the database table for the subclass of this object. e.g. "schedule_items", "web_links", etc.
	 */
	public String getTableName();
	
	/**
	 * <p>Each remindable object should have a corresponding store in the database that saves the reminder information.
	 * To prevent excessive SQL queries, the start date of each remindable is stored in the Reminder entry, so that in
	 * theory all reminders can be iterated from the database and reset without the heavyweight process
	 * of fetching the database entries each time.
	 * </p>
	 * @return The start date of this object.
	 */
	public Date getStartDatetime();
	
	/**
	 * <p>Each remindable object's reminder can have a custom title. This is used as the 'title' for the e.g. Notification
	 * in Android.</p>
	 * <p>This should probably be a human-readable title, e.g., <b>Item XXY starts in 10 minutes!</b></p>
	 * @return The reminder 'title' for this object.
	 */
	public String getReminderTitle();
	
	/**
	 * <p>Each remindable object's reminder can have custom text. This is what's shown for the actual Notification.</p>
	 * <p>This probably should be human-readable text, e.g., <b>Remember to leave 5 minutes before your appointment to drive across town.</b></p>
	 * @return The reminder's text! Pure text.
	 */
	public String getReminderText();
	
}
