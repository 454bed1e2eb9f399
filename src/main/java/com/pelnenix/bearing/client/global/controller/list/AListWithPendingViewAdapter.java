package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * List adapter that appends a pending view after the last item while the model is loading or has more items.
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    private int pendingResource = R.layout.list_item_loading;

    /**
     * Returns the pending view for the trailing pending position.
     *
     * @param position The position of the item within the adapter's data set
     * @param convertView (Optional) The recycled view can be null
     * @param parent  Group that is going to hold this view
     * @return the pending view, or null for any other position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = null;

        // Only the trailing pending row is produced here; every other position returns null, so
        // subclasses must render the real rows.
        if (getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_IGNORE && (isLoading() || hasMore())) {
            retView = getPendingView(parent);
        }

        return retView;
    }

    private View getPendingView(ViewGroup parent) {
        View retView = null;

        Context context = parent.getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retView = inflater.inflate(pendingResource, parent, false);
        }

        return retView;
    }


    /**
     * The pending row has no data item.
     */
    @Override
    public Object getItem(int position) {
        return (position >= super.getCount() ) ? null : super.getItem(position);
    }

    /**
     * The pending row cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return (position >= super.getCount()) ? false : super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the pending row is disabled.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE keeps the list from recycling the pending view into a data row.
        return ((isLoading() || hasMore()) && position == super.getCount()) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        boolean retVal = false;
        Model model = getModel();

        if (model != null) {
            retVal = model.hasMore();
        }
        return retVal;
    }

    protected boolean isLoading() {
        // With no model the list counts as loading, so a pending row shows; only a model outside
        // the loading and needsReload states turns it off.
        boolean retVal = true;

        Model model = getModel();

        if (model != null && model.getState() != Model.ModelState.loading && model.getState() != Model.ModelState.needsReload ) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public int getCount() {
        int retCount = super.getCount();

        // Example: 10 items while loading or with more to fetch give 11 rows, with the pending row
        // at position 10.
        if (isLoading() || hasMore()) {
            retCount++;
        }

        return retCount;
    }

}
