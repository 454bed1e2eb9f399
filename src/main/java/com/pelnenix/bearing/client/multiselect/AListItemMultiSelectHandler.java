package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The items picked in a list in multi-select mode, in the order they were picked. It survives
 * re-creation as a Parcelable (the items must be Parcelable); the callback is set again.
 *
 * @param <T> the list's item
 */
public abstract class AListItemMultiSelectHandler<T> implements Parcelable {

    /** Told when the selection changes and when it is confirmed. */
    public interface ListSelectionCallback {
        void onConfirmAction(AListItemMultiSelectHandler<?> handler);

        void onToggleSelection(AListItemMultiSelectHandler<?> handler);
    }

    private final List<T> selectedItems = new ArrayList<T>();
    private ListSelectionCallback callback;

    protected AListItemMultiSelectHandler() {
    }

    @SuppressWarnings("unchecked")
    protected AListItemMultiSelectHandler(Parcel in) {
        selectedItems.addAll((List<T>) in.readArrayList(getClass().getClassLoader()));
    }

    public void setCallback(ListSelectionCallback callback) {
        this.callback = callback;
    }

    /** Picks the item, or lets it go when it is picked already, and tells the callback. */
    public void toggleSelection(T item) {
        if (!selectedItems.remove(item)) {
            selectedItems.add(item);
        }
        notifyCallback();
    }

    public void notifyCallback() {
        if (callback != null) {
            callback.onToggleSelection(this);
        }
    }

    /** Acts on the selection (onConfirm) and tells the callback. */
    public void confirmListSelection() {
        onConfirm(new ArrayList<T>(selectedItems));
        if (callback != null) {
            callback.onConfirmAction(this);
        }
    }

    /** What confirming the selection does besides telling the callback (nothing by default). */
    protected void onConfirm(List<T> selection) {
    }

    public boolean containsItem(T item) {
        return selectedItems.contains(item);
    }

    public List<T> getSelectedItems() {
        return new ArrayList<T>(selectedItems);
    }

    public boolean isEmpty() {
        return selectedItems.isEmpty();
    }

    public int size() {
        return selectedItems.size();
    }

    public void clear() {
        selectedItems.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(selectedItems);
    }
}
