/*
 * Resolves the Event a screen works on, trying saved instance state, then the launching intent's
 * extra, then the selected event. saveActiveEvent writes under the same key, which lets
 * initActiveEvent find it again after re-creation. Fragments and plain contexts ask the hosting
 * activity when it implements IActiveEventContext and fall back to the selected event when it does
 * not or holds none.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * The event a screen shows: the one it was started for (extra "com.pelnenix.activeEvent"), kept
 * across re-creation, or else the selected event.
 */
public class ActiveEventHelper {

    public static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /** A screen that holds its own active event. */
    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    /**
     * Static helpers only; no instances.
     */
    private ActiveEventHelper() {
    }

    /**
     * Calls setActiveEvent exactly once with whatever the last tried source gave; context must not
     * be null.
     */
    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
        Event event = null;
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable(EXTRA_ACTIVE_EVENT);
        }
        if (event == null && intent != null) {
            event = intent.getParcelableExtra(EXTRA_ACTIVE_EVENT);
        }
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        context.setActiveEvent(event);
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext context) {
        // outState must not be null; the key matches what initActiveEvent reads first.
        outState.putParcelable(EXTRA_ACTIVE_EVENT, context.getActiveEvent());
    }

    public static Event getActiveEvent(Fragment fragment) {
        return getActiveEvent(fragment == null ? null : fragment.getActivity());
    }

    public static Event getActiveEvent(Context context) {
        if (context instanceof IActiveEventContext) {
            Event event = ((IActiveEventContext) context).getActiveEvent();
            if (event != null) {
                return event;
            }
        }
        return Event.getSelectedEvent();
    }
}
