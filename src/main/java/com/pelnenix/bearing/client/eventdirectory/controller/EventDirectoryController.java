/*
 * Activity for the event directory screen: it shows the event directory fragment in the centre and
 * the account fragment in the drawer, and keeps one headless EventDownloadHelper alive under the
 * "download_manager" tag. Opening the drawer is logged to analytics as a page view.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * The app's home outside an event (nx://eventDirectory): the event directory in the centre, the
 * account in the drawer, and the retained download manager ("download_manager") that downloads
 * the events queued from the directory.
 */
public class EventDirectoryController extends BaseDrawerActivity {

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager manager = getSupportFragmentManager();
        // The lookup by tag stops a second helper from being added when the activity is recreated
        // and the fragment manager has already restored the first one.
        if (manager.findFragmentByTag("download_manager") == null) {
            manager.beginTransaction().add(new EventDownloadHelper(), "download_manager").commit();
        }
        // On recreation the fragment manager restores the centre and drawer fragments itself, so
        // adding them again would stack duplicates.
        if (savedInstanceState == null) {
            manager.beginTransaction()
                    .add(R.id.container, new EventDirectoryFragment(), "centerFragment")
                    .add(R.id.navigation_drawer, new MyAccountFragment(), "drawerFragment")
                    .commit();
        }
    }

    @Override
    protected void logDrawerOpenMetrics() {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.VIEW_TITLE, "my_account");
        // Reported as a page view titled "my_account", with no playback arguments.
        AnalyticsEngine.pageViewedWithPlayback(TrackedActionType.APP_PAGE_VIEWED, null, null, null, map);
    }
}
