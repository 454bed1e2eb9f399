package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;

/**
 * A tabbed screen whose tab bar takes the event's theme colours and which shows a badge with the
 * count of unread notifications. Subclasses fill tabHost and notificationsCountView in
 * onCreateView and tell the count.
 */
public abstract class ThemeUpdateableTabbedFragment extends Fragment {

    protected FragmentTabHost tabHost;
    protected TextView notificationsCountView;

    /** The unread count to show on the badge; null, empty or "0" hides it. */
    protected abstract String getNotificationsCount();

    /** Colours the tab bar and its labels with the theme's navigation bar colours. */
    protected void updateTheme() {
        if (tabHost == null || getActivity() == null) {
            return;
        }
        int background = getActivity().getResources().getColor(R.color.nav_bar_background);
        int text = getActivity().getResources().getColor(R.color.nav_bar_text);
        TabWidget tabs = tabHost.getTabWidget();
        tabs.setBackgroundColor(background);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            TextView title = (TextView) tab.findViewById(android.R.id.title);
            if (title != null) {
                title.setTextColor(text);
            }
        }
    }

    protected void updateNotificationsBadgeCount() {
        if (notificationsCountView == null) {
            return;
        }
        String count = getNotificationsCount();
        boolean show = count != null && count.length() > 0 && !"0".equals(count);
        notificationsCountView.setText(show ? count : "");
        notificationsCountView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
