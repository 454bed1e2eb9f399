/*
 * Draws invitation rows from the CursorModel returned by getModel, each with a title, date,
 * organizer line and status button. A tap on the status button opens a StatusChooser dialog for
 * changing the status. The status shown in each row comes from the in-memory states list, not from
 * the model. A choice is written into that list at once. Then a background task looks up the
 * current user's invitee for the invitation's oid and passes it to
 * MyScheduleHandler.updateInvitee. When that finishes, observers of the selected event's
 * invitations URI are notified and the list is redrawn.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.StatusChooser;
import com.pelnenix.bearing.client.eventguide.myschedule.StatusSelectionCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.List;

public class InvitationsAdapter extends ADataSourceAdapter {

    private Context context;
    /**
     * In-memory status per list position, used to draw each row's status. It is filled with
     * PENDING as positions appear in getView and is not read from stored invitee records.
     */
    private List<ScheduleItemInvitee.State> states;
    /**
     * Shared by the update tasks started from every row.
     */
    private MyScheduleHandler handler = new MyScheduleHandler();

    /**
     * The context inflates rows and supplies resources, and on a status click it is cast to
     * FragmentActivity to show the dialog, so it must be one.
     */
    public InvitationsAdapter(final Context context) {
        this.context = context;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {

        View result = view;
        if (view == null) {
            result = LayoutInflater.from(context).inflate(R.layout.list_item_invitation, parent, false);
        }
        CursorModel<?> model = (CursorModel<?>) getModel();
        // With no model, the method returns null rather than the inflated or recycled view.
        if (model == null) {
            result = null;
        } else {
            // Built once, sized to the model count at that moment. When the count grows, the new
            // positions are added as PENDING.
            if (states == null) {
                states = new ArrayList<ScheduleItemInvitee.State>(model.getCount());
            }
            // Example: with 3 entries in states and a model count of 5, positions 3 and 4 are
            // added as PENDING; entries are never removed when the count shrinks.
            for (int ndx = states.size(); ndx < model.getCount(); ndx++) {
                states.add(ScheduleItemInvitee.State.PENDING);
            }
            Object object = model.getItem(position);
            // An item that is not an Invitation is returned without being bound.
            if (object instanceof Invitation) {
                final Invitation invitation = (Invitation) object;
                ViewHolder viewHolder = (ViewHolder) result.getTag();
                // The holder and the click listener are built once per view; a recycled view keeps
                // both and only has its position and invitation replaced below.
                if (viewHolder == null) {
                    viewHolder = new ViewHolder();
                    viewHolder.title = (TextView) result.findViewById(R.id.list_item_title);
                    viewHolder.date = (TextView) result.findViewById(R.id.list_item_date);
                    viewHolder.organizer = (TextView) result.findViewById(R.id.list_item_organizer);
                    LinearLayout status = (LinearLayout) result.findViewById(R.id.list_item_status);
                    if (status != null) {
                        final ViewHolder holder = viewHolder;
                        status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Read from the holder at click time rather than captured at
                                // creation, so a recycled view acts on the row it currently shows.
                                final int clickedPosition = holder.position;
                                final Invitation clickedInvitation = holder.invitation;
                                final StatusChooser chooser = new StatusChooser();
                                chooser.setCallback(new StatusSelectionCallback() {
                                    @Override
                                    public void onSelection(final ScheduleItemInvitee.State state) {
                                        // The row's in-memory state changes before the save
                                        // starts, so the redraw after the save already shows the
                                        // new choice.
                                        states.set(clickedPosition, state);
                                        final AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(final Void... params) {
                                                // Uses the invitation's oid as the schedule item id,
                                                // matched with the current user's ident.
                                                ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), clickedInvitation.getOid());
                                                handler.updateInvitee(invitee, state);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(final Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                // Observers are notified only while an event is
                                                // selected; the list itself is redrawn either way.
                                                if (Event.getSelectedEvent() != null) {
                                                    ApplicationDelegate.getContext().getContentResolver().notifyChange(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "invitations").build(), null);
                                                }
                                                InvitationsAdapter.this.notifyDataSetChanged();
                                            }
                                        };
                                        updateTask.execute();
                                    }
                                });
                                chooser.show(((FragmentActivity) context).getSupportFragmentManager(), "StatusChooserDialog");
                            }
                        });
                        viewHolder.statusIcon = (ImageView) result.findViewById(R.id.list_item_status_icon);
                        viewHolder.statusText = (TextView) result.findViewById(R.id.list_item_status_text);
                        result.setTag(viewHolder);
                    }
                }
                // Updated on every bind so that the view's single click listener targets the row
                // now shown.
                viewHolder.position = position;
                viewHolder.invitation = invitation;
                buildView(position, invitation, viewHolder);
            }
        }
        return result;
    }

    private void buildView(int position, Invitation invitation, final ViewHolder viewHolder) {
        viewHolder.title.setText(invitation.getTitle());
        viewHolder.date.setText(invitation.getDisplayDate());
        viewHolder.organizer.setText(context.getResources().getText(com.pelnenix.bearing.R.string.invitation_from) + " " + invitation.getOrganizerName());
        // The position is below states.size() whenever it is below the model count, because the
        // loop in getView filled states up to that count.
        ScheduleItemInvitee.State state = states.get(position);
        buildStatusView(viewHolder, state);
    }

    private void buildStatusView(final ViewHolder viewHolder, final ScheduleItemInvitee.State state) {
        // Any state other than ACCEPTED or DECLINED, PENDING included, is drawn as pending.
        switch (state) {
            case ACCEPTED :
                setupStatusButton(viewHolder, com.pelnenix.bearing.R.drawable.accepted_invite, com.pelnenix.bearing.R.string.status_accepted, context);
                break;
            case DECLINED :
                setupStatusButton(viewHolder, com.pelnenix.bearing.R.drawable.declined_invite, com.pelnenix.bearing.R.string.status_declined, context);
                break;
            default :
                setupStatusButton(viewHolder, com.pelnenix.bearing.R.drawable.pending_invite, com.pelnenix.bearing.R.string.status_pending, context);
        }
    }

    private void setupStatusButton(final ViewHolder viewHolder, final int drawable, final int text, final Context context) {
        viewHolder.statusIcon.setImageDrawable(context.getResources().getDrawable(drawable));
        viewHolder.statusText.setText(text);
    }

    /**
     * Besides the cached view lookups, it holds the row's current position and invitation for the
     * status click listener.
     */
    private static class ViewHolder {
        private TextView title;
        private TextView date;
        private TextView organizer;
        private ImageView statusIcon;
        private TextView statusText;
        private int position;
        private Invitation invitation;
    }
}
