package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A ModelLoader for a list loaded page by page: a "com.pelnenix.listPageFired" broadcast for the
 * list's URI (sent by the model when the list nears its end) loads the model's next page.
 */
public class PagedListLoader extends ModelLoader<Object> {

    public static final String ACTION_PAGE_FIRED = "com.pelnenix.listPageFired";

    /** A model that loads in pages. */
    public interface PagedModel {
        /** A model for the next page (sharing the rows loaded so far), or null at the end. */
        PagedModel getNextPage();

        /** Asks the list's loader to load the next page. */
        void broadcastPageLoad();
    }

    private BroadcastReceiver pageReceiver;

    public PagedListLoader(Context context, PagedModel model) {
        super(context, (CursorModel<?>) model);
    }

    void onPageFired() {
        CursorModel<?> current = getOngoingModel();
        if (current instanceof PagedModel && current.isLoaded()) {
            PagedModel next = ((PagedModel) current).getNextPage();
            if (next != null) {
                setOngoingModel((CursorModel<?>) next);
                forceLoad();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (pageReceiver == null) {
            pageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    CursorModel<?> model = getOngoingModel();
                    if (model != null && intent.getData() != null && intent.getData().equals(model.getDetailListUri())) {
                        onPageFired();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_PAGE_FIRED);
            filter.addDataScheme("content");
            if (Build.VERSION.SDK_INT >= 33) {
                getContext().registerReceiver(pageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(pageReceiver, filter);
            }
        }
        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        if (pageReceiver != null) {
            getContext().unregisterReceiver(pageReceiver);
            pageReceiver = null;
        }
        super.onReset();
    }
}
