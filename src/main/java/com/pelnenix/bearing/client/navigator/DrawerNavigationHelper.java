package com.pelnenix.bearing.client.navigator;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment;
import com.pelnenix.bearing.client.model.LaunchItem;

/**
 * Opens a page chosen in the drawer or the account menu: a host that navigates drawer items (the
 * event guide, with its access checks) gets it, else the Navigator opens it.
 */
public class DrawerNavigationHelper {

    private DrawerNavigationHelper() {
    }

    public static void open(String url, FragmentActivity activity, LaunchItem launchItem) {
        if (url == null || activity == null) {
            return;
        }
        if (activity instanceof EventExtrasFragment.NavigationDrawerCallbacks) {
            ((EventExtrasFragment.NavigationDrawerCallbacks) activity).navigateToLaunchItem(url, launchItem);
        } else {
            Navigator.getInstance().openUrl(url, activity);
        }
    }
}
