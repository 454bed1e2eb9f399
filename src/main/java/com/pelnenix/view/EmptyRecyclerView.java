/*
 * Switches between the list and an empty-state view by item count. updateEmptyView shows exactly
 * one of the two whenever the adapter is replaced, reports a change that may alter its size, the
 * empty view is set, or the view is attached.
 */
package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView that shows an empty view instead of itself while its adapter has no items. The
 * empty view is the sibling with id android:id/empty unless one is set.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Only whole changes, insertions and removals are watched; these are the events here that can
     * change the item count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            // Detaching from the old adapter keeps its later changes from toggling this view.
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup runs only when no empty view was set, and it searches the parent and its
        // descendants.
        if (emptyView == null && getParent() instanceof ViewGroup) {
            emptyView = ((ViewGroup) getParent()).findViewById(android.R.id.empty);
        }
        updateEmptyView();
    }

    void updateEmptyView() {
        // Until both exist, neither view's visibility is touched; with zero items the empty view
        // becomes VISIBLE and the list GONE, and otherwise the reverse.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
