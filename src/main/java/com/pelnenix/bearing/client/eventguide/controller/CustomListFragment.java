/*
 * Shows one named custom list of the active event, loading its rows through a LoaderManager
 * ModelLoader and giving the result to a JSON-backed list adapter. onCreate builds the adapter,
 * onViewCreated starts or reuses the loader, and onLoadFinished and onLoaderReset attach or detach
 * the loaded model on that adapter. Tapping a row navigates to the URL built from that row's JSON.
 * The title comes from the fragment arguments, and analytics records the page with a title that
 * includes the list name.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

public class CustomListFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built from the fragment parameters, not from saved state, so it exists
        // before onViewCreated starts the loader.
        setupDataSource(getParameters());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedState) {
        super.onViewCreated(view, savedState);
        if (getActivity() instanceof EventGuideController) {
            ((EventGuideController) getActivity()).startBanners();
        }
        
        // A fixed loader id, so a loader kept across recreation is found again under the same id.
        final int loaderId = 101;
        Loader<?> loader = getLoaderManager().getLoader(loaderId);
        // The existing loader is reused only if it loads this same list; otherwise it is
        // restarted, so rows from a different list are not shown.
        if (matches(loader)) {
        	getLoaderManager().initLoader(loaderId, null, this);
        } else {
        	getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    /**
     * Compares the running model's content URI with custom-lists/<listName> for the active event;
     * any other loader or model type gives false.
     */
    private boolean matches(Loader<?> loader) {
    	boolean matches = false;
    	if (loader instanceof ModelLoader){
    		Model ongoingModel = ((ModelLoader)loader).getOngoingModel();
    		if (ongoingModel instanceof CustomListModel){
    			Uri ongoingUri = ((CustomListModel)ongoingModel).getContentUri();
    			Uri.Builder uriBuilder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "custom-lists");
    			uriBuilder.appendPath(getArguments().getString("listName"));
    			Uri targetUri = uriBuilder.build();
    			matches = targetUri.equals(ongoingUri);
    		}
    	}
    	return matches;
	}

	/**
	 * Example: activity title "Sponsors" and listName "sponsors" give "Sponsors { listName:
	 * sponsors }". Without an activity title, the list name is used on both sides.
	 */
	private String getMetricsTitle() {
        StringBuilder nameBuilder = new StringBuilder();
        String calculatedListName = null;
        if (getActivity() != null && getActivity().getTitle() != null) {
            calculatedListName = getActivity().getTitle().toString();
        }
        if (calculatedListName == null) {
            calculatedListName = getParameters().getString("listName");
        }
        nameBuilder.append(calculatedListName);
        nameBuilder.append(" { ");
        nameBuilder.append("listName: ");
        nameBuilder.append(getParameters().getString("listName"));
        nameBuilder.append(" }");
        return nameBuilder.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is the string argument if present, else the string array joined with commas
        // (["A","B"] gives "A,B"), else listName, else "".
        String titleForFragment = getArguments().getString("title");
        if (titleForFragment == null) {
            String[] title = getArguments().getStringArray("title");
            if (title != null) {
                titleForFragment = TextUtils.join(",", title);
            }
        }
        if (TextUtils.isEmpty(titleForFragment)) {
            titleForFragment = getArguments().getString("listName", "");
        }
        setTitle(titleForFragment);

        TrackedParameterMap metaData = getMetricsStringValues();
        metaData.put(TrackedParameterType.VIEW_TITLE, getMetricsTitle());

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_CUSTOM_LIST, null, getArguments(), metaData);
    }

    @Override
    public void setupDataSourceWithParameters() {}

    @Override
    protected void setupDataSource(final Bundle savedState) {

        // With a null bundle no adapter is made, and onLoadFinished then has no adapter to give
        // the model to.
        if (savedState != null) {
            final ImageBinder binder = new RemoteImageBinder(R.id.list_item_async_image, null, "imageSrc");
            // The cursor argument is null here; rows arrive when onLoadFinished sets the loaded
            // model on this adapter.
            final JSONListWithPendingViewAdapter adapter = new JSONListWithPendingViewAdapter(getActivity(), null,
                    R.layout.list_item_guide_no_image, new String[] {"list_item_name"}, new int[] {R.id.list_item_title},
                    binder);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        if (l != null) {
            // Each row is a JSONObject, from which ListUrlBuilder builds the next URL; a null row
            // is ignored.
            JSONObject json = (JSONObject) l.getItemAtPosition(position);
            if (json != null) {
                navigateToUrl(ListUrlBuilder.customListNextUrl(json), getActivity());
            }
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public ModelLoader onCreateLoader(int id, Bundle args) {
        // Each new loader gets a fresh model built from the current parameters, so its content URI
        // is the one matches() checks.
        return new ModelLoader(getActivity(), new CustomListModel(getParameters()));
	}

	@Override
	public void onLoadFinished(Loader<CursorModel<?>> loader,
			CursorModel<?> model) {
		ListAdapter adapter = getListAdapter();
		// Only an ADataSourceAdapter takes the model; any other adapter, or none, leaves the
		// result unused.
		if (adapter instanceof ADataSourceAdapter) {
			((ADataSourceAdapter) adapter).setModel(model);
		}
	}

	@Override
	public void onLoaderReset(Loader<CursorModel<?>> loader) {
		ListAdapter adapter = getListAdapter();
		// Detaches the model when the loader resets, so the adapter stops using data the loader is
		// releasing.
		if (adapter instanceof ADataSourceAdapter){
			((ADataSourceAdapter)adapter).setModel(null);
		}
	}

}
