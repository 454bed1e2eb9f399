/*
 * Puts the superclass's list view inside a SwipeRefreshLayout that fills its parent and returns
 * that layout as the fragment's view. The overridden canChildScrollUp lets a pull start a refresh
 * only when the list is at its top. setOnRefreshListener and setRefreshing forward to the layout.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list screen that reloads on a pull-down: its content is wrapped in a SwipeRefreshLayout that
 * only starts a refresh when the list is scrolled to the top.
 */
public abstract class SwipeRefreshListFragment extends ListViewFragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext()) {
            @Override
            public boolean canChildScrollUp() {
                // The list is looked up on each gesture, so with no visible android.R.id.list view
                // the pull starts at once.
                ListView list = content.findViewById(android.R.id.list) instanceof ListView
                        ? (ListView) content.findViewById(android.R.id.list) : null;
                // canScrollVertically(-1) is true while rows lie above the top, so the list keeps
                // the gesture instead of a refresh starting.
                return list != null && list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1);
            }
        };
        swipeRefreshLayout.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return swipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // Before onCreateView builds the layout, this call is dropped, not stored.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
