/*
 * Adds a loading view to ADataSourceAdapter. Each load event shows or hides the view before the
 * base class handles that event, and modelDidChange leaves it as it is.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.view.View;

import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;

/**
 * An adapter that shows a loading view (a row or spinner outside the list) while its model loads.
 */
public abstract class RefreshingDataSourceAdapter extends ADataSourceAdapter {

    private final View loadingView;

    public RefreshingDataSourceAdapter(View loadingView) {
        this.loadingView = loadingView;
    }

    private void showLoading(boolean loading) {
        if (loadingView != null) {
            // GONE rather than INVISIBLE, so the hidden view takes no room in the layout.
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setModel(Model model) {
        super.setModel(model);
        // Only the loading state shows the view; a model in loadingMore or any other state hides
        // it, for example a model swapped in after its load finished.
        showLoading(model != null && model.isLoading());
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        showLoading(true);
        super.modelDidStartLoad(model);
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        showLoading(false);
        super.modelDidFinishLoad(model);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        showLoading(false);
        super.modelDidFailLoadWithError(model, error);
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        showLoading(false);
        super.modelDidCancelLoad(model);
    }
}
