package com.pelnenix.bearing.client.global.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.client.navigator.access.AccessHandler;

/**
 * Base of the event's list screens: an ABaseListViewFragment that can reach the screen's access
 * handler (the fragment tagged "access_handler" that the guide activity adds).
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

    protected AccessHandler getAccessHandler() {
        FragmentManager fm = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
        Fragment handler = fm != null ? fm.findFragmentByTag("access_handler") : null;
        return handler instanceof AccessHandler ? (AccessHandler) handler : null;
    }
}
