/*
 * Binds a list view to a Model: count and items read through to the model, giving zero and null
 * when there is no model. The adapter registers itself as a delegate of its model in setModel and
 * onAttach, and unregisters in setModel and onDetach. Each load or change event calls
 * notifyDataSetChanged; on finish and failure it first asks the delegate fragment to set its
 * empty-list message for that model.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A list adapter over a Model (M) of items (T). It listens to its model while attached and
 * refreshes the list on every model event; after a load it lets its delegate, the list fragment,
 * pick the empty-list message for the model.
 */
public abstract class ADataSourceAdapter<M extends Model, T> extends BaseAdapter implements IModelDelegate, IAttachable {

    private M model;
    private ABaseListViewFragment delegate;

    @SuppressWarnings("unchecked")
    public void setModel(Model model) {
        // Unregisters from the old model first, so the old model's events no longer refresh this
        // adapter.
        if (this.model != null) {
            this.model.removeDelegate(this);
        }
        this.model = (M) model;
        if (model != null) {
            model.addDelegate(this);
        }
        // Runs on every call, so setting a null model redraws the list empty.
        notifyDataSetChanged();
    }

    public M getModel() {
        return model;
    }

    public void setDelegate(ABaseListViewFragment delegate) {
        this.delegate = delegate;
    }

    public ABaseListViewFragment getDelegate() {
        return delegate;
    }

    @Override
    public int getCount() {
        return model != null ? model.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return model != null ? model.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public void onAttach() {
        // Model.addDelegate ignores a delegate that is already registered, so attaching after
        // setModel does not double the events.
        if (model != null) model.addDelegate(this);
    }

    @Override
    public void onDetach() {
        if (model != null) model.removeDelegate(this);
    }

    private void updateNoDataResource(IModel theModel) {
        // Skipped when no fragment is set or it reports it is not added, since the fragment then
        // has no screen to update.
        if (delegate != null && delegate.isAdded()) {
            delegate.setNoDataResourceForModel(theModel);
        }
    }

    @Override
    public void modelDidStartLoad(IModel theModel) {
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFinishLoad(IModel theModel) {
        updateNoDataResource(theModel);
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFailLoadWithError(IModel theModel, String error) {
        updateNoDataResource(theModel);
        notifyDataSetChanged();
    }

    @Override
    public void modelDidCancelLoad(IModel theModel) {
        notifyDataSetChanged();
    }

    @Override
    public void modelDidChange(IModel theModel) {
        notifyDataSetChanged();
    }
}
