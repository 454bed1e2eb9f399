package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class BaseMapFragment extends Fragment implements
		MapMarkerManager.MapMarkerManagerDelegate {

	private static final String TAG = BaseMapFragment.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

	// Optional search param
	protected String submittedSearchString = null;

	// Support for maps with a specific location to start at
	protected String popupLocationOid;

	// Internal classes that handle all of the marker management
	static final String MARKER_MANAGER = MapMarkerManager.class.getSimpleName();
	private MapMarkerManager markerManager;

	private String mapOid;
	private Map theMap;

	private ContentObserverMgr observer;

	protected RotationState rotationState = null;

	private SearchParcel searchParcel;

	protected HashMap<String, String> mapSettings;

	public Map getTheMap() {
		return theMap;
	}

	/**
	 * Returns the map marker manager for the current map, creating it if needed.
	 */
	protected MapMarkerManager getMapMarkerManager() {
		if (markerManager == null) {
			markerManager = new MapMarkerManager(theMap, getActivity()
					.findViewById(R.id.cc_event_map_footer), this);
		}
		return markerManager;
	}

	/**
	 * Sets the marker manager restored from a parcel.
	 */
	private void setMapMarkerManager(MapMarkerManager mgr) {
		markerManager = mgr;
	}

	public String getMapOid() {
		return mapOid;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Just inflate the menu
		inflater.inflate(R.menu.map_fragment, menu);

		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		final String queryText = getSearchParcel().getOngoingSearch().toString();
		final boolean isExpanded = getSearchParcel().isSearchExpanded();

		// If we were searching, make sure that search is re-displayed.
		searchView.post(new Runnable() {
			@Override
			public void run() {
				searchView.setQuery(queryText, false);
				if (!isExpanded) {
					Activity activity = getActivity();
					if (activity != null && activity instanceof AViewController) {
						if (((AViewController) activity)
								.isSearchViewExpanded()) {
							MenuItemCompat.collapseActionView(searchItem);
						}
					}
				}

			}
		});

		// Resume state from before the rotation if necessary.
		if (getSearchParcel().isSearchExpanded()) {
			searchItem.expandActionView();
			searchView.setIconified(false);
		}

		searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.map_search_hint));

		/*
		 * Implements SearchView.OnQueryTextListener
		 */
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				submittedSearchString = query;
				Bundle bundle = new Bundle();
				bundle.putString("search", query);

				doSearch(bundle);

                // Hide the keyboard but not the search itself
                searchView.clearFocus();

				// Returning true marks the submit as handled, so SearchView does not start its own
				// default search.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Record what has been typed into search. This is necessary
				// due to rotation behavior.
				getSearchParcel().setOngoingSearch(newText);

				return true;
			}
		});

		/*
		 * Sets actions for search expansion
		 */
		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {

						// Stop any ongoing search and reset the search parcel
						getSearchParcel().setOngoingSearch(null);

                        getSearchParcel().setSearchExpanded(false);

						clearSearch(null);
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// Record that the search box is expanded
						getSearchParcel().setSearchExpanded(true);

						return true;
					}
				});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void clearSearch(View view) {
		if (view != null) {
			if (getActivity() != null
					&& getActivity() instanceof AViewController) {
			}
		}
		submittedSearchString = null;

		// A null view means the call came from code rather than a tap. Clicking the footer
		// location button programmatically restores the unfiltered marker set.
		if (view == null) {
			if (getView() != null
					&& getView().findViewById(R.id.cc_event_map_footer_location) != null) {
				getView().findViewById(R.id.cc_event_map_footer_location)
						.performClick();
			}
		}
	}

	public boolean onBackPressed() {

		boolean val = false;
		// Back is consumed only while a submitted search is active. An empty or null search string
		// lets the host handle it.
		if (!TextUtils.isEmpty(submittedSearchString)) {
			// Cancel the current search, then report it as handled
			cancelSearch();
			val = true;
		}
		return val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each restored key is removed after it is read. rotationState is read unguarded, which
		// relies on onSaveInstanceState always writing it.
		if (savedInstanceState != null) {
			restoreMarkerManager(savedInstanceState);

			// Restore the popup oid
			popupLocationOid = savedInstanceState
					.getString("popup_location");
			savedInstanceState
					.remove("popup_location");

			// Restore our rotation state metrics.
			rotationState = savedInstanceState.getParcelable("rotationState");
			rotationState.onCreateFromParcel(getResources()
					.getConfiguration());
			savedInstanceState.remove("rotationState");

			submittedSearchString = savedInstanceState.getString("search");
			searchParcel = savedInstanceState
					.getParcelable("search_parcel");
		} else {
			// Not resuming - need to record configuration state.
			rotationState = new RotationState(getResources()
					.getConfiguration());

			// A new instance reads its arguments without a null check, so it must be created with
			// arguments.
			String search = getArguments().getString("search");
			if (!TextUtils.isEmpty(search)) {
				submittedSearchString = search;
			}
		}

		if (getArguments() != null) {
			mapOid = getArguments().getString("oid");
		}

		// Without this call, onCreateOptionsMenu is never invoked and the search item never
		// appears.
		setHasOptionsMenu(true);
	}

	private SearchParcel getSearchParcel() {
		if (searchParcel == null) {
			searchParcel = new SearchParcel();
		}
		return searchParcel;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (DEBUG) {
			CCLogger.log(TAG, "onResume: ");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving always yields a manager: if none exists yet, getMapMarkerManager builds one from
		// the current map and the activity's footer.
		outState.putParcelable(MARKER_MANAGER, getMapMarkerManager());

		// Save rotation state information
		outState.putParcelable("rotationState", rotationState);

		outState.putString("search", submittedSearchString);

		// Current status of search should be recorded
		searchParcel = getSearchParcel();

		// Record whether the search is expanded (query can be entered)
		searchParcel.setSearchExpanded(((AViewController) getActivity())
				.isSearchViewExpanded());

		outState.putParcelable("search_parcel",
				searchParcel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This must run before the view exists. It loads theMap from mapOid and creates the
		// observer that onStart registers, so skipping it leaves onStart with no observer.
		initViewFromParameters();

		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() instanceof EventGuideController) {
			((EventGuideController) getActivity()).stopBanners();
		}

		if (theMap != null) {
			// A null manager here means nothing was restored, so this is a fresh map. Only then is
			// the default footer button selected, and not if a search or a primary location will
			// pick the markers instead.
			if (markerManager == null) {
				getMapMarkerManager().initViews(
						view.findViewById(R.id.cc_event_map_footer));

				if (!isSearchingOrHasSpecifiedLocation()) {
					getMapMarkerManager().selectDefaultButton();
				}

			} else {
				getMapMarkerManager().initViews(
						view.findViewById(R.id.cc_event_map_footer));
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Register content observer once things have been restored from rotation
		// and all that jazz.
		observer.registerContentObserver();
	}

	@Override
	public void onStop() {
		super.onStop();

		observer.unregister();
	}

	private void cancelSearch() {
		if (DEBUG) {
			CCLogger.log(TAG, "cancel search");
		}

		clearSearch(null);
	}

	protected boolean doSearch(Bundle bundle) {
		boolean handled = false;
		if (bundle == null) {
			return handled;
		}

		if (DEBUG) {
			CCLogger.log(TAG, "doSearch", null);
		}
		// "search" wins when both keys are present. "locationOids" may hold a list or a single
		// string. For example, ["a"] filters by "a" alone, while ["a","b"] passes both as an
		// array. A missing bundle, or one with no usable oids, returns false.
		if (bundle.containsKey("search")) {
			String query = bundle.getString("search");

			// Filter to provide map marker set for the provided search
			getMapMarkerManager().searchForMarkers(query);
			handled = true;
		} else if (bundle.containsKey("locationOids")) {
			if (DEBUG) {
				CCLogger.log(TAG, "doSearch", String.format(
								"Getting location oids from bundle %s. ",
								bundle));
			}
			String[] oids = bundle.getStringArray("locationOids");
			List<String> locationOids = oids == null ? null : new ArrayList<String>(Arrays.asList(oids));

			// This might be the top level search oid
			if (locationOids == null) {

				locationOids = new ArrayList<String>();
				String locationOid = bundle.getString("locationOids");

				if (!TextUtils.isEmpty(locationOid)) {
					locationOids.add(locationOid);
				}
			}

			if (!locationOids.isEmpty()) {
				handled = true;
				if (locationOids.size() == 1) {
					getMapMarkerManager().searchForMarkers(
							locationOids.get(0));
				} else {
					getMapMarkerManager().searchForMarkers(
							(Object[]) locationOids.toArray());
				}
			}
		}
		return handled;
	}

	protected List<String> getPrimaryLocationOids() {
		String[] oids = getArguments().getStringArray("locationOids");
		List<String> primaryLocationOids = oids == null ? null : new ArrayList<String>(Arrays.asList(oids));

		// Single entries get passed as a regular old string.
		if (primaryLocationOids == null) {
			primaryLocationOids = new ArrayList<String>();

			String primaryLocationOid = getArguments().getString(
					"locationOids");

			// Only null is skipped here, so an empty string still counts as a primary location and
			// makes hasPrimaryLocation true.
			if (primaryLocationOid != null) {
				primaryLocationOids.add(primaryLocationOid);
			}
		}
		return primaryLocationOids;
	}

	protected boolean isSearchingOrHasSpecifiedLocation() {
		return !TextUtils.isEmpty(submittedSearchString)
				|| hasPrimaryLocation();
	}

	protected boolean hasPrimaryLocation() {
		return !getPrimaryLocationOids().isEmpty();
	}

	/**
	 * This is the fallback layout, used unless a subclass supplies its own.
	 */
	protected int getLayoutId() {
		return R.layout.view_map_notfound;
	}

	private void initViewFromParameters() {

		if (mapOid != null) {
			theMap = SyncObject.findFirstByOid(Map.class, mapOid);
		}

		observer = new ContentObserverMgr();
	}

	private void restoreMarkerManager(Bundle savedInstanceState) {
		MapMarkerManager mgr = (MapMarkerManager) savedInstanceState
				.getParcelable(MARKER_MANAGER);

		if (mgr != null) {
			mgr.setDelegate(this);
		}

		setMapMarkerManager(mgr);
		savedInstanceState.remove(MARKER_MANAGER);
	}

	/**
	 * Returns the map settings for the current map.
	 */
	protected HashMap<String, String> getMapSettings() {
		// Check to see if the settings are already loaded
		if (mapSettings == null) {
			// Loaded once and cached. Settings with a null name or value are dropped, and a
			// repeated name keeps the last value read.
			mapSettings = new HashMap<String, String>();
			List<MapSetting> settingList = SyncObject.findByCriteria(MapSetting.class, "map_oid = ?", new String[]{getMapOid()});
			for (MapSetting mapSetting : settingList) {
				String settingName = mapSetting.getName();
				String settingValue = mapSetting.getValue();
				// Check for nulls
				if (settingName != null && settingValue != null) {
					mapSettings.put(settingName, settingValue);
				}
			}
		}
		return mapSettings;
	}

	/**
	 * Watches the selected event's locations and reloads the markers on change.
	 */
	class ContentObserverMgr {

		private ContentObserver observer;
		/**
		 * The Handler binds to the thread that builds this object, here the one running
		 * onCreateView. That means onChange runs on that thread.
		 */
		private Handler handler = new Handler();

		public ContentObserverMgr() {
			observer = new ContentObserver(handler) {
				@Override
				public boolean deliverSelfNotifications() {
					return false;
				}

				@Override
				public void onChange(boolean selfChange) {
					// The one-argument callback forwards here, so both paths reload the markers
					// the same way.
					onChange(selfChange, null);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					// Something has happened in the ACTIVE event's locations,
					// change the annotations that are being displayed,
					// respecting the currently active search (or lack thereof).
					CCLogger.log(TAG, "onChange: ");
					getMapMarkerManager().reload();
				}
			};
		}

		/**
		 * Registers the content observer iff the map oid is not empty and an
		 * event is selected
		 */
		public void registerContentObserver() {
			// Nothing is observed without a map oid and a selected event. The observer watches
			// that event's locations URI and, through the true flag, its descendants too.
			if (observer != null
					&& !TextUtils.isEmpty(mapOid)
					&& Event.getSelectedEvent() != null) {
				getActivity()
						.getContentResolver()
						.registerContentObserver(
								EventContentProvider
										.buildEntityUri(
												Event.getSelectedEvent(),
												"locations").build(),
								true, observer);
			}
		}

		public void unregister() {
			getActivity().getContentResolver().unregisterContentObserver(
					observer);
		}

	}
}
