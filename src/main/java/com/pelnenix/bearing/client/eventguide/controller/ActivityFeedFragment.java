/*
 * Shows the event's activity wall one page at a time in a swipe-to-refresh list. setupDataSource
 * either restores the SocialWallModel saved in the instance state or builds one of the requested
 * type and loads its first page, and FeedAdapter renders the model's rows. Both the refresh
 * gesture and the scroll listener drive that model through loadWithMore: false starts over and
 * true appends the next page. The adapter reports the end of each load through
 * setNoDataResourceForModel, which stops the spinner.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.eventcompass.ParsedEntity;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.global.controller.SwipeRefreshListFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * A tab of the event compass: the event's activity wall (SocialWallModel), filtered or unfiltered
 * as the argument "feedsModelType" (a SocialWallModel.Type value) says. Each row shows who did
 * what on which record and when. Pulling down reloads the first page, reaching the end of the list
 * fetches the next page, and tapping an entry whose record is in the event opens that record.
 */
public class ActivityFeedFragment extends SwipeRefreshListFragment {

    private static final String TAG = ActivityFeedFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    private SocialWallModel model;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down drops the loaded pages and fetches the first page again.
                model.loadWithMore(false);
            }
        });
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Runs on every scroll step, so the hasMore and isLoading checks keep it to one
            // request per page; e.g. first visible 12, 8 visible and 20 in total give 12 + 8 >=
            // 20, which asks for the next page. The null check covers calls before setupDataSource
            // has set the model.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen: fetch the next page once.
                if (model != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && model.hasMore() && !model.isLoading()) {
                    model.loadWithMore(true);
                }
            }
        });
        setupDataSource(savedInstanceState);
    }

    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        // The bundle only holds a model that was non-empty when it was saved, so an empty wall is
        // fetched again.
        if (savedInstanceState != null) {
            model = savedInstanceState.getParcelable("model");
        }
        boolean restored = model != null;
        if (!restored) {
            // Without arguments, or without the key, the filtered wall is used.
            int type = getArguments() != null ? getArguments().getInt("feedsModelType", SocialWallModel.Type.FILTERED.value())
                    : SocialWallModel.Type.FILTERED.value();
            model = new SocialWallModel(SocialWallModel.Type.valueOf(type));
        }
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", String.format("type = %s, restored = %s", model.getModelType(), restored));

        FeedAdapter adapter = new FeedAdapter(getActivity());
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);

        // A restored model already holds its rows, so only a fresh model starts loading.
        if (!restored) {
            model.loadWithMore(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty model is not saved, so after recreation the wall is loaded again rather than
        // left blank.
        if (model != null && !model.isEmpty()) {
            outState.putParcelable("model", model);
        }
    }

    /** Called by the adapter when a load ends (with or without error). */
    @Override
    public void setNoDataResourceForModel(IModel theModel) {
        setRefreshing(false);
        setNoDataMessage(R.id.empty_view_text_one, getString(com.pelnenix.bearing.R.string.activity_feed_no_data));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FeedItem item = (FeedItem) model.getItem(position);
        FeedItem.Target target = item.getTarget();
        // Only an entry that has a target, and whose record the model reports as present in the
        // event, opens a page; other taps do nothing.
        if (target != null && model.feedItemExists(item)) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            // capitalize upper-cases only the first letter, e.g. objectType "speaker" becomes
            // "Speaker". That class name is then mapped to its table name.
            builder.appendQueryParameter("tableName", EntityMetadata.tableNameForClassName(StringUtils.capitalize(target.getObjectType())));
            builder.appendQueryParameter("oid", target.getOid());
            navigateToUrl(builder.toString(), getActivity());
        }
    }

    /** Rows of the wall: actor, "verb object on target", age. */
    static class FeedAdapter extends ADataSourceAdapter<SocialWallModel, FeedItem> {

        private final Context context;

        FeedAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is only inflated when the list offers none to reuse. Every
            // field below is set on each call, so no stale text remains from a previous row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_feed, parent, false);
            }
            SocialWallModel model = getModel();
            FeedItem item = (FeedItem) model.getItem(position);

            ((TextView) convertView.findViewById(R.id.activity_feed_actor)).setText(displayName(item.getActor()));

            // A part is joined with a space only when text already precedes it, so a missing verb
            // or object leaves no leading space. E.g. verb "liked", object "photo" and a target
            // named "Keynote" give "liked photo", followed by the activity_feed_on_target text
            // formatted with "Keynote".
            StringBuilder text = new StringBuilder();
            if (item.getVerb() != null) {
                text.append(item.getVerb());
            }
            String object = displayName(item.getObject());
            if (object != null) {
                text.append(text.length() > 0 ? " " : "").append(object);
            }
            ParsedEntity entity = model.getParsedEntity(position);
            if (entity != null && entity.getName() != null) {
                text.append(text.length() > 0 ? " " : "").append(context.getString(com.pelnenix.bearing.R.string.activity_feed_on_target, entity.getName()));
            }
            ((TextView) convertView.findViewById(R.id.activity_feed_text)).setText(text.toString());

            ((TextView) convertView.findViewById(R.id.activity_feed_time)).setText(
                    DateUtility.getElapsedTimeInSmartFormat(DateUtility.stringToDate(item.getPublished())));
            return convertView;
        }

        /** An activity-stream object's displayName, else its content. */
        private static String displayName(JSONObject json) {
            // A missing object yields null: the text line skips it, and the actor view gets null
            // as its text, which TextView shows as empty.
            if (json == null) {
                return null;
            }
            // With a null fallback, optString returns null when the key is absent, which lets
            // content stand in.
            String name = json.optString("displayName", null);
            return name != null ? name : json.optString("content", null);
        }
    }
}
