/*
 * Builds a three-tab screen: two activity feed tabs and an event notifications tab. Both feed tabs
 * use ActivityFeedFragment, and a "feedsModelType" argument tells each one which SocialWallModel
 * type to show. onCreate picks the starting tab from navigation arguments or a stored event
 * setting, and saved instance state overrides that choice in onViewCreated. The current tab is
 * written back on pause and on save. While started, the fragment observes notification state
 * changes and refreshes the unread badge, and it hands results for request code 100 to the
 * fragment of the current tab.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.NotificationBadgeCount;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.Observable;
import java.util.Observer;

/**
 * A tabbed fragment with the filtered and unfiltered activity feeds and the event notifications.
 */
public class SocialFeedFragment extends ThemeUpdateableTabbedFragment
        implements Navigator.NxUrlDefined, Observer {

    public static final String TAG = SocialFeedFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * Index of the tab to select, in the order the tabs are added: 0 is the filtered feed, 1 the
     * unfiltered feed and 2 the notifications. It stays 1 unless onCreate or saved state replace
     * it.
     */
    private int tab = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_fragment, container, false);
        ButterKnife.inject(this, view);

        final String filteredActivityFeed = getString(com.pelnenix.bearing.R.string.filtered_activity_feed);
        final String unfilteredActivityFeed = getString(com.pelnenix.bearing.R.string.unfiltered_activity_feed);
        final String notifications = getString(com.pelnenix.bearing.R.string.cc_event_notifications);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // The host must be set up with the child fragment manager before any addTab call, because
        // each tab's content is a child fragment placed in android.R.id.tabcontent.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        final Bundle filteredArgs = new Bundle();
        // The two feed tabs differ only in this argument; each ActivityFeedFragment reads it to
        // choose its model type.
        filteredArgs.putInt("feedsModelType", SocialWallModel.Type.FILTERED.value());
        tabHost.addTab(tabHost
                .newTabSpec(filteredActivityFeed)
                .setIndicator(filteredActivityFeed),
                ActivityFeedFragment.class, filteredArgs);

        final Bundle unfilteredArgs = new Bundle();
        unfilteredArgs.putInt("feedsModelType", SocialWallModel.Type.UNFILTERED.value());
        tabHost.addTab(tabHost
                .newTabSpec(unfilteredActivityFeed)
                .setIndicator(unfilteredActivityFeed),
                ActivityFeedFragment.class, unfilteredArgs);

        // The notifications tab is created without arguments.
        tabHost.addTab(tabHost.newTabSpec(notifications).setIndicator(notifications), EventNotificationsFragment.class, null);

        ((EventGuideController) getActivity()).stopBanners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);

        updateTheme();

        // Saved state wins over the tab onCreate chose, so a recreated fragment returns to the tab
        // that was current when onSaveInstanceState ran.
        if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
            tab = savedInstanceState.getInt("tab");
        }

        // The tabs must already be added in onCreateView for this index to select anything.
        tabHost.setCurrentTab(tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // The extra-data bundle may be nested once more under the same key, and then the inner
        // bundle is used. For example, {extraData: {extraData: {tab: 2}}} selects tab 2, while a
        // null bundle or a missing "tab" key selects 0.
        if (arguments != null && arguments.containsKey("com.pelnenix.extraData")) {
            Bundle data = arguments.getBundle("com.pelnenix.extraData");

            if (data != null && data.containsKey("com.pelnenix.extraData")) {
                data = data.getBundle("com.pelnenix.extraData");
            }

            tab = data == null ? 0 : data.getInt("tab", 0);
        } else {
            // Without navigation data, the last tab stored by onPause is restored. A null or empty
            // setting keeps the default of 1, and a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            String tabIndexAsString = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!StringUtility.isNullOrEmpty(tabIndexAsString)) {
                tab = Integer.parseInt(tabIndexAsString);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (DEBUG) {
            CCLogger.log(TAG, "onStart", "Tab = " + tab);
        }

        getActivity().setTitle(getResources().getString(com.pelnenix.bearing.R.string.cc_event_compass));
        // Paired with the unregistration in onStop, so update is called only while the fragment is
        // started.
        Notification.registerStateChangeObserver(this);

        // Changes that happened while stopped were not observed, so the badge is recomputed once
        // here.
        updateNotificationsBadgeCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    protected String getNotificationsCount() {
        // The badge text comes from the count of notifications in the UNREAD state, formatted by
        // NotificationBadgeCount.
        int count = Notification.NotificationState.UNREAD.getCount();
        return NotificationBadgeCount.getCountString(count);
    }


    @Override
    public Uri getNxUrl() {
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "event-compass").build();
    }

    @Override
    public void update(Observable observable, Object data) {
        updateNotificationsBadgeCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tabHost is null if no view was created, and then no index is saved, so a later
        // onViewCreated keeps onCreate's choice.
        if (tabHost != null) {
            outState.putInt("tab", tabHost.getCurrentTab());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tabHost != null) {
            // Stored under the same setting name that onCreate reads when no navigation arguments
            // are present.
            EventSetting.saveSettingValueForName(tabHost.getCurrentTab(), "lastTabViewedInEventCompass");
        }
    }

    /**
    * Forwards results for request code 100 to the fragment of the current tab, found through the FragmentTabHost.
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (tabHost != null) {
                // FragmentTabHost uses each tab's spec tag, here the localized tab label, as the
                // tag of that tab's child fragment, so the lookup finds the visible tab's
                // fragment.
                String currentTag = tabHost.getCurrentTabTag();
                Fragment currentTabFragment = getChildFragmentManager().findFragmentByTag(currentTag);
                currentTabFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
