package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.NotificationBadgeCount;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;

/**
 *  Contains the 'My Schedule' and 'Invitations' tabs in the 'My Schedule' section.
 */
public class NestedMyScheduleTabsController extends ThemeUpdateableTabbedFragment implements Navigator.NxUrlDefined {

    private static final String TAG = NestedMyScheduleTabsController.class.getSimpleName();

    private UnboundContentObserver contentObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_fragment, container, false);
        ButterKnife.inject(this, view);

        String string_schedule = getString(com.pelnenix.bearing.R.string.tab_schedule);
        String string_invitations = getString(com.pelnenix.bearing.R.string.tab_invitations);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // The schedule tab receives this fragment's saved state as its arguments; on first
        // creation that is null. The invitations tab always gets null.
        tabHost.addTab(tabHost.newTabSpec(string_schedule).setIndicator(string_schedule), MyScheduleTabsController.class, savedInstanceState);
        tabHost.addTab(tabHost.newTabSpec(string_invitations).setIndicator(string_invitations), InvitationsFragment.class, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
        // Runs after the badge view is assigned so the theme update can reach it.
        updateTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on start because invitation changes made while stopped were not observed.
        updateNotificationsBadgeCount();
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // clear the tab host's click listener
        if (tabHost != null) {
            // The tab host's click listener is removed whenever state is saved.
            tabHost.setOnClickListener(null);
        }
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "my-schedule").build();
    }

    @Override
    protected String getNotificationsCount() {
        int notifCount = InvitationsModel.getBadgeCount();
        return NotificationBadgeCount.getCountString(notifCount);
    }

    private void registerBroadcastReceiver() {
        // Created once and reused so the unregister in onStop removes the same observer.
        if ( contentObserver == null ) {
            contentObserver = new UnboundContentObserver(new Runnable() {
                @Override
                public void run() {
                    updateNotificationsBadgeCount();
                }
            });
        }

        Event event = ActiveEventHelper.getActiveEvent(this);
        // notifyForDescendants is false, so only changes notified on exactly this invitations URI
        // update the badge.
        getActivity().getContentResolver().registerContentObserver(EventContentProvider.buildEntityUri(event, "invitations").build(), false, contentObserver);
    }

    private void unregisterBroadcastReceiver() {
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }
}
