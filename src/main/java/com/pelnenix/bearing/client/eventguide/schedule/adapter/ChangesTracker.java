package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * Records a key per adapter position. Position is the only lookup key, so two positions may hold
 * the same key.
 */
public class ChangesTracker {

    public interface OnToggleListener {
        boolean onChange(boolean isSelected, String key);
    }

    private final SparseArray<String> tracker;
    /**
     * Held weakly: once the listener has been collected, every toggle is accepted without a check.
     */
    private final WeakReference<OnToggleListener> listenerRef;

    public ChangesTracker(OnToggleListener listener) {
        tracker = new SparseArray<>();
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * @return true if the toggle was accepted, false if the listener rejected it and it was reverted
     */
    public boolean toggle(int pos, String key) {
        boolean isSelected = false;
        // A null value means absent, so a toggle with a null key always counts as an add, and
        // has() still reports false for it.
        if (tracker.get(pos) == null) { // add
            tracker.put(pos, key);
            isSelected = true;
        } else { // remove
            tracker.remove(pos);
        }
        boolean processed = true;
        OnToggleListener listener = listenerRef.get();
        if (listener != null) {
            processed = listener.onChange(isSelected, key);
            // On rejection the change just made is undone, so the tracker only ever holds what the
            // listener accepted.
            if (!processed) {
                if (isSelected) {
                    tracker.remove(pos); // remove since we were unable to add.
                } else {
                    tracker.put(pos, key); // put back since we were unable to remove.
                }
            }
        }
        return processed;
    }

    /**
     * @return true if pos has key, false if it does not
     */
    public boolean has(int pos) {
        return tracker.get(pos) != null;
    }

    public void put(int pos, String key) {
        tracker.put(pos, key);
    }
}
