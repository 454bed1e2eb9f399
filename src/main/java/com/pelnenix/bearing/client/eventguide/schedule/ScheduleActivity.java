/*
 * Hosts the schedule screen. It picks a layout based on the "side_nav" feature flag. On first
 * creation it adds a ScheduleFragment into the container, and on tablets it also adds an
 * auto-resuming BannerFragment in the same transaction. The title is set on every start. getNxUrl
 * reports the active event's activity-tracks list URI without any day segment.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;

public class ScheduleActivity extends GuideActivity implements Navigator.NxUrlDefined {
    private static final String TAG = ScheduleActivity.class.getSimpleName();
    private BannerFragment bannerFragment;

    @Override
    protected int specifyContentViewId() {
        if (ApplicationSettings.isFeatureEnabled("side_nav")) {
            return R.layout.view_expandable_event_guide_simple;
        } else {
            return R.layout.view_event_guide_simple;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment frag = getSupportFragmentManager().findFragmentByTag("center");

        // Both tags are checked so that, when the fragment manager has already restored a center
        // fragment after recreation, no second schedule fragment is stacked on top of it.
        if (frag == null && getSupportFragmentManager().findFragmentByTag("centerFragment") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ScheduleFragment schedule = new ScheduleFragment();
            ft.add(R.id.container, schedule, "centerFragment");

            // The banner joins the same transaction, so the single commit below adds both
            // fragments together; phones never get a banner.
            if (ApplicationDelegate.isTablet() && getSupportFragmentManager().findFragmentByTag("bannerFragmentTablet") == null) {
                bannerFragment = new BannerFragment();
                Bundle args = new Bundle();
                args.putBoolean("autoResume", true);
                bannerFragment.setArguments(args);
                // The autoResume argument is placed in the bundle before the fragment is added, so
                // the banner can read it from its arguments.
                ft.add(R.id.sm_layout_banner, bannerFragment, "bannerFragmentTablet");
            }

            ft.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is applied in onStart rather than onCreate, so it is set again each time the
        // screen returns to the foreground.
        setTitle(com.pelnenix.bearing.R.string.schedule);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "activity-tracks").build();
    }
}
