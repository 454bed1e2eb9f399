/*
 * Base fragment that shows a list in an EmptyRecyclerView with a linear layout and keeps its
 * scroll position when the view is destroyed or state is saved. Subclasses supply the layout
 * through getContentId, and it must contain the recycler_list and progress_indicator views. The
 * position is captured as listState in onDestroyView or onSaveInstanceState, read back in
 * onViewCreated, and applied once in onViewStateRestored after a new layout manager is set.
 */
package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.view.EmptyRecyclerView;

public abstract class RecyclerFragment extends Fragment {

    @InjectView(R.id.recycler_list)
    EmptyRecyclerView recyclerView;

    @InjectView(R.id.progress_indicator)
    View progress;

    /**
     * Saved layout-manager state waiting to be applied; null when nothing is pending.
     */
    private Parcelable listState = null;

    protected abstract Uri getListUri();
    protected abstract int getContentId();

    public EmptyRecyclerView getRecyclerView() { return recyclerView; }

    public RecyclerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getContentId(), container, false);
        ButterKnife.inject(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listPosition");
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        LinearLayoutManager mgr = new LinearLayoutManager(getActivity());
        // A new manager is installed on every view restore, so restoreListPosition must run after
        // this line.
        recyclerView.setLayoutManager(mgr);

        restoreListPosition();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LinearLayoutManager mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Captures the position before ButterKnife.reset sets recyclerView to null.
        listState = mgr.onSaveInstanceState();

        ButterKnife.reset(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onDestroyView, recyclerView is null, so the state captured there is saved instead.
        if (this.getRecyclerView() != null) {
            LinearLayoutManager mgr = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            listState = mgr.onSaveInstanceState();
        }

        outState.putParcelable("listPosition", listState);

    }

    protected void setLoading(boolean isLoading) {
        if (progress != null && getView() != null) {
            progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    protected void restoreListPosition() {
        if(listState != null) {
            LinearLayoutManager mgr = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            mgr.onRestoreInstanceState(listState);
            // Cleared so that the saved position is applied only once.
            listState = null;
        }
    }
}
