package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.client.navigator.access.AccessHandler;

/**
 * Base of the event's list screens: an ABaseListViewFragment that can reach the screen's access
 * handler (the fragment tagged "access_handler" that the guide activity adds).
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

    /** Starts the data source of a list that leaves it to its base (one that starts it itself has its adapter by now). */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getListAdapter() == null) {
            setupDataSourceWithParameters();
        }
    }

    protected AccessHandler getAccessHandler() {
        FragmentManager fm = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
        Fragment handler = fm != null ? fm.findFragmentByTag("access_handler") : null;
        return handler instanceof AccessHandler ? (AccessHandler) handler : null;
    }
}
