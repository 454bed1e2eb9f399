/*
 * Finds, off the UI thread, the current user's invitee record for one schedule item. Then, on the
 * UI thread, it shows or hides the given status button. When a record is found, it draws that
 * record's state on the button and makes a click open a StatusChooser dialog. A choice that
 * differs from the current state goes to MyScheduleHandler.updateInvitee in a second background
 * task. After that task finishes, the button is redrawn and, if setNotifyUri was called, observers
 * of that URI are notified. The invitee field is set only in onPostExecute, so setState and
 * setupStatusButton run only once a record exists.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;

/**
 * The result is the found invitee, or null when no item was given or no record matches.
 */
public class StatusButtonInitTask extends CustomAsyncTask<Void, Void, ScheduleItemInvitee> {

    private ScheduleItem item;
    private LinearLayout statusButton;
    private ScheduleItemInvitee invitee;
    /**
     * Used only by the save task started from setState.
     */
    private MyScheduleHandler handler = new MyScheduleHandler();
    /**
     * Read only when a save finishes, so setting it any time before then is enough; left null, a
     * saved change notifies no observers.
     */
    private Uri notifyUri;

    /**
     * Keeps the item and the button; the Activity goes only to the superclass constructor and is
     * not stored here.
     */
    public StatusButtonInitTask(final ScheduleItem item, final LinearLayout statusButton, final Activity context) {
        super(context);
        this.item = item;
        this.statusButton = statusButton;
    }

    @Override
    protected ScheduleItemInvitee doInBackground(final Void... params) {
        // Stays null when no item was given, so onPostExecute treats that case like a missing
        // record.
        ScheduleItemInvitee invitee = null;
        if (item != null) {
            final String ownerId = User.getInstance().getIdent();
            final String scheduleItemId = item.getOid();
            // Matches the current user's ident against the item's oid; this lookup runs here, off
            // the UI thread.
            invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ownerId, scheduleItemId);
        }
        return invitee;
    }

    @Override
    protected void onPostExecute(final ScheduleItemInvitee invitee) {
        super.onPostExecute(invitee);
        // A missing item, or one without an organizer, hides the button. Otherwise the button is
        // shown even when no invitee was found, but then it keeps its current look and gets no
        // click listener.
        if (item == null || item.getOrganizer() == null) {
            statusButton.setVisibility(View.GONE);
        } else {
            statusButton.setVisibility(View.VISIBLE);
            if (invitee != null) {
                // Stored in the field so setState and setupStatusButton can reach it later from
                // the click path.
                this.invitee = invitee;
                setupStatusButton();
                statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Activity activity = getActivity();
                        // The chooser is a support DialogFragment, so it needs a
                        // FragmentActivity's fragment manager; a finishing activity gets no dialog
                        // and the click does nothing.
                        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
                            final StatusChooser chooser = new StatusChooser();
                            chooser.setCallback(new StatusSelectionCallback() {
                                @Override
                                public void onSelection(final ScheduleItemInvitee.State state) {
                                    setState(state);
                                }
                            });
                            chooser.show(((FragmentActivity) activity).getSupportFragmentManager(), "StatusChooserDialog");
                        }
                    }
                });
            }
        }
    }

    public void setNotifyUri(final Uri notifyUri) {
        this.notifyUri = notifyUri;
    }

    private void setState(final ScheduleItemInvitee.State state) {
        // Picking the status the invitee already has starts no save, no redraw and no notice.
        if (invitee.getState() != state) {
            final AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    // Runs off the UI thread; the handler receives the same invitee object that
                    // the button draws from, plus the chosen state.
                    handler.updateInvitee(invitee, state);
                    return null;
                }

                @Override
                protected void onPostExecute(final Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs on the UI thread and reads invitee.getState() again to redraw the
                    // button. Observers of notifyUri are told only now, once the save is done.
                    setupStatusButton();
                    if (notifyUri != null) {
                        ApplicationDelegate.getContext().getContentResolver().notifyChange(notifyUri, null);
                    }
                }
            };
            saveTask.execute();
        }
    }

    private void setupStatusButton() {
        final ScheduleItemInvitee.State state = invitee.getState();
        // A state outside the three listed cases leaves the icon and text as they were.
        switch (state) {
            case PENDING :
                setupStatusButton(R.drawable.pending_invite, R.string.status_pending);
                break;
            case ACCEPTED :
                setupStatusButton(R.drawable.accepted_invite, R.string.status_accepted);
                break;
            case DECLINED :
                setupStatusButton(R.drawable.declined_invite, R.string.status_declined);
                break;
        }
    }

    private void setupStatusButton(final int drawable, final int text) {
        Activity activity = getActivity();
        // Skips the redraw when the activity is gone or finishing, as when a save completes after
        // the user has left the screen.
        if (activity != null && !activity.isFinishing()) {
            ImageView icon = (ImageView) statusButton.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.my_schedule_appointment_status_icon);
            icon.setImageDrawable(activity.getResources().getDrawable(drawable));
            TextView status = (TextView) statusButton.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.my_schedule_appointment_status_text);
            status.setText(text);
        }
    }
}
