package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>This is a mostly-custom implementation of a DialogFragment as described in <a href="http://developer.android.com/guide/topics/ui/dialogs.html">here</a>.
 * It lets the user pick how long before the remindable's start a reminder should fire.</p>
 */
public class ReminderDialogFragment extends DialogFragment {

	public final static boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

	/**
	 * Must be set through setRemindable before the dialog is created, because onCreateDialog reads
	 * its start date.
	 */
	private IRemindable _remindable;
	/**
	 * Held weakly, so a dialog that outlives its screen does not keep the button alive.
	 */
	private WeakReference<ImageButton> _reminderButtonRef;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The remindable is not kept in the saved state, so a dialog the system recreates (after a
		// rotation, for example) has none: it closes instead of building a dialog without one.
		if (_remindable == null) {
			setShowsDialog(false);
			dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] intervals = getResources().getStringArray(R.array.my_schedule_event_reminder_intervals);
		
		// Walk down from the last interval index and stop at the first one whose offset from now
		// does not go past the start date of this item
		Calendar calendar = Calendar.getInstance();
		Date startTime = _remindable.getStartDatetime();

		// At most five options, indices 0 to 4. If no offset fits before the start, the loop ends
		// at 0 and only "No Reminder" remains.
		int index = 4;
		for ( ; index >= 1; index--) {
			int offsetMinutes = Reminder.reminderIntervalMinutesForIndex(index);
			calendar.add(Calendar.MINUTE, offsetMinutes);
			Date shouldBeBeforeStartTime = calendar.getTime();
			if (startTime.compareTo(shouldBeBeforeStartTime) >= 0) {
				break;
			}
			
			// Reset so that each offset is measured from now instead of adding up across
			// iterations.
			calendar = Calendar.getInstance();
		}
		// Keep the options up to and including the found index; the first item is "No Reminder"
		int endIndex = index + 1;
		// A prefix of the full array, so the position the user clicks equals the interval index
		// that ReminderManager expects.
		String[] selectableIntervals = Arrays.copyOfRange(intervals, 0, endIndex);
		
		// based on the base title string, build the custom text for it
		Reminder reminder = Reminder.reminderForRemindable(_remindable);
		StringBuilder sb = new StringBuilder();
		sb.append(getText(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_title)).append(" - ");
		if (reminder != null) {
			// Shows the saved offset between the start and fire dates. Exactly 60 reads "1 hour
			// before"; any other value is shown in minutes.
			int offSetInMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
			
			if (offSetInMinutes == 60) {
				sb.append("1 hour before");
			}
			else {
				sb.append(offSetInMinutes).append(" minutes before");
			}

		} else {
			sb.append( "No reminder" );
		}
		
		final ReminderDialogFragment fragment = this;
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(sb.toString())
		       .setItems( selectableIntervals, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean reminderCreatedOrUpdated = false;
						try {
							// The array index matches the index of what's shown; index 0 is "No Reminder",
							// which the ReminderManager handles by removing the reminder.
							ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
							reminderCreatedOrUpdated = mgr.dialogSelectedOptionAtIndexWithRemindable( 
									which, _remindable, TrackedParameterContext.ACTION_CONTEXT_DETAIL );
						}
						catch (Exception e) {
							// The fragment may be detached by the time the click runs, in which
							// case no toast is shown.
							if(fragment.getActivity() != null){ 
								showFailureToastInContext(fragment.getActivity());
							}

							if (DEBUG && _remindable != null) {
								String logString = String.format("Couldn't update database for remindable with tablename = %s and entity oid = %s because %s", 
										_remindable.getTableName(), _remindable.getOid(), e.getMessage());
								CCLogger.log(logString);
							}
						}
						finally {
							// Update the remind ImageButton so it shows as selected
							if (_reminderButtonRef != null && _reminderButtonRef.get() != null) {
								// Runs even after a failure, so the button shows as unselected
								// when nothing was saved.
								_reminderButtonRef.get().setSelected(reminderCreatedOrUpdated);
							}
						}
					}
				}
		)
		.setNegativeButton(com.pelnenix.bearing.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fragment.dismiss();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	/**
	 * Set this object as the remindable that should be associated with this ReminderDialogFragment.
	 * @param remindable The object to add reminders to.
	 */
	public void setRemindable(IRemindable remindable) {
		_remindable = remindable;
	}

	/**
	 * Sets the ImageButton whose selected state is updated after the user picks a reminder option.
	 * @param pressedButton The ImageButton clicked to open the dialog that will configure reminders.
	 */
	public void setCallingButton(ImageButton pressedButton) {
		if (pressedButton != null) {
			_reminderButtonRef = new WeakReference<ImageButton>(pressedButton);
		} else {
			_reminderButtonRef = null;
		}
	}
	
	/**
	 * <p>Use an explicit context to show the failure toast.</p>
	 * 
	 * @param context An Android {@code Context}, such as an {@code Activity} or {@code Service}.
	 */
	private static void showFailureToastInContext(Context context) {
		if(context != null){
			Toast failToast = Toast.makeText(context, com.pelnenix.bearing.R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT);
			failToast.show();
		}
	}

}
