/*
 * Shows full-text search results as a sectioned list and lets the user run new searches from the
 * action bar. onCreate builds the adapter and takes the query from setSearchQuery or the "search"
 * argument, or restores the FullTextSearchLoaderHandler from saved state. It then restarts loader
 * 100 with that handler, and results come back through onLoaderResult, which swaps the cursor into
 * the adapter. A SearchParcel holds the search box text and expanded flag; the menu listeners
 * update it, and onSaveInstanceState writes it out so onCreate and onCreateOptionsMenu can restore
 * the box. Tapping a row opens the event guide with a URL built from that row's cursor.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

/**
 * A fragment for displaying full text search results.
 */
public class FullTextSearchFragment extends ABaseListViewFragment implements FTSCallback {

    public static final String TAG = FullTextSearchFragment.class.getSimpleName();

    SectionCursorAdapter adapter;
    private FullTextSearchLoaderHandler util;
    String query;
    private SearchParcel searchParcel;
    /**
     * Start time in milliseconds of the search being timed, or 0 when none is pending. It is set
     * just before each restartLoader call and cleared once onLoaderResult logs the duration.
     */
    private long ftsStartTime;

    /**
     * Only takes effect if called before onCreate, because onCreate copies it into a new handler
     * only when there is no saved state. A non-empty "search" argument overrides it.
     */
    public void setSearchQuery(String q) {
        query = q;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rows are grouped under list_header section headers, and each row is a plain
        // list_item_simple text view.
        adapter = new SectionCursorAdapter(getActivity(), null, R.layout.list_header, 1) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {

                return getLayoutInflater(savedInstanceState).inflate(R.layout.list_item_simple, parent, false);

            }

            // Row text comes from cursor column 3.
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view).setText(cursor.getString(3));
            }

            // Section titles treat the group value as a table name and show its plural display
            // name.
            @Override
            public String formatGroup(String group) {
                return EntityMetadata.pluralDisplayNameForTableName(group);
            }
        };

        setListAdapter(adapter);

        // On recreation the handler and search parcel come back from the bundle as
        // onSaveInstanceState wrote them, so the restored query is used instead of query or the
        // arguments.
        if (savedInstanceState != null) {
            useExistingLoaderHandler(savedInstanceState);
        } else {
            util = new FullTextSearchLoaderHandler(this);
            util.setQuery(query);

            if(getArguments() != null) {
                String searchParam = getArguments().getString("search");
                if(!TextUtils.isEmpty(searchParam)){
                    util.setQuery(searchParam);
                }
            }

            // A fresh screen starts with the search box expanded and holding the query being run.
            getSearchParcel().setSearchExpanded(true);
            getSearchParcel().setOngoingSearch(util.getQuery());
        }

        // This runs on both paths, so a restored handler also gets the current activity and this
        // fragment as its result callback.
        util.setContext(getActivity());
        util.setCallback(this);

        // An empty query starts no load and leaves the list empty. onSearch uses the same loader
        // id 100, so restartLoader replaces any earlier search with the handler's current query.
        if (!StringUtility.isNullOrEmpty(util.getQuery())) {
            ftsStartTime = System.currentTimeMillis();
            getLoaderManager().restartLoader(100, null, util);
        }

        setHasOptionsMenu(true);
    }

    private void useExistingLoaderHandler(Bundle savedInstanceState) {
        util = savedInstanceState.getParcelable(FULL_TEXT_SEARCH_UTILITY);
        searchParcel = savedInstanceState.getParcelable("search_parcel");
    }

    /**
     * Creates the parcel lazily so every caller gets a non-null one.
     */
    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    protected void setupDataSource(Bundle data) {

    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(specifyContentViewId(), container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Set the view's title.
        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.search));
        // Banners stop while search results are shown; LaunchAreaFragment starts them again in its
        // onViewCreated.
        if (getActivity() instanceof EventGuideController) {
            ((EventGuideController) getActivity()).stopBanners();
        }
    }

    /**
     * Called when a query is submitted. It resets the timer and reruns loader 100 with the new
     * text, replacing the previous results.
     */
    private void onSearch(String newQuery) {
        ftsStartTime = System.currentTimeMillis();
        util.setQuery(newQuery);
        getLoaderManager().restartLoader(100, null, util);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // If the clicked item is not a cursor, navigation still happens, with a null URL.
        if (l != null) {
            Object theObject = l.getItemAtPosition(position);
            String navigateUrl = null;
            if (theObject instanceof Cursor) {
                navigateUrl = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor) theObject);
            }
            Navigator.getInstance().openUrl("nx://eventGuide", getActivity(), Intent.FLAG_ACTIVITY_CLEAR_TOP, navigateUrl);
        }
    }

    /**
     * A null or empty cursor still replaces the adapter's data, and then the no-results message is
     * shown with the handler's query. The duration is logged only for the first result after a
     * search starts: a search started at 1000 ms and delivered at 1250 ms logs 250, and later
     * deliveries without a new search log nothing.
     */
    @Override
    public void onLoaderResult(Object results, int loader_id) {
        Cursor c = (Cursor) results;

        if (c != null && c.getCount() == 0) {
            // Clear the adapter before swapping in an empty result
            adapter.swapCursor(null);
        }

        adapter.swapCursor(c);
        if (c == null || c.getCount() == 0) {
            showNoDataMessageView(getString(R.string.fts_no_results, util.getQuery()));
        }

        if(ftsStartTime != 0) {
            long ftsDuration = System.currentTimeMillis() - ftsStartTime;
            CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + ftsDuration);
            ftsStartTime = 0;
        }
    }

    /**
     * Drops the cursor so the adapter stops holding the one the loader is releasing.
     */
    @Override
    public void onLoaderReset() {
        adapter.swapCursor(null);
    }

    /**
     * Restores the search box from the SearchParcel. It expands the box at once if the parcel says
     * so. A runnable posted to the search view then sets the saved text without submitting it,
     * drops focus when there is text, and collapses the box if the activity shows it expanded
     * while the parcel does not.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.full_text_search_fragment, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        searchView.post(new Runnable() {
            @Override
            public void run() {

                searchView.setQuery(queryText, false);

                if (!TextUtils.isEmpty(queryText)) {
                    searchView.clearFocus();
                }

                if (!isExpanded) {
                    Activity a = getActivity();
                    if (a != null && a instanceof AViewController) {
                        if (((AViewController) a).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(item);
                        }
                    }
                }
            }
        });

        if (getSearchParcel().isSearchExpanded()) {
            item.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.fts_search_hint));
        // Submitting reruns the search in this fragment, while typing only records the text in the
        // parcel so it survives a save.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearch(s);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
       });

        // Keeps the parcel's expanded flag in step with the action view; returning true lets the
        // expand or collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                getSearchParcel().setSearchExpanded(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                getSearchParcel().setSearchExpanded(true);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Collapses the search box while the navigation drawer is open.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem i = menu.findItem(R.id.action_search);

        BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();
        if(activity.isDrawerOpen()) {
            MenuItemCompat.collapseActionView(i);
        }
    }

    /**
     * The saved expanded flag is read from the activity at save time, not taken from the value the
     * listeners tracked.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FULL_TEXT_SEARCH_UTILITY, util);

        // Figure out whether we should expand ActionBar's search icon upon returning.
        searchParcel = getSearchParcel();
        AViewController activity = (AViewController) getActivity();
        searchParcel.setSearchExpanded(activity.isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    /**
     * Bundle key shared by onSaveInstanceState and useExistingLoaderHandler for the parceled
     * handler.
     */
    private static final String FULL_TEXT_SEARCH_UTILITY = "full_text_search_utility";
}
