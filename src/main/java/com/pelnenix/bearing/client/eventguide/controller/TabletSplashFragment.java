/*
 * Shows the tablet launch area layout with an action-bar search that keeps its query text and its
 * expanded state across recreation. A SearchParcel, created lazily by getSearchParcel, holds both
 * values. The query and expand listeners write to it, onSaveInstanceState stores it in the bundle,
 * and onCreate reads it back before onCreateOptionsMenu uses it to restore the search view. A
 * submitted query goes to the Navigator's search handling and the view then collapses.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * Fragment that displays the launch area of the tablet app.
 */
public class TabletSplashFragment extends FullScreenImageFragment implements Navigator.NxUrlDefined {

    /**
     * Null until onCreate restores it from saved state or getSearchParcel first creates it.
     */
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Without this call onCreateOptionsMenu is never invoked and the search item is not added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tablet_view_launch_area, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // don't set a title in the action bar
        getActivity().setTitle(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Both values are read into finals now, because the posted runnable runs later. By then,
        // expanding the item or setting the query may have changed the parcel.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();
        // restore the query text once the search view has been laid out
        searchView.post(new Runnable() {

            @Override
            public void run() {
                // will change the query if necessary
                searchView.setQuery(queryText, false);
                // collapse the search view again if it wasn't expanded before
                if (!isExpanded) {
                    // this allows pre-loading a query but not having it expanded
                    Activity activity = getActivity();
                    // Collapsing happens only when the host is an AViewController that reports its
                    // search view as expanded. A detached fragment (null activity) or any other
                    // activity type leaves the item as it is.
                    if ( activity != null && activity instanceof AViewController ) {
                        if ( ((AViewController)activity).isSearchViewExpanded() ) {
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });
        // set if the search was expanded
        if (getSearchParcel().isSearchExpanded()) {
            searchItem.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.fts_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                final Intent intent = new Intent();
                // The query goes in the SearchManager.QUERY extra of an otherwise empty intent,
                // the same extra a system search intent carries.
                intent.putExtra(SearchManager.QUERY, query);
                Navigator.getInstance().handleSearch(getActivity(), intent);
                // Collapsing fires the collapse listener below, which clears the stored query and
                // the expanded flag.
                searchItem.collapseActionView();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change is copied into the parcel, so onSaveInstanceState only has to
                // record the expanded flag.
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });

        // keep track of whether the search view is expanded
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSearchParcel().setSearchExpanded(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // A collapse discards the typed query as well as the expanded flag.
                getSearchParcel().setOngoingSearch(null);
                getSearchParcel().setSearchExpanded(false);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Makes sure a parcel exists even when the options menu was never created.
        this.searchParcel = getSearchParcel();
        // set the search expanded. The set of all search text is done in the listener.
        searchParcel.setSearchExpanded(((AViewController)getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public Uri getNxUrl() {
        // The screen's NX URL is the guide home URI of the active event.
        final Event event = ActiveEventHelper.getActiveEvent(this);
        return EventContentProvider.getEventGuideHomeUri(event).build();
    }

    /**
     * Returns a search parcel, creating a new one if necessary.
     */
    private SearchParcel getSearchParcel() {
        if (this.searchParcel == null) {
            this.searchParcel = new SearchParcel();
        }
        return this.searchParcel;
    }

}
