/*
 * Builds the event guide home screen: a paginated set of launch buttons from a
 * LaunchButtonDataSource, a QuickCompassFragment in the footer and a search box in the action bar.
 * onStart fills the button area and logs the page view. It also registers one content observer on
 * the active event's launch-items and group-restrictions URIs, plus a receiver for the
 * "com.pelnenix.userUpdated" local broadcast. Either trigger calls reloadLaunchItems, and onStop
 * unregisters both. Search box text and expanded state live in a SearchParcel that survives
 * recreation, and a submitted query is handed to the Navigator.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.view.PageIndicator;
import com.pelnenix.bearing.client.view.PaginationLayout;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Event guide home screen showing the launch item buttons.
 */
public class LaunchAreaFragment extends Fragment implements View.OnClickListener, Navigator.NxUrlDefined {
    private static final String TAG = LaunchAreaFragment.class.getSimpleName();
    /**
     * When true, the next onStart skips the page-view log and resets the flag. onPause also resets
     * it, so it covers at most one start before the next pause.
     */
    public static boolean skipLogPageViewed;
    BitmapHandlerFactory bitmapHandlerFactory;
    protected LaunchButtonDataSource _buttonDataSource;
    private PaginationLayout _paginationLayout;
    private SearchParcel searchParcel;
    private BroadcastReceiver receiver;
    private TrackedParameterMap _metricsStringValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "onCreate", "saved instance is " + savedInstanceState);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // This runs only on first creation. After recreation the child fragment manager brings the
        // compass fragment back itself, so adding it again would put a second copy in the footer.
        if (savedInstanceState == null) {
            QuickCompassFragment quickCompass = new QuickCompassFragment();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.cc_event_guide_footer, quickCompass, QuickCompassFragment.class.getSimpleName());
            ft.commit();
        }
        else {
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        // Parameters sent with each page-view log from onStart.
        _metricsStringValues = new TrackedParameterMap();
        _metricsStringValues.put(TrackedParameterType.VIEW_TITLE, "event_guide");
    }

    private SearchParcel getSearchParcel() {
        if (searchParcel == null) searchParcel = new SearchParcel();
        return searchParcel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phone_view_launch_area, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "onViewCreated", "saved is " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof EventGuideController)
            ((EventGuideController) getActivity()).startBanners();

        // The page indicator view becomes the pagination layout's delegate.
        _paginationLayout  = (PaginationLayout) view.findViewById(R.id.cc_event_guide_launcher_layout);
        _paginationLayout.setDelegate((PageIndicator) view.findViewById(R.id.cc_event_guide_page_indicators));
    }

    /**
     * Removes existing buttons first so repeated calls, on each onStart and each reload, don't
     * stack duplicates. It then adds one inflated view per data source item, in index order.
     */
    protected void loadLaunchItems(ViewGroup dashboard) {
        dashboard.removeAllViews();

        for (int i = 0; i < getDataSource().getCount(); i++) {
            dashboard.addView(getDataSource().inflateItem(i, dashboard));
        }

    }

    /**
     * Clears the data source and reads the launch items again, then rebuilds the buttons only if
     * the fragment still has a view.
     */
    public void reloadLaunchItems() {
        LaunchButtonDataSource dataSource = getDataSource();
        if (dataSource != null) {
            dataSource.clear();
            dataSource.getLaunchItems();
        }
        // a broadcast sent before onStop is still delivered after it, when the view may be gone
        ViewGroup dashboard = getView() == null ? null : (ViewGroup)getView().findViewById(R.id.cc_event_guide_launcher_button_area);
        if (dashboard != null) loadLaunchItems(dashboard);
    }

    /**
     * Created on first use with the activity and the list bitmap handler, then reused by every
     * later load and reload.
     */
    LaunchButtonDataSource getDataSource() {
        if (_buttonDataSource == null) {
            _buttonDataSource = new LaunchButtonDataSource(getActivity(), getBitmapHandler());
        }
        return _buttonDataSource;
    }

    /**
     * The factory is built once with ic_default as its default loadable; each call asks it for its
     * list bitmap handler.
     */
    ListBitmapHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_default);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    /**
     * Created once and reused, so the instance registered in every onStart is the same one onStop
     * unregisters.
     */
    private UnboundContentObserver contentObserver;

    @Override
    public void onStart() {
        if (DebugConstants.DEBUG) CCLogger.log(TAG, "onStart", "starting");
        super.onStart();

        // Set the view's title.
        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.cc_event_guide));

        ViewGroup dashboard = (ViewGroup) getView().findViewById(R.id.cc_event_guide_launcher_button_area);

        if (dashboard != null) loadLaunchItems(dashboard);

        // Each start shows the first page of buttons.
        _paginationLayout.setStartPage(0);
        if (!skipLogPageViewed) {
            AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_HOME, null,
                                   getArguments(), _metricsStringValues);
        }
        else skipLogPageViewed = false;

        if (DebugConstants.DEBUG) CCLogger.log(TAG, "onStart", "started");

        // One observer serves both URIs below, so a change under either one runs the same reload.
        if (contentObserver == null) {
            contentObserver = new UnboundContentObserver(new Runnable() {
                @Override
                public void run() {
                    reloadLaunchItems();
                }
            });
        }

        // Both URIs belong to the event that is active at start time.
        Uri uri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "launch-items").build();
        UnboundContentObserver.register(getActivity(), uri, true, contentObserver);

        Uri groupRestrictionsUri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "group-restrictions").build();
        UnboundContentObserver.register(getActivity(), groupRestrictionsUri, true, contentObserver);

        registerUserUpdateReceiver();
    }

    /**
     * Undoes onStart's registrations so no observer or broadcast reload runs while the fragment is
     * stopped. When the performance debug flag is on, method tracing named launch_area also stops
     * here.
     */
    @Override
    public void onStop() {
        super.onStop();
        UnboundContentObserver.unregister(getActivity(), contentObserver);
        unregisterReceiver();

        if (DebugConstants.DEBUG_PERFORMANCE) { PerformanceLogger.stopMethodTracing("launch_area"); }
    }

    /**
     * Clicks go to the activity when it is an AViewController and are ignored otherwise.
     */
    @Override
    public void onClick(View v) {
        Activity p = getActivity();
        if (p instanceof AViewController) {
            ((AViewController) p).onClick(v);
        }
    }

    /**
     * Restores the search box from the SearchParcel much as FullTextSearchFragment does, except
     * that focus is not cleared. The box expands at once if the parcel says so, while the saved
     * text and any collapse wait for the posted runnable.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.launch_area_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Posted to the looper, not to the collapsed search view (that runs it when the user first
        // opens the box, which then closes again).
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                searchView.setQuery(queryText, false);

                if (!isExpanded) {
                    Activity a = getActivity();
                    if (a != null && a instanceof AViewController) {
                        if (((AViewController) a).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });

        if (getSearchParcel().isSearchExpanded()) {
            searchItem.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.fts_search_hint));

        // Submitting hands the query to the Navigator in a "query" extra and closes the box, while
        // typing records the text so a save keeps it.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Intent intent = new Intent();
                intent.putExtra("query", s);
                Navigator.getInstance().handleSearch(getActivity(), intent);
                searchItem.collapseActionView();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
        });

        // Collapsing clears both the stored text and the expanded flag, while expanding only sets
        // the flag. Returning true lets the change proceed.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                getSearchParcel().setOngoingSearch(null);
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
     * Saves the expanded state as the activity reports it now, together with the current text, for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // Figure out whether we should expand ActionBar's search icon upon returning.
        searchParcel = getSearchParcel();
        AViewController activity = (AViewController) getActivity();
        searchParcel.setSearchExpanded(activity.isSearchViewExpanded());
        outstate.putParcelable("search_parcel", searchParcel);
    }

    /**
     * Clears any pending skip so it cannot suppress the log on a later start.
     */
    @Override
    public void onPause() {
        super.onPause();
        skipLogPageViewed = false;
    }

    /**
     * Identifies this screen by the event guide home URI of the active event.
     */
    @Override
    public Uri getNxUrl() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        return EventContentProvider.getEventGuideHomeUri(event).build();
    }

    /**
     * The receiver is created once and registered on each onStart with the application context's
     * local broadcast manager, filtered to the user-updated action.
     */
    private void registerUserUpdateReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "onReceive",
                                "context " + context + ", intent " + intent);
                    }

                    reloadLaunchItems();
                }
            };
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver,
                new IntentFilter("com.pelnenix.userUpdated"));
    }

    /**
     * Removes the receiver from the same application-context manager that
     * registerUserUpdateReceiver used.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

}
