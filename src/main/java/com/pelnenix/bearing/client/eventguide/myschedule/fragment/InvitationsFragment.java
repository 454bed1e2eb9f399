package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.InvitationsAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The Invitations tab of My Schedule: the appointments other attendees invited the user to and
 * that still wait for an answer (InvitationsModel), each with a status button to accept or decline
 * (InvitationsAdapter). The list is read again whenever the invitations URI is notified, which the
 * adapter does after an answer is saved, so answered invitations leave the list. Tapping a row
 * opens the appointment.
 */
public class InvitationsFragment extends ListViewFragment {

    private static final String TAG = InvitationsFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private InvitationsModel model;
    private UnboundContentObserver contentObserver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNoDataMessage(com.pelnenix.appiZ6sQucn1b.R.id.empty_view_text_one, getString(com.pelnenix.bearing.R.string.invitations_no_data));
        setupDataSource(getArguments());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (contentObserver == null) {
            contentObserver = new UnboundContentObserver(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        setupDataSource(getArguments());
                    }
                }
            });
        }
        Event event = ActiveEventHelper.getActiveEvent(this);
        getActivity().getContentResolver().registerContentObserver(EventContentProvider.buildEntityUri(event, "invitations").build(), false, contentObserver);
    }

    @Override
    public void onStop() {
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (model != null && model.hasCursor()) {
            model.closeCursor();
        }
        super.onDestroy();
    }

    /**
     * Runs the query again into a new adapter, so the row states InvitationsAdapter keeps by
     * position start afresh for the new rows.
     */
    @Override
    protected void setupDataSource(Bundle parameters) {
        if (model == null) {
            model = new InvitationsModel();
        } else if (model.hasCursor()) {
            model.closeCursor();
        }
        model.loadWithMore(false);
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", "invitations = " + model.getCount());

        InvitationsAdapter adapter = new InvitationsAdapter(getActivity());
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = model.getItem(position);
        if (item instanceof Invitation) {
            ScheduleItem scheduleItem = ScheduleItem.findFirstByOid(ScheduleItem.class, ((Invitation) item).getOid());
            navigateToUrl(new MyScheduleHandler().getNxUrlForScheduleItem(scheduleItem), getActivity());
        }
    }
}
