package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.eventguide.list.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one level of a multi-level list. The fetcher supplies adapter, title, table and search;
 * rows are JSON objects from the template or Cursors from full-text search.
 */
public class MultilevelListFragment extends ListViewFragment {
	public static final String TAG = MultilevelListFragment.class.getSimpleName();

	private String listTitle;
	private MLLAdapterFetcher adapterFetcher;
	private int clickedPosition;

	private String hasChangedName;

	private SearchParcel searchParcel;

    private static final String SAVED_STATE_PARCEL_FETCHER = "adapter_fetcher";
    private static final String SAVED_STATE_INT_POSITION = "clicked_position";
    private static final String SAVED_STATE_PARCEL_SEARCH = "search_parcel";

	/**
	 * Example: title "Sessions", list "tracks", level 1 gives "Sessions { listName: tracks, level:
	 * 1 }". Without a template both fields are empty.
	 */
	private String getMetricsTitle() {
		StringBuilder builder = new StringBuilder();
		builder.append(listTitle);
		builder.append(" { ");
		builder.append("listName: ");
		ListTemplate listTemplate = adapterFetcher == null ? null : adapterFetcher.getListTemplate();
		builder.append(listTemplate == null ? "" : listTemplate.getListName());
		builder.append(", level: ");
		builder.append(listTemplate == null ? "" : listTemplate.getListLevel());

		builder.append(" }");

		return builder.toString();
	}

	@Override
	public void setupDataSourceWithParameters() {
		// not needed since passively filled
	}

	@Override
	protected void setupDataSource(Bundle intentExtras) {
		// Only reached from onCreate when a fetcher exists.
		ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
		setListAdapter(adapter);

		listTitle = adapterFetcher.getTitle();
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		if (listView != null) {
			// Remembered so the bookmark state of this row can be refreshed when the user comes
			// back.
			clickedPosition = position;

			Object theObject = listView.getItemAtPosition(position);

			// Rows that are neither JSON nor Cursor leave the URL null.
			String navigateUrl = null;
			if (theObject instanceof JSONObject) {
				navigateUrl = ListUrlBuilder.multiLevelListNextUrl(adapterFetcher,
						(JSONObject) theObject);
			} else if (theObject instanceof Cursor) {
				Cursor c = (Cursor)theObject;
				navigateUrl = FullTextSearchLoaderHandler.navigationUrlForCursor(c);
			}
			
			if (DebugConstants.DEBUG) {
				CCLogger.log("Got the object: " + theObject);
			}

			navigateToUrl(navigateUrl, getActivity());
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_STATE_PARCEL_FETCHER, adapterFetcher);
        outState.putInt(SAVED_STATE_INT_POSITION, clickedPosition);

        // Records whether search is open, so onCreateOptionsMenu can reopen it after recreation.
        searchParcel = getSearchParcel();
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable(SAVED_STATE_PARCEL_SEARCH, searchParcel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // -1 means no row was clicked. updateBookmark then reloads the whole list; a saved
        // position overrides this.
        clickedPosition = -1;

        if (savedInstanceState != null) {
            // Try to restore data and layout
            adapterFetcher = savedInstanceState.getParcelable(SAVED_STATE_PARCEL_FETCHER);
            clickedPosition = savedInstanceState.getInt(SAVED_STATE_INT_POSITION);
            searchParcel = savedInstanceState.getParcelable(SAVED_STATE_PARCEL_SEARCH);
        }
        // A saved fetcher wins over the arguments. A restored one must have its callback re-bound
        // to the new activity.
        if (adapterFetcher == null
                && getArguments() != null) {
            // new detail of adapter, there is nothing stored
            adapterFetcher = new MLLAdapterFetcher(getArguments(), getActivity());
        } else if (adapterFetcher != null) {
            adapterFetcher.initCallback(getActivity(), true);
        }

        setHasOptionsMenu(true);
        initHasChangedName();

        // With neither saved state nor arguments, no adapter is set.
        if (adapterFetcher != null) {
            setupDataSource(savedInstanceState);
        }
    }

	private SearchParcel getSearchParcel() {
		if (searchParcel == null) {
			searchParcel = new SearchParcel();
		}
		return searchParcel;
	}

	private void initHasChangedName() {
		ListTemplate listTemplate = null;
		if (adapterFetcher != null) {
			listTemplate = adapterFetcher.getListTemplate();
		}
		if (listTemplate != null) {
			// Key per template, e.g. name "tracks" and level 1 give "tracks1". Bookmark.hasChanged
			// is checked against it.
			hasChangedName = listTemplate.getListName() + listTemplate.getListLevel();
		} else {
			// if we come from the events list a key has to be generated to support updating
			// when bookmark changes was done
			hasChangedName = MultilevelListFragment.class.getName();
		}
	}

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof EventGuideController) {
            ((EventGuideController) getActivity()).stopBanners();
        }

