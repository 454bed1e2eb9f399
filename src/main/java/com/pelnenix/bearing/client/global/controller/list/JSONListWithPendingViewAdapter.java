/*
 * Extends the JSON row adapter with one trailing pending row. It uses the list_item_loading layout
 * while the model is loading, needs a reload, or reports more items. getCount adds that row and
 * getItemViewType marks it ITEM_VIEW_TYPE_IGNORE, while getItem and isEnabled return null and
 * false for it. getView inflates the pending layout there and delegates every other position to
 * the JSON adapter.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;

public class JSONListWithPendingViewAdapter extends JSONListAdapter {

    private int pendingResource = R.layout.list_item_loading;

    public JSONListWithPendingViewAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] fromKeys,
                            int[] toResources, ImageBinder binder) throws RuntimeException {
        super(context, model, layoutResource, fromKeys, toResources, binder);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = null;

        // Example: 10 data rows while loading give a count of 11, and position 10 gets the pending
        // view; it is inflated fresh each time because the list does not recycle ignored view
        // types.
        if (getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_IGNORE && (isLoading() || hasMore())) {
            retView = getPendingView(parent);
        } else {
            retView = super.getView(position, convertView, parent);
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


    @Override
    public Object getItem(int position) {
        // Positions at or past the inherited data count, which is the pending row, have no item.
        return (position >= super.getCount() ) ? null : super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return (position >= super.getCount()) ? false : super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row is exactly the position equal to the inherited data count.
        return ((isLoading() || hasMore()) && position == super.getCount()) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // One extra type is reserved for the pending row.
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

    /**
     * Counts as loading when no model is set, so an unset model also shows the pending row.
     */
    private boolean isLoading() {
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

        if (isLoading() || hasMore()) {
            retCount++;
        }

        return retCount;
    }

}
