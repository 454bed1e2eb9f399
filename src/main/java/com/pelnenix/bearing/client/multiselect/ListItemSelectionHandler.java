package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;

import java.util.Collection;
import java.util.List;

/**
 * A multi-select whose confirmed action deletes the picked items (onDeleteQueue).
 *
 * @param <T> the list's item
 */
public abstract class ListItemSelectionHandler<T> extends AListItemMultiSelectHandler<T> {

    protected ListItemSelectionHandler() {
        super();
    }

    protected ListItemSelectionHandler(Parcel in) {
        super(in);
    }

    /** Deletes the picked items and empties the selection. */
    public void deleteItemsInQueue() {
        confirmListSelection();
        clear();
    }

    @Override
    protected void onConfirm(List<T> selection) {
        onDeleteQueue(selection);
    }

    public abstract void onDeleteQueue(Collection<T> deletionQueue);
}
