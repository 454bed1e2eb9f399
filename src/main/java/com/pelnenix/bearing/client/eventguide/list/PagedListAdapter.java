package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A sectioned list adapter over a paged model: when a row near the end of the loaded rows is shown
 * and the model has more, it asks the model to have its next page loaded.
 */
public class PagedListAdapter extends SectionedListDataSourceAdapter {

    /** How many rows before the end the next page is asked for. */
    static final int PAGE_AHEAD = 20;

    public PagedListAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int headerResID, int headerTitleID) {
        super(context, adapter, model, headerResID, headerTitleID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object model = getModel();
        if (model instanceof PagedListLoader.PagedModel && position >= getCount() - PAGE_AHEAD
                && ((Model) model).hasMore()) {
            ((PagedListLoader.PagedModel) model).broadcastPageLoad();
        }
        return super.getView(position, convertView, parent);
    }
}