        if (adapterFetcher != null) {
            // Runs after the view exists, so restored state can be applied to it.
            adapterFetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(listTitle);

		String tableName = null;
		if (adapterFetcher != null) {
			tableName = adapterFetcher.getTableName();
		}
		final String metricsTitle = getMetricsTitle();
		getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, metricsTitle);

		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
				TrackedParameterType.VIEW_TYPE_MULTILEVEL_LIST, tableName, getArguments(),
				getMetricsStringValues());
	}

	/**
	 * Rebinds the callback, restarts the loader and installs a fresh adapter, so every row's
	 * bookmark state is read again.
	 */
	private void resetListForBookmarkChanges() {
		if (adapterFetcher != null) {
			adapterFetcher.initCallback(getActivity(), true);
			adapterFetcher.restartLoader(getActivity());
			ListAdapter adapter = adapterFetcher.generateAdapter(getActivity(), true);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void restoreListPosition() {
		if (!Bookmark.hasChanged(hasChangedName)) {
			// standard behavior
			super.restoreListPosition();
		} else {
			// bookmarks have changed, do something special to restore position

			// the height of the first item can change if is selected state also.
			// setting the gimmick after ui-thread handled the bookmarks gives us
			// a correct view instead to get the wrong view with maybe different
			// amount of pixels to layout than expected
			getListView().post(new Runnable() {
				@Override
				public void run() {
					// if we have cursor adapter, we need to check before requerying view values
					if (getView() != null) {
						ListView listView = getListView();
						if (listView != null) {
							// listPosition is kept by the superclass.
							listView.setSelectionFromTop(listPosition.getScrollPosition(),
									listPosition.getTop());

							updateBookmark();
						}
					}
				}
			});
		}
	}

    /**
     * Selects or deselects item bookmark button depending on its state in DB.
     */
	private void updateBookmark() {
		if (clickedPosition == -1) {
			// when we reach this point, clickedPosition was reset by onCreate
			// we need now reload the list to set the values correct (changed bookmark)
			resetListForBookmarkChanges();
		} else {
			final Object item = getListView().getItemAtPosition(clickedPosition);
			if (item instanceof JSONObject) {
				try {
                    String entityOid = ((JSONObject)item).getString("oid");

					// The database lookup runs off the UI thread; true when any bookmark
					// references the oid.
					final AsyncTask<String, Void, Boolean> updateBookmarkTask = new AsyncTask<String, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(String... params) {
							List<String> oids = new ArrayList<>();
							oids.add(params[0]);

							List<Bookmark> results = Bookmark.findByCriteria(Bookmark.class,
									"entity_record_oid", oids);
							return (results.size() > 0) ? true : false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);

							// check if fragment is attached to activity or disposed
							if (!isAdded() || getView() == null) {
								return;
							}

							ListView listView = getListView();
							if (listView == null) {
                                CCLogger.warn(TAG, "updateBookmark",
                                        "Unable to set bookmark for item = " + item + " - list view is not created");
								return;
							}

							int visiblePosition = listView.getFirstVisiblePosition();
							// The child index is relative to the first visible row, e.g. clicked
							// 12 with first visible 10 gives child 2. A row scrolled out of view
							// gives null.
							View view = listView.getChildAt(clickedPosition - visiblePosition);
							if (view == null) {
                                CCLogger.warn(TAG, "updateBookmark",
                                        "Unable to set bookmark for item = " + item + " - child at clicked position = " + clickedPosition + ", visiblePosition = " + visiblePosition + " does not exist");
								return;
							}

							ImageButton bookmarkButton = (ImageButton) view.findViewById(R.id.cc_event_guide_list_bookmark);
							if (bookmarkButton == null) {
                                CCLogger.warn(TAG, "updateBookmark",
                                        "Unable to set bookmark for item = " + item + " - bookmark button could not be found");
								return;
							}
							bookmarkButton.setSelected(result);
						}
					};

					updateBookmarkTask.execute(entityOid);
				} catch (JSONException e) {
                    CCLogger.warn(TAG, "updateBookmark",
                            "Unable to set bookmark for item = " + item + " - " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void onStop() {
        super.onStop();
		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "onStop");
		}
		
		if (DebugConstants.DEBUG_PERFORMANCE) {
			PerformanceLogger.stopMethodTracing("multilevel_list_fragment");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu is inflated when there is no fetcher or the fetcher allows search.
		if (adapterFetcher == null || adapterFetcher.searchEnabled()) {
			inflater.inflate(R.menu.multi_level_list_fragment, menu);

			final MenuItem searchItem = menu.findItem(R.id.action_search);
			final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			
			// set initial state
			final String queryText = getSearchParcel().getOngoingSearch().toString();
			final boolean isExpanded = getSearchParcel().isSearchExpanded();
			// Query and expanded flag are read before posting, so the runnable applies the state
			// as it was when the menu was built. Posted to the looper, not to the collapsed search
			// view (that runs it when the user first opens the box, which then closes again).
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					searchView.setQuery(queryText, false);
					
					// Workaround to set search view unexpanded state on reentering from another view
					// Unexpanded state is lost when changing view by clicking search suggestion.
					// Check isSearchViewExpanded() to ensure that we are the direct parent of previous view
					// as search view unexpanded state is only lost when we are direct parent of previous view  
					if (!isExpanded) {
						final Activity activity = getActivity();
						if (activity != null && activity instanceof AViewController && 
								((AViewController) activity).isSearchViewExpanded()) {
							MenuItemCompat.collapseActionView(searchItem);
						}
					}
				}
			});
			
			// Reopens a search that was open when state was saved.
			if (getSearchParcel().isSearchExpanded()) {
				// set initial state
				searchItem.expandActionView();
				searchView.setIconified(false);
			}
			

			if (adapterFetcher != null) {
				// Depending on the selected list template
				// different hints should be showed in the search view.
				searchView.setQueryHint(adapterFetcher.getSearchHint());
			}

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Order kept: switch the fetcher to search, install a fresh adapter, then run
					// the query.
					if (adapterFetcher != null) {
						adapterFetcher.startSearch(getActivity());
					
						ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
						setListAdapter(adapter);

						adapterFetcher.onSearch(query, getActivity());
					}
					
					searchView.clearFocus();
					
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Each edit is stored so the typed text survives recreation through the saved
					// parcel.
					getSearchParcel().setOngoingSearch(query);
					
					return true;
				}
			});

			MenuItemCompat.setOnActionExpandListener(searchItem,
					new MenuItemCompat.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							// Collapsing drops the stored query and brings back the unfiltered
							// adapter.
							getSearchParcel().setOngoingSearch(null);
							getSearchParcel().setSearchExpanded(false);
							if (adapterFetcher != null) {
								adapterFetcher.clearSearch(getActivity());

								ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
								setListAdapter(adapter);
							}

							return true; // Return true to collapse action view
						}

						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							getSearchParcel().setSearchExpanded(true);
							
							return true; // Return true to expand action view
						}
					});
		}
	}
}
