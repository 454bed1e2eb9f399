/*
 * Forwards every count, item, id, view and view-type question to a wrapped ADataSourceAdapter,
 * with the position unchanged. The observer registered in the constructor re-sends the wrapped
 * adapter's change and invalidate notices as its own. A list bound to the wrapper therefore
 * redraws whenever the model behind the wrapped adapter changes.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that hands everything to the adapter it wraps and passes on its data-set
 * notifications; subclasses change what they need (e.g. add section headers).
 */
public class AdapterWrapper extends BaseAdapter {

    private final ADataSourceAdapter wrapped;

    public AdapterWrapper(ADataSourceAdapter wrapped) {
        this.wrapped = wrapped;
        // Without this observer the wrapper would keep reporting the old count after the model
        // loads, since the list watches only the wrapper.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public ADataSourceAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        // A subclass that adds rows must change this count and map positions in every other method
        // the same way, since each method here passes the position on as given.
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }
}
