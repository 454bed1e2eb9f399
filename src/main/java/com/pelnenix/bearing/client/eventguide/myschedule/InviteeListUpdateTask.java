/*
 * Builds the invitee rows of a schedule item's detail screen. In the background, each key of the
 * invitations map is looked up as an Attendee oid. When a schedule item is given, the stored
 * ScheduleItemInvitee for that attendee and item is found too. On the main thread, one row per
 * found attendee is inflated and bound with load, given a status icon and a divider, and appended
 * to inviteesList. Rows with no stored invitee record get a remove button that deletes the row and
 * tells the activity to drop that invitation.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InviteeListUpdateTask extends AppointmentDetailUpdateTask<Void, Void, List<InviteeListUpdateTask.ScheduleItemInviteeHolder>>
{
    private LinearLayout inviteesList;
    private LayoutInflater inflater;
    private ScheduleItem item;
    /**
     * Keyed by attendee oid. The remove click reads its size at click time, so the map's current
     * contents matter, not only its contents at construction.
     */
    private Map<String, JSONObject> invitations;

    public InviteeListUpdateTask(LayoutInflater inflater, ScheduleItem item, LinearLayout inviteesList, Activity context, Map<String, JSONObject> invitations)
    {
        super(context);
        this.inflater = inflater;
        this.item = item;
        this.inviteesList = inviteesList;
        this.invitations = invitations;
    }

    @Override
    protected List<ScheduleItemInviteeHolder> doInBackground(Void... params)
    {
        // Stays null when there are no invitations, and onPostExecute then adds no rows.
        List<ScheduleItemInviteeHolder> scheduleItemInviteeModels = null;

        if (invitations != null)
        {
            scheduleItemInviteeModels = new ArrayList<ScheduleItemInviteeHolder>();
            Attendee attendee;

            // Rows follow the map's keySet order. Oids with no local Attendee are skipped, so the
            // result can be shorter than the map.
            for (String oid : invitations.keySet())
            {
                attendee = (Attendee) Attendee.findFirstByOid(Attendee.class, oid);
                if (attendee != null)
                {
                    ScheduleItemInviteeHolder scheduleItemInviteeModel = new ScheduleItemInviteeHolder();
                    // With no schedule item the invitee stays null, so every row is handled as a
                    // new invitee and gets the remove icon.
                    if (item != null)
                    {
                        //Find the ScheduleItemInvitee for the given Attendee/ScheduleItem
                        ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(attendee.getIdent(), item.getOid());

                        //If not found then this is a new invitee
                        scheduleItemInviteeModel.invitee = invitee;
                    }
                    scheduleItemInviteeModel.attendee = attendee;
                    scheduleItemInviteeModels.add(scheduleItemInviteeModel);
                }
            }
        }

        return scheduleItemInviteeModels;
    }

    @Override
    protected void onPostExecute(List<ScheduleItemInviteeHolder> scheduleItemInviteeModels)
    {
        super.onPostExecute(scheduleItemInviteeModels);

        if (scheduleItemInviteeModels != null && inflater != null)
        {
            for (int i = 0; i < scheduleItemInviteeModels.size(); i++)
            {
            	final ScheduleItemInviteeHolder scheduleItemInviteeModel = scheduleItemInviteeModels.get(i);
                // The row is inflated against inviteesList but not attached, so it can be added
                // below with explicit match-parent width, and only if load succeeds.
                LinearLayout inviteeView = (LinearLayout) inflater.inflate(R.layout.list_item_invitee_with_status, inviteesList, false);
                if (load(inviteeView, scheduleItemInviteeModel.attendee))
                {
                    updateStatusView(inviteeView, scheduleItemInviteeModel);

                    View divider = inviteeView.findViewById(com.zenlavo.pollingsdk.R.id.divider);
                    // Every row except the last index of the result shows its divider. Example: 3
                    // results give dividers on rows 0 and 1 only.
                    if (i < scheduleItemInviteeModels.size()-1) {
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        divider.setVisibility(View.GONE);
                    }

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    inviteesList.addView(inviteeView, lp);
                }
            }
        }
    }

    /**
     * The icon is chosen by case. No invitee record gives a remove button. A non-null state other
     * than PENDING shows accepted or declined, and any other such state leaves the icon as
     * inflated. A null or PENDING state shows pending. Nothing is set when no activity is
     * attached.
     */
    private void updateStatusView(final View inviteeView, final ScheduleItemInviteeHolder scheduleItemInviteeModel)
    {
        ImageView statusView = (ImageView) inviteeView.findViewById(R.id.cc_my_contact_status);
        if (statusView != null)
        {
            final Activity activity = getActivity();
            if(activity != null)
            {
                if (scheduleItemInviteeModel.invitee == null)
                {
                    statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_remove));
                    statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.remove_invitee));

                    statusView.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// The index is looked up at click time because earlier removals shift
							// later rows. Example: after row 0 is removed, the old row 1 is now at
							// 0.
							int index = inviteesList.indexOfChild(inviteeView);
							if(invitations != null)
							{
								int invitationCt = invitations.size();
								// This uses invitations.size() as the row count. When the last of
								// several rows is removed, the row above loses its divider.
								// Example: size 3 and index 2 hides the divider of the child at
								// index 1.
								if(invitationCt > 1 && index == invitationCt - 1)
								{
								    inviteesList.getChildAt(index - 1).findViewById(com.zenlavo.pollingsdk.R.id.divider).setVisibility(View.GONE);
								}
								inviteesList.removeViewAt(index);

								Activity activity = getActivity();
								// The invitation is removed only if the activity implements
								// InvitationListContainer; otherwise only the row disappears.
								if (activity instanceof InvitationListContainer)
								{
									((InvitationListContainer) activity).removeInvitation(scheduleItemInviteeModel.attendee.getOid());
								}
							}

						}
					});
                }
                else if (scheduleItemInviteeModel.invitee.getState() != null && ScheduleItemInvitee.State.PENDING != scheduleItemInviteeModel.invitee.getState())
                {
                    if (ScheduleItemInvitee.State.ACCEPTED == scheduleItemInviteeModel.invitee.getState())
                    {
                        statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_accepted));
                        statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.accepted_invite));
                    }
                    else if (ScheduleItemInvitee.State.DECLINED == scheduleItemInviteeModel.invitee.getState())
                    {
                        statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_declined));
                        statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.declined_invite));
                    }
                }
                else
                {
                    statusView.setContentDescription(activity.getResources().getString(com.pelnenix.bearing.R.string.description_invitee_status_pending));
                    statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.pending_invite));
                }
            }
        }
    }

    // a simple container to hold a scheduleItemInvitee and a attendee
    // we need the invitee instances for checking the invitee status, and attendee instances to load the profile fields
    static class ScheduleItemInviteeHolder {
        /**
         * A null invitee means no stored record for this attendee and item, which the status view
         * treats as a newly added invitee.
         */
        public ScheduleItemInvitee invitee;
        public Attendee attendee;
    }



}
