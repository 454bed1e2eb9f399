/*
 * Shows the user's event directory as a list backed by a MyEventsModel inside a
 * MyEventsDataSourceAdapter, and keeps it current through a background sync task, local broadcasts
 * and the download helper's callbacks. The lifecycle sets things up in a fixed order: onCreate
 * restores state and listens for the app going to background, onViewCreated builds the list,
 * footer, swipe layouts and adapter, onStart binds the download receiver and a fresh delete task,
 * onResume refreshes and registers for broadcasts, and onPause unregisters them. Model delegate
 * callbacks drive the spinners, the empty-list text, list-position restore and row animations,
 * while download callbacks rewrite single rows. A tap downloads, pauses, dequeues or opens an
 * event, and opening runs a database migration off the main thread before the guide starts. A long
 * press enters a multi-select action mode whose selection lives in EventListItemDeletionHandler
 * and is removed by EventDeleteAsyncTask.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListPosition;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.navigator.access.EventCodeClickListener;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fragment responsible for loading the event list.
 */
public class EventDirectoryFragment extends ABaseListViewFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, DownloadReceiver.DownloadReceiverDelegate, IModelDelegate, Navigator.NxUrlDefined, EventCodeClickListener.ListenerCallback {
    /**
     * Log tag used by every CCLogger call in this class.
     */
    private static final String TAG = EventDirectoryFragment.class.getSimpleName();
    /**
     * Gates the verbose logging; when false the debug branches are skipped and have no side
     * effects.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /** Keys for persisted search state. */
    private static final String KEY_SEARCH_POSITION = "cached_position";
    private static final String KEY_SEARCH_PARCEL = "search_parcel";

    /**
     * Bundle key for the parcelable model; it is written in onSaveInstanceState, read in
     * setupDataSource, and its presence in the fragment arguments makes onResume skip the
     * automatic refresh.
     */
    private static final String KEY_MODEL = "model";

    /**
     * List-position phase: 0 for a fresh view, 1 when the view was recreated from saved state, 2
     * once the first load with visible events has been handled. modelDidFinishLoad restores a
     * position only in phase 0, then moves to 2.
     */
    protected int listState = 0;

    /**
     * Holds the ongoing query text and the search view's expanded flag so the menu can rebuild
     * them after recreation; use getSearchParcel, which creates it on demand.
     */
    private SearchParcel searchParcel;
    /**
     * Tall blank footer added in onViewCreated; modelDidFinishLoad removes it while searching or
     * when the past or the current-plus-future event groups are empty.
     */
    private View footerView;
    private BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * Static, so it is shared by all instances for the life of the process: while true the
     * no-network dialog may still be shown, and refreshEventDirectory sets it to false after the
     * first time.
     */
    private static boolean hasShownNoNetworkDialog = true;

    /**
     * Created in initMyEventsAdapter via setupDataSource from onViewCreated; many callbacks
     * dereference it directly, so they rely on the view having been created first.
     */
    private MyEventsDataSourceAdapter adapter;
    /**
     * Selection queue for multi-select removal, restored from the "deleteQueue" key in onCreate;
     * always read through getDeletionHandler, which creates it if absent.
     */
    private EventListItemDeletionHandler deletionHandler;

    /**
     * Pull-to-refresh wrapper around the list; emptyRefreshLayout wraps the empty view, and
     * setRefreshing keeps both spinners in step.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;

    /**
     * Time of the last accepted list tap, used by onListItemClick to drop taps that arrive within
     * one second of it.
     */
    private long lastClickTime;

    /**
     * List position used while the model is searching; the overridden save and restore methods use
     * it, and it is reset to null after each search restore.
     */
    private ListPosition searchPosition;

    /**
     * One-shot receiver for the app-background broadcast; registered in onCreate and unregistered
     * either when it fires or in onDestroy.
     */
    private BroadcastReceiver backgroundReceiver;
    /**
     * Receiver for network, data and user broadcasts; built once and registered again on each
     * resume.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Non-null while a sync task is pending or running, which is how refreshEventDirectory avoids
     * starting a second one; the task's onPostExecute and onCancelled set it back to null.
     */
    private AsyncSyncTask eventTask;

    /**
     * Pixel tops of rows that stay on screen, keyed by the item's toString, recorded just before a
     * removal reload; a non-empty map means the next finished load must animate rows from these
     * tops, and the animation clears it.
     */
    private final HashMap<String, Integer> itemTopMap = new HashMap<String, Integer>();
    /**
     * True from the moment a pre-draw listener is registered until it runs, so repeated calls to
     * removeListItemsWithAnimation add only one listener.
     */
    private boolean removalAnimationPending;
    /**
     * Non-null while the multi-select delete bar is shown; several methods test it to decide
     * whether to update the title or finish the mode.
     */
    protected ActionMode actionMode;
    
    /**
     * Shared with the adapter as well as mirrored in the spinners, so the adapter can see whether
     * a refresh is in progress.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();

    @Override
	public Uri getNxUrl() {
        return AppContentProvider.getEventsUri();
    }

    /**
     * Lazily creates the search state so callers never see null, even before any state was
     * restored.
     */
    private SearchParcel getSearchParcel() {
        if(searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    /**
     * Retrieves a download helper running in this project.
     *
     * @return an EventDownloadHelper or null if one cannot be found
     */
    private EventDownloadHelper getDownloadManager()  {

        EventDownloadHelper downloadManager = null;

        // Returns null when the fragment is not attached to a manager, so every caller checks for
        // null before using the helper.
        if (getFragmentManager() == null) {
            return null;
        }

        // The helper is a separate fragment found by its "download_manager" tag; if nothing with
        // that tag exists this returns null.
        downloadManager = (EventDownloadHelper) getFragmentManager().findFragmentByTag("download_manager");

        return downloadManager;
    }

    /**
     * Updates the list if the model is added and in a state to be able to interact with the UI.
     *
     * @param model
     *            Model object for the event directory list
     */
    @Override
    public void setNoDataResourceForModel(final IModel model) {
        // getResources needs an attached fragment, so calls made before attachment or with no
        // model are ignored.
        if ((model == null) || !isAdded()) {
            return;
        }

        if (model instanceof Model) {
            final Model theModel = (Model) model;

            // Picks the empty-list text from the model state; loading and loadingMore leave the
            // current text in place.
            switch (theModel.getState()) {
                case error:
                    setNoDataMessage(R.id.empty_text, getResources().getString(R.string.cc_connection_error));
                    break;
                case needsReload:
                case loaded:
                case empty:
                    // since some messages are state dependent, we reset the spinner NOW
                    setRefreshing(false);
                    
                    // Only a MyEventsModel chooses a text here: searching gives the no-results
                    // text, hidden-only data gives the hidden-events help, and anything else gives
                    // the no-events text.
                    if (theModel instanceof MyEventsModel) {
                        if (((MyEventsModel) theModel).isSearching()) {
                            setNoDataMessage(R.id.empty_text, getResources().getString(R.string.cc_no_results_for_query));
                        } else if(((MyEventsModel) theModel).hasHiddenEvents()){
                            setNoDataMessage(R.id.empty_text,getResources().getString(R.string.cc_directory_help_text_with_hidden_events_only));
                        } else {
                            setNoDataMessage(R.id.empty_text, getResources().getString(R.string.cc_currently_no_events));
                        }
                    }

                    break;
                case loading:
                    break;
                case loadingMore:
                    break;
            }
        }
    }

    /**
     * Returns null for any adapter item that is not a JSONObject; the tap handler checks for null,
     * while the long-press handler passes the result to Event.fromJSON as is.
     */
    protected JSONObject getEventAtPosition(final int position) {
        Object listItem = getListAdapter().getItem(position);
        listItem = (listItem instanceof JSONObject) ? (JSONObject)listItem : null;
        return (JSONObject) listItem;
    }

    /**
     * Gets the bitmap handler for the list
     * @return the ListBitmapHandler
     */
    ListBitmapHandler getBitmapHandler() {
        // The factory is built once with the default placeholder drawable; later calls reuse it
        // and its list handler.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(R.drawable.ic_default);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }


    /**
     * Dereferences both swipe layouts, so it must only run after initSwipeRefresh; it also sets
     * the shared flag the adapter reads.
     */
    protected void setRefreshing(boolean enabled) {
        swipeRefreshLayout.setRefreshing(enabled);
        emptyRefreshLayout.setRefreshing(enabled);
        this.refreshing.set(enabled);
	}

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Restores the delete queue, search position and search state saved by onSaveInstanceState
        // and saveDeleteQueueState.
        if (savedState != null) {
            deletionHandler = savedState.getParcelable("deleteQueue");
            searchPosition = savedState.getParcelable(KEY_SEARCH_POSITION);
            searchParcel = savedState.getParcelable(KEY_SEARCH_PARCEL);
        }

        // An access dialog can outlive a recreation; giving it a new inner-class callback makes
        // its result act on this fragment instance.
        Fragment dialog = getFragmentManager().findFragmentByTag("alertDialog");
		if (dialog != null && dialog instanceof CheckEventAccessDialog) {
			CheckEventAccessDialog checkDialog = (CheckEventAccessDialog) dialog;
			checkDialog.setCallback(new DirectoryCheckAccessCallback());
		}

        setHasOptionsMenu(true);

        // Registered here rather than in onResume so the background broadcast is still received
        // while the fragment is paused.
        registerBackgroundStateListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the background receiver in case it never fired.
        unregisterReceiver(backgroundReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        KeyboardHelper.dismissKeyboard(getActivity());
        // Re-binds this fragment as the download delegate on every start, since the helper may
        // have been given another instance meanwhile.
        bindDownloadReceiver();
        // A fresh delete task is set on each start, because an AsyncTask can execute only once.
        getDeletionHandler().setAsyncTask(new EventDeleteAsyncTask());
        logMetricPageView();
    }

    private int getAppBackgroundColor() {
    	// Returns the configured app background color; a value of 0 makes onViewCreated skip the
    	// tint.
    	return getResources().getColor(R.color.app_background_color);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // Transparent selector and no dividers, so row spacing and highlights come from the row
        // layouts; removeListItemsWithAnimation reads a divider height of 0.
        getListView().setSelector(android.R.color.transparent);
        getListView().setOnScrollListener(this);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // The footer is added before setupDataSource sets the adapter; on older platforms footers
        // must be added before the adapter is set.
        footerView = addBlankFooterView();
        initSwipeRefresh();

        // A recreated view keeps its own scroll state, so phase 1 stops modelDidFinishLoad from
        // restoring a stored position.
        if (savedState != null) {
            listState = 1;
        }
        
        // Passes the saved state so a parcelled model is reused instead of starting a new load.
        setupDataSource(savedState);

        FrameLayout frameLayout = (FrameLayout)getView().findViewById(R.id.app_texture_background);

        int color = getAppBackgroundColor();

        // mutate gives this background its own drawable state, so the multiply tint does not
        // spread to other users of the same drawable.
        if ( color != 0 ) {
        	frameLayout.getBackground().mutate().setColorFilter(getAppBackgroundColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Both layouts share one listener, so pulling either the list or the empty view starts the
     * same refresh.
     */
    private void initSwipeRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.list_swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshEventDirectory();
            }
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        swipeRefreshLayout.setColorSchemeResources(
            R.color.app_navigation_bar_color,
            android.R.color.darker_gray,
            R.color.app_navigation_bar_text_color,
            R.color.app_navigation_bar_color
        );

        emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(android.R.id.empty);
        emptyRefreshLayout.setOnRefreshListener(onRefreshListener);
        emptyRefreshLayout.setColorSchemeResources(
                R.color.app_navigation_bar_color,
                android.R.color.darker_gray,
                R.color.app_navigation_bar_text_color,
                R.color.app_navigation_bar_color
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // Arguments that already carry a model skip the automatic sync; any other start of the
        // screen refreshes.
        if (args == null || !args.containsKey(KEY_MODEL)) {
        	refreshEventDirectory();
        }
        // Broadcast registration is paired with onPause, so data and network changes are only
        // handled while resumed.
        registerForStateChanges();
        adapter.registerEventDataBroadcasts(getActivity());
        if(getView()!=null){
        	View listView = getView().findViewById(android.R.id.list);
        	if(listView!=null){
        		listView.setContentDescription(getResources().getString(R.string.description_event_directory_list));
        	}
        	View emptyView = getView().findViewById(android.R.id.empty);
        	if(emptyView!=null){
        		emptyView.setContentDescription(getResources().getString(R.string.description_event_directory_list));
        	}
        }
        // A delete selection restored after recreation reopens the action mode and shows its count
        // in the title.
        if (!getDeletionHandler().isEmpty()) {
            if (actionMode == null) {
                actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }

            actionMode.setTitle(String.format(
                    getResources().getString(R.string.number_selected),
                    getDeletionHandler().size()
            ));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The state receiver is dropped here as well as in onPause.
        unregisterForNetworkStateChanges();

        // Only a parcelable model is saved; setupDataSource reads it back through onViewCreated.
        if (adapter != null) {
            IModel model = adapter.getModel();
            if (model instanceof Parcelable) {
                outState.putParcelable(KEY_MODEL, (Parcelable) model);
            }
        }

        // The delete queue is saved only when the model has items, so an empty list never brings
        // back a stale selection.
        if (getModel() != null && getModel().getCount() > 0) {
            saveDeleteQueueState(outState);
        }

        outState.putParcelable(KEY_SEARCH_POSITION, searchPosition);
        searchParcel = getSearchParcel();
        // The expanded flag is copied from the activity at save time, because it can change
        // without the expand listener in this fragment running.
        if (getActivity() != null && getActivity() instanceof AViewController){
            searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        }
        outState.putParcelable(KEY_SEARCH_PARCEL, searchParcel);

        // Dropping the reference means a later onStop does not finish the mode, and if the mode is
        // destroyed anyway onDestroyActionMode skips clearing the queue, so the selection saved
        // above survives.
        actionMode = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Finishing the mode runs onDestroyActionMode, which clears the selection and redraws the
        // rows.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_directory_center_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Query text and expanded flag are read now, before the listeners below can change the
        // search state.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Posted to the main looper, so it runs once the menu is set up (not when a collapsed search
        // view is first attached, i.e. opened). The view is collapsed only if the activity reports it
        // expanded while the saved state says it was not.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sv.setQuery(queryText, false);

                if (!isExpanded) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof AViewController){
                        if (((AViewController) activity).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });

        // Reopens the search view when the saved state says it was expanded, with its text field
        // active.
        if (getSearchParcel().isSearchExpanded()) {
            searchItem.expandActionView();
            sv.setIconified(false);
        }

        // Submitting starts the search; a text change only records the text, so typing does not
        // query the model per keystroke.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearch(s);
                sv.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchParcel().setOngoingSearch(s);

                return true;
            }
        });

        MenuItem sm = menu.findItem(R.id.action_search);
        // Expand only records the flag; collapse clears the model's search, resets the saved query
        // and logs a page view.
        MenuItemCompat.setOnActionExpandListener(sm, new MenuItemCompat.OnActionExpandListener(){
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                getSearchParcel().setSearchExpanded(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The adapter's model is cast to MyEventsModel, the type initMyEventsAdapter
                // always builds or expects.
                MyEventsModel model = (MyEventsModel) adapter.getModel();
                model.clearSearch();
                getSearchParcel().setOngoingSearch(null);
                getSearchParcel().setSearchExpanded(false);
                logMetricPageView();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hint follows what the data holds: hidden and visible gives the combined hint, hidden
        // only gives the hidden hint, and otherwise the visible-only hint is used, including when
        // there are no events.
        if(getModel() != null){
            boolean hasHiddenEvents = getModel().hasHiddenEvents();
            boolean hasVisibleEvents = getModel().hasVisibleEvents();
            SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            if(hasHiddenEvents && hasVisibleEvents){
                sv.setQueryHint(getString(R.string.directory_search_hint_with_hidden_and_visible_events));
            }else if(hasHiddenEvents){
                sv.setQueryHint(getString(R.string.directory_search_hint_with_hidden_events_only));
            }else{
                sv.setQueryHint(getString(R.string.directory_search_hint_with_visible_events_only));
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // Scroll events from any other list are ignored.
        if (getListView() != listView) {
            return;
        }

        // Image loading pauses only during a fling and resumes on idle or touch scroll, both in
        // the shared handler and in each visible image view.
        boolean isPaused = (scrollState == SCROLL_STATE_FLING);
        getBitmapHandler().setPaused(isPaused);
        searchAsyncImageViews(listView, isPaused);
    }

    @Override
    public void onListItemClick(ListView l, View listItemView, int position, long id) {
        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick", "position " + position);
        }
        
        // ignore clicks that follow the previous one within a second
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();

            JSONObject theEvent = getEventAtPosition(position);
            if (theEvent != null) {
                EventDownloadHelper mgr = getDownloadManager();
                String oid = theEvent.optString("oid");
                // The flag may arrive as a boolean or as a number, so true and 1 both count as
                // downloaded, while 0 or a missing key do not.
                boolean isDownloaded =  theEvent.optBoolean("is_downloaded") || theEvent.optInt("is_downloaded") > 0;
                
                if (DEBUG && mgr != null) {
                    CCLogger.log(TAG, "onListItemClick","is active download = " + mgr.isActiveDownload(oid));
                }

                // While a selection exists, only downloaded rows toggle; a tap on a row that is
                // not downloaded matches neither branch and is ignored.
                if (!getDeletionHandler().isEmpty() && isDownloaded) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "onListItemClick", "in delete mode");
                    }
                    
                    Event event = Event.fromJSON(theEvent);
                    adapter.toggleSelection(event);

                    // Deselecting the last row closes the action mode; otherwise the title shows
                    // the new count.
                    if (getDeletionHandler().isEmpty() && actionMode != null) {
                        actionMode.finish();
                    }

                    if (!getDeletionHandler().isEmpty() && actionMode != null) {
                        actionMode.setTitle(String.format(
                                getResources().getString(R.string.number_selected),
                                getDeletionHandler().size()
                        ));
                    }
                } else if (getDeletionHandler().isEmpty() ) {
                    if (mgr != null) {
                        // With no selection, an active download is paused and re-queued, a queued
                        // one is removed from the queue and its row flag cleared, and any other
                        // event is downloaded or opened.
                        if (mgr.isActiveDownload(oid)) {
                            if (DEBUG) {
                                CCLogger.log(TAG, "onListItemClick", "pause downloads");
                            }

                            mgr.pauseCurrentDownloadAndEnqueue(theEvent);
                            adapter.replaceEvent(theEvent, true);
                        } else if (EventCache.getInstance().isQueued(oid)) {
                            if (DEBUG) {
                                CCLogger.log(TAG, "onListItemClick", "removing queued download");
                            }

                            mgr.dequeueEvent(oid);
                            adapter.updateEvent(oid, null);
                        } else  {
                            if (DEBUG) {
                                CCLogger.log(TAG, "onListItemClick", "downloadOrOpenEvent");
                            }

                            downloadOrOpenEvent(theEvent, isDownloaded, listItemView);
                        }
                    } else {
                        // Without the helper fragment nothing can be queued, so the tap is only
                        // logged.
                        CCLogger.warn(TAG, "onListItemClick", "download manager not found.  Unable to queue event download.");
                    }
                }
            }
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        Model model = null;

        // A parcelled model from saved state is reused; otherwise initMyEventsAdapter creates and
        // starts loading a new one.
        if (intentExtras != null) {
            model = (Model) intentExtras.getParcelable(KEY_MODEL);
        }

        BaseAdapter adapter = initMyEventsAdapter(model);
        setListAdapter(adapter);
        // Long presses go to onItemLongClick, which starts the delete selection.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory_center_layout;
    }

    /**
     * Gets the model from the adapter.
     *
     * @return the event data source
     */
    @Override
    public MyEventsModel getModel() {
        // Returns null until the adapter exists.
        return (adapter == null) ? null : (MyEventsModel) adapter.getModel();
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        // Shows the action-bar progress indicator and redraws rows so they can show the loading
        // state.
        if (getActivity() != null && getActivity() instanceof AViewController){
            ((AViewController)getActivity()).showProgressBarIndeterminateOnActionBar();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        if (DEBUG) {
            CCLogger.log(TAG, "modelDidFinishLoad", String.format("model is searching = %s", getModel().isSearching()) );
        }
        
        // The first load with visible events restores a position, unless a removal animation is
        // pending or the phase is already 2; the model's own stored position wins over the base
        // class one.
        if (getModel().hasVisibleEvents() && itemTopMap.isEmpty() && 2 != listState) {
            if (listState == 0) {
                ListPosition position = ((MyEventsModel) model).getListPosition();
                if (position != null) {
                    position.restoreListPosition(this);
                } else {
                    restoreListPosition();
                }
            }

            listState = 2;
        }

        // The blank footer is dropped while searching, when there are no past events, or when both
        // current and future groups are empty.
        if (getModel().isSearching() ||
                getModel().getPastEventsCount() == 0 ||
                (getModel().getCurrentEventsCount() == 0 && getModel().getFutureEventsCount() == 0)) {
            if (isAdded()) {
                getListView().removeFooterView(footerView);
                adapter.notifyDataSetChanged();
            }
        }

        // Rows recorded by animateRemoval are animated once the new data is laid out.
        if (!itemTopMap.isEmpty()) {
            removeListItemsWithAnimation();
        }
        
        if (getActivity() != null && getActivity() instanceof AViewController){
            ((AViewController)getActivity()).hideProgressBarIndeterminateOnActionBar();
        }
        
        
        if (!getModel().isSearching() && !model.isEmpty() && getActivity() instanceof AViewController) {
        }
        
        // This second call returns early while the listener registered above is still pending.
        if (!itemTopMap.isEmpty()) {
             removeListItemsWithAnimation();
        }
    }


    /**
     * Updates the visible list adapter views and animates the new position of
     * the items.
     */
    protected void removeListItemsWithAnimation() {
        // A listener is already waiting for the next draw, so a second one is not added.
        if (removalAnimationPending) {
            return;
        }

        final ListView listView = getListView();
        final ViewTreeObserver observer = listView.getViewTreeObserver();

        if (observer != null) {
            removalAnimationPending = true;
            // The pre-draw callback runs after the list has laid out the new data but before it is
            // drawn, so each child's new top can be compared with its recorded top.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the animation runs once per removal.
                    observer.removeOnPreDrawListener(this);
                    removalAnimationPending = false;
                    
                    final int firstVisiblePosition = listView.getFirstVisiblePosition();
                    
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        final View child = listView.getChildAt(i);
                        if (child != null) {
                            int position = firstVisiblePosition + i;
                            // Items are keyed by toString, the same key animateRemoval used when
                            // it recorded the tops.
                            Object item = getModel().getItem(position);

                            if (item != null) {
                                Integer startTop = itemTopMap.get(item.toString());

                                int top = child.getTop();

                                if (startTop != null) {

                                    // A row that moved slides from its old top to its new one:
                                    // startTop 300 and top 200 give delta 100, so it starts 100 px
                                    // lower and moves to 0 over 300 ms.
                                    if (startTop != top) {

                                        int delta = startTop - top;

                                        ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationY", new float[]{delta, 0});
                                        animator.setDuration(300);
                                        animator.start();

                                    }
                                } else {
                                    // A row with no recorded top slides in by one row height, from
                                    // below, or from above when it is the first visible child:
                                    // height 120, divider 0, i = 2 and top 240 give startPosition
                                    // 360 and delta 120.
                                    int listHeight = child.getHeight() + listView.getDividerHeight();

                                    if (i <= 0)  {
                                        listHeight = listHeight * -1;
                                    }

                                    Integer startPosition = (top + listHeight);
                                    int delta = startPosition - top;

                                    ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationY", new float[]{delta, 0});
                                    animator.setDuration(300);
                                    animator.start();
                                }
                            }
                        }
                    }

                    // Clearing the map ends the removal; later loads leave rows in place.
                    itemTopMap.clear();
                    return true;
                }
            });
        }
    }

    @Override
    protected void saveListPosition() {
        // A position saved while searching goes to searchPosition so the base class position is
        // not overwritten.
        if (getModel().isSearching()) {
            getSearchPosition().saveListPosition(this);
        } else {
            super.saveListPosition();
        }
    }

    @Override
    protected void restoreListPosition() {
        if (DEBUG) {
            CCLogger.log(TAG, "restoreListPosition: ", String.format("isSearching: %s, isFirstLoad=%s, state=%s",
                getModel().isSearching(),
                listState,
                getModel().getState()
            ));
        }

        // The search position is used once and then dropped, so the next search starts without
        // one.
        if (getModel().isSearching()) {
            getSearchPosition().restoreListPosition(this);
            searchPosition = null;
        } else {
            super.restoreListPosition();
        }
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {
        if (getActivity() != null && getActivity() instanceof AViewController){
            ((AViewController)getActivity()).hideProgressBarIndeterminateOnActionBar();
        }
    }

    @Override
    public void modelDidChange(IModel model) {
        // the query changed: load the list for it
        loadEventDirectory();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        if (getActivity() != null && getActivity() instanceof AViewController){
            ((AViewController)getActivity()).hideProgressBarIndeterminateOnActionBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.action_refresh:
                this.refreshEventDirectory();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Attempts to refresh the event directory via a background sync task.
     * The task will not be executed without a network connection or while one is already running.
     */
    private void refreshEventDirectory() {
        // Starts at most one sync: eventTask stays set until the task finishes or is cancelled.
        // The task runs on the thread pool executor.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (eventTask == null) {
                getEventSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // get rid of the refresh spinner if we can't run the task
            setRefreshing(false);

            // Without a network the spinner is stopped, and the connectivity dialog is shown only
            // the first time in this process.
            if (hasShownNoNetworkDialog )  {
                SimpleAlertDialogBuilder.showCheckConnectivtyDialog(getActivity());
                hasShownNoNetworkDialog = false;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Event event = null;
        boolean didProcessLongClick = false;

        // Only downloaded events can be selected; the action mode is started on the first
        // selection and its title shows the count.
        JSONObject eventJson = getEventAtPosition(position);
        event = Event.fromJSON(eventJson);

        if(DEBUG) { CCLogger.log(TAG, "onItemLongClick", String.format("position = %s, event = %s", position, event));}
        if (event != null && event.isDownloaded() ) {
            if (actionMode == null) {
                actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }

            adapter.toggleSelection(event);

            if (!getDeletionHandler().isEmpty() && actionMode != null) {

                actionMode.setTitle(String.format(
                        getResources().getString(R.string.number_selected),
                        getDeletionHandler().size()
                ));
            }
            didProcessLongClick = true;
        }

        // Returning false leaves the long press unhandled for rows that are not downloaded.
        return didProcessLongClick;
    }

    @Override
    public void onDownloadStart(JSONObject event) throws JSONException {
        if (DEBUG) {
            CCLogger.log(TAG, "onDownloadStart", String.format("event = %s", event.optString("oid") + " " + event.optString("name")));
        }
        
        // The "flag" key is removed before the row is marked as downloading.
        event.remove("flag");
        adapter.updateEvent(event.optString("oid"), "downloading");
    }

    @Override
    public void onDownloadUpdate(JSONObject event, int progress) throws JSONException {
        // Progress is written into the event JSON and the row is replaced with the updated object.
        event.put("progress", progress);
        adapter.replaceEvent(event, false);
    }

    @Override
    public void onDownloadComplete(JSONObject event) throws JSONException {
        if (DEBUG) {
            CCLogger.log(TAG, "onDownloadComplete", String.format("event = %s", event.optString("oid") + " " + event.optString("name")));
        }
        
        adapter.replaceEvent(event, true);

        String eventOid = event.optString("oid");

        // A finished download opens the guide at once only when shouldLaunchEventGuide allows it;
        // otherwise the row just shows its new state.
        if (shouldLaunchEventGuide(eventOid)) {
            migrateAndLaunchEvent(eventOid, null);
        }
    }

    @Override
    public void onDownloadError(JSONObject event, String errorMessage) throws JSONException {
        // The row is replaced with the JSON the helper reports with the error.
        adapter.replaceEvent(event, true);
    }

    /**
     * The "alertDialog" tag is also used by the remove confirmation dialog, so only a
     * CheckEventAccessDialog under that tag counts.
     */
    private boolean isShowingCheckAccessDialog() {
        boolean didFindDialog = false;

        if (getFragmentManager() != null) {
            Fragment dialog = getFragmentManager().findFragmentByTag("alertDialog");
            didFindDialog = (dialog != null && (dialog instanceof CheckEventAccessDialog));
        }

        return didFindDialog;
    }

    /**
     * Adds a footer to the event directory list.
     * This is a workaround which allows the scroll position of the list to be
     * readjusted even when fewer items can fit on the screen and still exceed
     * the scroll threshold.
     *
     * @return Returns the added view once it is fully inflated.
     */
    private View addBlankFooterView()  {
        // The footer is 60 percent of the screen height, with the multiplication done first in
        // integer math: 1920 px gives 1920 * 6 / 10 = 1152 px.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        
        LayoutInflater inflater = LayoutInflater.from(getView().getContext());
        View footerView = inflater.inflate(R.layout.list_item_event_directory_footer, getListView(), false);
        ViewGroup.LayoutParams lp = footerView.getLayoutParams();

        // add some more height so that we can adjust the scroll position.
        lp.height = screenHeight * 6 / 10;
        footerView.setLayoutParams(lp);
        // The footer is added as not selectable.
        getListView().addFooterView(footerView, null, false);

        return footerView;
    }

    /**
     * The helper method to register receivers with the local broadcast receiver.
     *
     * @param receiver the receiver to register
     * @param intentFilter the actions handled by the receiver
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // need to unregister previous instance of the receiver
        unregisterReceiver(receiver);
        // Unregistering first means calling this again with the same receiver does not register it
        // twice, so onResume can call it each time.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * The helper method to unregister a broadcast receivers.
     *
     * @param receiver the receiver to unregister
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    /**
     * Listens for the app background state.
     * This is registered on startup in onCreate.
     */
    private void registerBackgroundStateListener() {
        // Pauses all downloads and cancels a running sync when the app goes to background, then
        // unregisters itself whatever action arrived, so it acts at most once.
        backgroundReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                if("com.pelnenix.backgroundApplication".equals(action)){
                    if (DEBUG) {
                        CCLogger.log(TAG, "onReceive: ", "background state reached.");
                    }

                    pauseAllDownloads();

                    if (eventTask != null) {
                        eventTask.cancel(true);
                    }
                }

                unregisterReceiver(backgroundReceiver);
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            backgroundReceiver,
            new IntentFilter("com.pelnenix.backgroundApplication")
        );
    }

    /**
     * Listens for network, data, and user change broadcasts.
     */
    public void registerForStateChanges() {
        // The receiver is built once; later resumes only register it again.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver(){

                public void onReceive(Context context, Intent intent){
                    String action = intent.getAction();

                    if (DEBUG) {
                        CCLogger.log(TAG, "onReceive: " + action);
                    }

                    // Network changes are handled only while the app is in the foreground: with a
                    // network the local list reloads and a sync starts, without one all downloads
                    // are paused.
                    if("com.pelnenix.networkChanged".equals(action)
                        && ApplicationDelegate.isForegrounded()){

                        if (DEBUG) {
                            CCLogger.log(TAG, "registerForStateChanges", String.format("network change received. network available = %s", NetworkAvailabilityCheck.isNetworkAvailable()));
                        }

                        if(NetworkAvailabilityCheck.isNetworkAvailable()){
                            loadEventDirectory();
                            refreshEventDirectory();
                        } else{
                            // if we have downloads, we need to stop them and requeue them
                            pauseAllDownloads();
                        }
                    } else if("com.pelnenix.eventDataChanged".equals(action)
                        && ApplicationDelegate.isForegrounded() ) {

                        // Event data changed: save the scroll position, stop the spinner, then
                        // reload the list from the model.
                        saveListPosition();
                        setRefreshing(false);
                        loadEventDirectory();

                        // request new respondent access tokens for the downloaded events
                        SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();

                    } else if("com.pelnenix.userEventFetchFinished".equals(action) || "com.pelnenix.userUpdated".equals(action)){
                        if(NetworkAvailabilityCheck.isNetworkAvailable()){
                            refreshEventDirectory();
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.networkChanged");
        filter.addAction("com.pelnenix.eventDataChanged");
        filter.addAction("com.pelnenix.userEventFetchFinished");
        filter.addAction("com.pelnenix.userUpdated");

        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Unregisters the broadcast receiver.
     */
    public void unregisterForNetworkStateChanges() {
        // Unregisters the receiver for all four actions, not just network changes.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Binds the download receiver to the download helper.
     */
    private void bindDownloadReceiver() {
        EventDownloadHelper mgr = getDownloadManager();
        if (mgr != null) {
            // The helper calls back into onDownloadStart, onDownloadUpdate, onDownloadComplete and
            // onDownloadError.
            mgr.initDownloadReceiver(this);
        }
    }

    /**
     * Persists the delete queue.
     *
     * @param outState the bundle where the state information is stored
     */
    protected void saveDeleteQueueState(Bundle outState) {
        // Written under the same "deleteQueue" key onCreate reads back.
        outState.putParcelable("deleteQueue", getDeletionHandler());
    }

    /**
     * Updates the query and resets pagination.
     *
     * @param search the search token to query
     */
    protected void onSearch(String search) {
        // The position is saved only when a search begins from an empty query: "" to "expo" saves
        // it, "expo" to "expo2" does not.
        if(TextUtils.isEmpty(getModel().getQuery()) && !TextUtils.isEmpty(search)){
            if (DEBUG) {
                CCLogger.log(TAG, "onSearch: ", "saveListPosition");
            }
            
            saveListPosition();
        }

        MyEventsModel model = (MyEventsModel) adapter.getModel();
        // A running sync is cancelled before the query changes; its onCancelled stops the spinner
        // and clears eventTask.
        if (eventTask != null) {
            eventTask.cancel(true);
        }
        model.setQuery(search);
        logMetricPageView();
    }

    /**
     * Sets the paused state for all the async views in a list.
     *
     * @param viewGroup the parent view of the children to check
     * @param paused the paused state to set
     */
    private void searchAsyncImageViews(ViewGroup viewGroup, boolean paused) {
        // Only the children currently on screen are visited, as the list recycles its row views.
        final int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);

            if (child != null)  {
                LoadableImageView image = (LoadableImageView) child.findViewById(R.id.list_item_async_image);
                if (image != null) {
                    image.setPaused(paused);
                }
            }
        }
    }
    
    /**
     * Helper method to create the adapter with the given model, or with a new
     * model if none is given.
     * 
     * @param restoredModel model to initialize the adapter with
     * @return the created adapter
     */
    protected BaseAdapter initMyEventsAdapter(Model restoredModel) {

        if(DEBUG) { CCLogger.log(TAG, "initMyEventsAdapter", String.format("restoredModel = %s", restoredModel)); }

        // A restored model must be a MyEventsModel; a new one starts loading at once.
        MyEventsModel model = (MyEventsModel) restoredModel;

        if (model == null) {
            model = new MyEventsModel();
            model.loadWithMore(false);
        }

        // The empty-list text is set before the fragment becomes the model's delegate.
        setNoDataResourceForModel(model);
        model.addDelegate(this);
        // The binder loads each row's "event_thumb_url" into the list_item_async_image view.
        RemoteImageBinder imageBinder = new RemoteImageBinder(R.id.list_item_async_image, null, "event_thumb_url", DBContext.DBContextType.APP);

        // The adapter shares the deletion handler and the refreshing flag with this fragment, so
        // selections and spinner state are seen on both sides.
        adapter = new MyEventsDataSourceAdapter(model, imageBinder, getDeletionHandler(), refreshing);
        adapter.setDelegate(this);
        adapter.setBitmapHandler(getBitmapHandler());
        return adapter;
    }

    /**
     * Ensures that the list is up to date.
     */
    public void loadEventDirectory() {
        // Asks the model for a fresh load; results arrive through the modelDid delegate callbacks.
        getModel().loadWithMore(false);
    }

    
    /**
     * Returns the background thread where we hit the api and sync the user's data.
     */
    protected AsyncSyncTask getEventSyncTask() {
        // Built on demand and stored in eventTask, which refreshEventDirectory checks before
        // executing.
        if (eventTask == null) {
            eventTask = new AsyncSyncTask(new EventSyncTask(new AtomicBoolean())) {
            	@Override
            	protected void onPreExecute() {
            		super.onPreExecute();
            		// The spinner starts on the main thread just before the sync runs.
            		EventDirectoryFragment.this.setRefreshing(true);
            	}
            	
                @Override
                protected void onCancelled(Void aVoid) {
                    super.onCancelled(aVoid);
                    EventDirectoryFragment.this.setRefreshing(false);
                    // Clearing the field lets the next refresh start a new task.
                    EventDirectoryFragment.this.eventTask = null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // finish the model load if no update is needed
                    if (!eventTask.needsUpdate && EventDirectoryFragment.this.getModel() != null) {
                        EventDirectoryFragment.this.getModel().didFinishLoad();
                    }

                    EventDirectoryFragment.this.setRefreshing(false);
                    EventDirectoryFragment.this.eventTask = null;
                    
                    if (EventDirectoryFragment.this.getActivity() != null) {
                        // Redrawing the menu makes onPrepareOptionsMenu choose the search hint
                        // from the synced data.
                        EventDirectoryFragment.this.getActivity().supportInvalidateOptionsMenu();
                    }
                }
            };
        }

        return eventTask;
    }

    /**
     * Downloads an event or opens its associated guide.
     *
     * @param eventJson JSONObject representation of the event to download
     * @param isDownloaded boolean indicating if a user is downloaded to the event
     * @param listItemView the view associated with the event
     */
    private void downloadOrOpenEvent(JSONObject eventJson, boolean isDownloaded, View listItemView) {
        if (DEBUG) {
            CCLogger.log(TAG, "downloadOrOpenEvent", "is downloaded " + isDownloaded);
        }

        if (eventJson != null) {

            // A downloaded event opens, a private one asks for access through a dialog tagged
            // "alertDialog", a hidden one submits an event code with the current search query, and
            // any other is queued for download.
            if (isDownloaded) {
                migrateAndLaunchEvent(eventJson.optString("oid"), listItemView);
            } else  {

                Event event = Event.fromJSON(eventJson);

                if (event.getIsPrivate()) {
                    CheckEventAccessDialog dialog = new CheckEventAccessDialog(event, new DirectoryCheckAccessCallback());
                    dialog.setEvent(event);
                    dialog.show(getFragmentManager(), "alertDialog");
                } else if(event.getIsHidden()){
                    if(getModel() != null){
                    	new EventCodeClickListener(event,this).performSubmitEventCode(null, getModel().getQuery());
                    }
                } else {
                    enqueueEventDownload(eventJson);
                }
            }
        }
    }

    /**
     * Adds an event to the download queue which will be executed in order.
     *
     * @param event a JSONObject constructed from an event model
     */
    private void enqueueEventDownload(JSONObject event) {

        EventDownloadHelper mgr = getDownloadManager();
        if (mgr != null) {
            // The helper returns the queued form of the event, which replaces the row; when
            // offline a dialog says the download is queued.
            event = mgr.enqueueDownload(event);

            adapter.replaceEvent(event, true);

            if (!NetworkAvailabilityCheck.isNetworkAvailable()){
                SimpleAlertDialogBuilder.showEventDownloadQueuedNoNetworkDialog(getActivity());
            }
        }
    }

    /**
     * Displays a modal dialog to ask whether the user wants to remove the event(s).
     */
    public void showRemoveConfirmationDialog() {
        AlertDialogFragment dialog = buildRemoveConfirmationDialog();
        dialog.show(getFragmentManager(), "alertDialog");
    }

    /**
     * Constructs and dialog fragment used to ask whether the user wants to remove the selected event(s).
     *
     * @return a built AlertDialogFragment instance
     */
    protected AlertDialogFragment buildRemoveConfirmationDialog() {
        String title = getResources().getString(R.string.cc_delete_confirmation_header);
        // The plural form and the formatted number both come from the selection size.
        String message = getResources().getQuantityString(
            R.plurals.cc_delete_confirmation,
            getDeletionHandler().size(),
            getDeletionHandler().size()
        );

        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment alertDialogFragment) {
                // Confirming deletes the queued items and then closes the mode; cancelling only
                // closes it, which clears the selection.
                getDeletionHandler().deleteItemsInQueue();

                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment alertDialogFragment) {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });

        dialog.setArgumentsWithDefaultButtons(title, message);
        return dialog;
    }

    /**
     * Interacts with the download helper to delete an event from the device if it is
     * downloaded and records an analytics entry.
     *
     * @param event the event to delete
     */
    protected void performRemove(final Event event) {
        if(DEBUG) { CCLogger.log(TAG, "performRemove"); }

        if(event == null){
            CCLogger.warn(TAG, "performRemove: cannot remove null event.");
            return;
        }

        // The removal is logged for analytics before the helper is asked to delete the event.
        AnalyticsEngine.logEventDirectoryMetrics(TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST, TrackedActionType.EVENT_REMOVED, event.getOid());

        EventDownloadHelper mgr = getDownloadManager();
        if (mgr != null) {
            mgr.removeSelectedEvent(event);
        }
    }

    /**
     * Determines whether the current device is in a state where it can launch an event guide.
     *
     * @param eventOid string representation of the event to launch
     * @return false if any attempt to launch an event is invalid
     */
    protected boolean shouldLaunchEventGuide(String eventOid) {
        boolean shouldLookup = false;

        // All must hold: attached, no access dialog, the activity present and the model not
        // loading, no downloads left, no selection, and the oid present in the model data.
        if (!isDetached() && !isShowingCheckAccessDialog()) {

            // The host activity is cast to EventDirectoryController, so this fragment expects that
            // activity type.
            EventDirectoryController controller = (EventDirectoryController) getActivity();

            if (controller != null && (getModel() == null || !getModel().isLoading())) {
                boolean isDeletionQueueEmpty = getDeletionHandler().isEmpty();
                EventDownloadHelper mgr = getDownloadManager();
                boolean hasDownloads = (mgr != null && mgr.hasDownloadsToProcess());

                if (DEBUG) {
                    CCLogger.log(TAG, "shouldLaunchEventGuide", String.format("hasDownloadsToProcess = %s, deleteQueueEmpty = %s", hasDownloads, isDeletionQueueEmpty)  );
                }

                if (!hasDownloads && isDeletionQueueEmpty)  {
                    MyEventsModel model = getModel();
                    if (model != null) {
                        JSONArray events = model.getData();
                        JSONObject current = null;

                        for (int i = 0; i < events.length(); i++) {
                            try {
                                current = events.getJSONObject(i);
                                // Entries that are not objects or have no "oid" throw and are
                                // skipped.
                                if ( current.getString("oid").equals(eventOid) ) {
                                    shouldLookup = true;
                                    break;
                                }
                            } catch (JSONException ignore) {
                            }
                        }
                    }
                }
            }
        }

        return shouldLookup;
    }


    /**
     * Launches the event information and view pager.
     *
     * @param eventOid string representation of the event to display
     * @param view the view of the selected item
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void launchEventGuide(String eventOid, View view) {
        // A null intent means the guide could not be launched, so a short toast is shown instead.
        Intent intent = Navigator.getInstance().launchEventGuide(getActivity(), eventOid);

        if (intent == null) {
            Toast.makeText(getActivity(), R.string.unable_to_launch, Toast.LENGTH_SHORT).show();
        } else {
            FragmentActivity activity = getActivity();
            // On API 16 and later, with a view, the guide scales up from the middle of the row's
            // bottom edge.
            if (view != null && Build.VERSION.SDK_INT >= 16) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getWidth() / 2, view.getHeight(), 0, 0);
                activity.startActivity(intent, options.toBundle());
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Sets the orientation to the current device rotation so that a change
     * during a long running task does not stop or pause the thread.  Only
     * runs on tablets
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void disableScreenRotation() {

        // Tablets only: API 18 and later lock the current orientation; older versions map the
        // display's rotation to a fixed orientation and keep the requested one when no case
        // matches.
        if (ApplicationDelegate.isTablet()) {
            if (Build.VERSION.SDK_INT >= 18) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                int actualOrientation = getActivity().getRequestedOrientation();

                int code = actualOrientation;

                if (rotation == Surface.ROTATION_0)  {
                    code = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if (rotation == Surface.ROTATION_90) {
                    code = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else if (rotation == Surface.ROTATION_180) {
                    code = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (rotation == Surface.ROTATION_270) {
                    code = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                getActivity().setRequestedOrientation(code);
            }
        }
    }

    /**
     * Enables the screen orientation.
     */
    private void enableScreenRotation() {
        if (ApplicationDelegate.isTablet()) {
            // Restores sensor-driven rotation on tablets after a migration.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Migrates the event's data to a per-event database if needed and launches the event
     * once the migration succeeds.
     *
     * @param eventOid string representation of the event to migrate
     * @param view the view of the selected item
     */
    private void migrateAndLaunchEvent(final String eventOid, final View view) {
        // Downloads are paused before migrating.
        pauseAllDownloads();

        CustomAsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus> launchTask = new CustomAsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus>(getActivity()) {
            private SmallProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Rotation stays locked until onPostExecute; the dialog is shown only when the
                // fragment is resumed, and the dismiss calls skip it when null.
                disableScreenRotation();
                if (EventDirectoryFragment.this.isResumed()) {
                    dialog = SmallProgressDialog.showDialog(EventDirectoryFragment.this.getFragmentManager());
                }
            }

            @Override
            protected EventDatabaseMigrationUtility.MigrationStatus doInBackground(Void... params) {

                // Uses the application context rather than the activity for the background
                // migration.
                return EventDatabaseMigrationUtility.migrateEventDatabase(ApplicationDelegate.getContext(), eventOid);
            }

            @Override
            protected void onPostExecute(EventDatabaseMigrationUtility.MigrationStatus status) {
                super.onPostExecute(status);

                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }

                enableScreenRotation();

                // Success opens the guide, and the two failure statuses show a dialog each.
                switch (status) {
                    case SUCCESS:
                        launchEventGuide(eventOid, view);
                        break;
                    case OUT_OF_SPACE_ERROR:
                        showOutOfSpaceError();
                        break;
                    case GENERAL_ERROR:
                        showGeneralMigrationError();
                        break;
                }
            }


            @Override
            protected void onActivityDetached() {
                // Cancelling here means onPostExecute does not run for this task, so the guide is
                // not launched.
                super.onActivityDetached();

                if (dialog != null ) {
                    dialog.dismissAllowingStateLoss();
                }

                cancel(true);
            }
        };

        launchTask.execute();
    }

    /**
     * Creates an AlertDialog that notify the user that there is not enough space left on the
     * device to be able to migrate the event's data to a new database.
     */
    private void showOutOfSpaceError() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // no-op
            }
        };

        // A single OK button with no action.
        AlertDialogFragment.buildAndShowDialog(
            R.string.migration_error_title,
            R.string.not_enough_space,
            android.R.string.ok,
            getActivity(),
            delegate
        );
    }

    /**
     * Creates an AlertDialog that notify the user that the event data is unable to be
     * migrated to a new database.
     */
    private void showGeneralMigrationError() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // no-op
            }
        };

        AlertDialogFragment.buildAndShowDialog(
            R.string.migration_error_title,
            R.string.general_migration_error,
            android.R.string.ok,
            getActivity(),
            delegate
        );
    }
    /**
     * Pauses all downloads.
     */
    protected void pauseAllDownloads() {
        EventDownloadHelper helper = getDownloadManager();
        if (helper != null) {
            // The helper returns the events it paused, and their rows are replaced.
            List<JSONObject> events = helper.pauseAllDownloads();
            adapter.replaceEvents(events, true);
        }
    }

    /**
     * Returns the deletionHandler.
     */
    public EventListItemDeletionHandler getDeletionHandler() {

        // Created on first use when nothing was restored in onCreate.
        if(deletionHandler == null) {
            deletionHandler = new EventListItemDeletionHandler();
        }

        return deletionHandler;
    }

    /**
     * @return the position to restore when back from search.
     */
    public ListPosition getSearchPosition() {
        // Created on first use so save and restore always have an object.
        if(searchPosition == null) {
            searchPosition = new ListPosition();
        }

        return searchPosition;
    }

    /**
     * Saves the current state of the list and removes the passed in events.
     *
     * @param removeEvents the events to remove from the list
     */
    private void animateRemoval(List<Event> removeEvents) {
        // Records the tops of on-screen rows that are not being removed, then reloads;
        // modelDidFinishLoad sees the non-empty map and animates the rows.
        if (removeEvents != null && !removeEvents.isEmpty() && getListView() != null) {
            ListView listView = getListView();
            List<View> removeVisibleViews = new ArrayList<View>();

            View removeView = null;

            for (Event event : removeEvents) {
                removeView = getViewByItem(listView, event);

                if (removeView != null) {
                    removeVisibleViews.add(removeView);
                }
            }

            // save the position of existing items
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            for (int i = 0; i < listView.getChildCount(); i++) {
                final View child = listView.getChildAt(i);
                if (!removeVisibleViews.contains(child)) {
                    int position = firstVisiblePosition + i;
                    // Children past the model's count, such as the footer, are skipped.
                    if (position < getModel().getCount()) {
                        itemTopMap.put(getModel().getItem(position).toString(), child.getTop());
                    }
                }
            }

            loadEventDirectory();
        }
    }

    /**
     * Converts an event to its visible view, provided that it is on the screen.
     *
     * @param listView the list to check
     * @param event the event whose view is checked
     * @return the visible view associated with the event or null
     */
    private View getViewByItem(ListView listView, Event event) {
        // Maps the model index to a child index: position 12 with first visible 10 gives child 2
        // when fewer than 3 children are shown; otherwise null.
        int position = getModel().findEvent(event.getOid());
        int firstPosition = listView.getFirstVisiblePosition();

        int wantedChild = position - firstPosition;

        // return the child if it is on the screen
        if (wantedChild >= 0 && wantedChild < listView.getChildCount()) {
            return listView.getChildAt(wantedChild);
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations made in onResume.
        unregisterForNetworkStateChanges();
        adapter.unregisterEventDataBroadcasts(getActivity());
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The only action is delete, always shown in the bar.
            MenuItem item = menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.delete_button);
            item.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean didHandle = true;

            switch (item.getItemId()) {
                case R.id.action_delete:
                    showRemoveConfirmationDialog();
                    break;
                default:
                    didHandle = false;
                    break;
            }

            return didHandle;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selection is cleared only while the field is still set; onSaveInstanceState
            // nulls it first so a saved selection is kept.
            if (actionMode != null) {
                getDeletionHandler().clear();
                getListView().invalidateViews();
            }

            actionMode = null;
        }
    };

    /**
     * Nothing happens when the event code submission starts.
     */
    @Override
    public void onStart(EventCodeClickListener listener, Event event) {
        // do nothing
    }

    /** on success, queue event and save event secret */
    @Override
    public void onSuccess(EventCodeClickListener listener, JSONObject response, Event event) {

        // The secret is stored and saved when present; if saving or reading it fails the error is
        // logged and the download is still queued.
        if (response != null) {
            try {
                String eventSecret = response.getString("event_secret");
                event.setEventSecret(eventSecret);

                try {
                    event.save();
                } catch (Exception e) {
                    CCLogger.error(TAG, "onSuccess:", "failed to save event to database, ", e);
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "onSuccess:", "failed to get JSON mapping, ", e);
            }
        }

        // queued once the secret is saved: the download asks for the event with it
        EventDownloadHelper helper = getDownloadManager();
        JSONObject eventJson = event.toJSON();
        if (helper != null) {
            helper.enqueueDownload(eventJson);
        }

        // The row is updated only while the fragment is visible.
        if (isVisible()) {
            adapter.replaceEvent(eventJson, true);
        }
    }

    /** handle failure */
    @Override
    public void onFailure(EventCodeClickListener listener, Throwable error, Event event) {
        Toast.makeText(getActivity(), R.string.cc_get_event_secret_error, Toast.LENGTH_SHORT).show();
    }

    /** handle connection error */
    @Override
    public void onConnectionError(EventCodeClickListener listener, int statusCode, Throwable error, Event event) {
        // Status 0 shows the connection error; any other status shows the generic error.
        if(statusCode == 0){
            Toast.makeText(getActivity(), R.string.cc_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.compass_hub_handler_message_generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asynchronous task to handle deletion of events from the device.
     */
    private class EventDeleteAsyncTask extends NamedAsyncTask<Event, Void, List<Event>> {

        /**
         * Progress dialog shown for the whole deletion and dismissed in onPostExecute.
         */
        private SmallProgressDialog dialog;
        /**
         * Filled on the background thread and read in onPostExecute on the main thread, then
         * cleared.
         */
        List<Event> hiddenEvents = new ArrayList<Event>();
        /**
         * Shows a modal to notify the user that deletion is in progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new SmallProgressDialog();
            dialog.setTitle(getString(R.string.dialog_removing));
            dialog.show(EventDirectoryFragment.this.getFragmentManager(), "progress");
        }

        /**
         * Runs in the background thread to remove each event from the device.
         *
         * @param params vararg event(s)
         * @return the remaining non-hidden events
         */
        @Override
        protected List<Event> doNamedInBackground(Event... params) {

            // Each event is removed through the helper, and its profile and respondent data are
            // cleared.
            for (Event event : params) {
                performRemove(event);

                User.getInstance().clearEventProfile(event.getOid());
                SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());
            }
            
            // Hidden events are deleted from the database and collected for the animation; the
            // others contribute quoted oids to a lookup.
            hiddenEvents.clear();
            List<String> oids = new ArrayList<String>();
            for (Event event : params) {
            	if(event.getIsHidden()){
            		hiddenEvents.add(event);
                    event.delete();
            	}else{
                    // escape quotes for the SQL string literal
                    String oid = event.getOid();
            		oids.add(oid == null ? null : oid.replace("'", "''"));
            	}
            }

            // Oids are joined into an in-list: "a" and "b" give oid in ('a', 'b'); the query
            // returns the matching events.
            String joinedOids = StringUtility.componentsJoinedByString(oids, "', '");
            return (List<Event>) SyncObject.findByCriteria(Event.class, String.format("oid in ('%s')", joinedOids));
        }

        /**
         * Notifies the list that the items have been removed and removes the progress dialog.
         * A new instance of the async task is set so that the previous task isn't reused.
         *
         * @param events the events after removal
         */
        @Override
        protected void onPostExecute(List<Event> events) {
            super.onPostExecute(events);
            // With hidden events removed the rows are replaced and animated out; otherwise they
            // are replaced with the second flag true.
            if(!hiddenEvents.isEmpty()) {
            	adapter.replaceEvents(events, false);
            	animateRemoval(hiddenEvents);
            } else {
                adapter.replaceEvents(events, true);
            }
            // A new task replaces this one for the next deletion, since an AsyncTask can execute
            // only once.
            getDeletionHandler().setAsyncTask(new EventDeleteAsyncTask());
            dialog.dismiss();
            hiddenEvents.clear();
            if (getActivity() instanceof AViewController) {
            }
        }

    }
    
    /**
     * Access-dialog result handler; when the response holds an event secret it is saved first, the
     * download is queued either way, and the row is updated while visible.
     */
    private class DirectoryCheckAccessCallback implements CheckEventAccessDialog.CheckAccessCallback {
        /** once we get a valid response, we queue the event download */
        @Override
        public void onSuccess(CheckEventAccessDialog dialog, Event event, JSONObject response) {
            if (response != null) {
                try {
                    String eventSecret = response.getString("event_secret");
                    event.setEventSecret(eventSecret);

                    try {
                        event.save();
                    } catch (Exception e) {
                        CCLogger.error(TAG, "onSuccess:", "failed to save event to database, ", e);
                    }

                } catch (JSONException e) {
                    CCLogger.error(TAG, "onSuccess:", "failed to get JSON mapping, ", e);
                }
            }

            // queued once the secret is saved: the download asks for the event with it
            EventDownloadHelper helper = getDownloadManager();
            JSONObject eventJson = event.toJSON();
            if (helper != null) {
                helper.enqueueDownload(eventJson);
            }

            if (isVisible()) {
                adapter.replaceEvent(eventJson, true);
            }
        }
    }
    
    /**
     * Logs metrics for page views.
     */
    private void logMetricPageView() {
        String title;
        // A non-empty query logs the page as "search", otherwise as "directory_list".
        if(!TextUtils.isEmpty(getModel().getQuery())){
            title = "search";
        } else {
            title = "directory_list";
        }
        TrackedParameterMap titleMap = new TrackedParameterMap();
        titleMap.put(TrackedParameterType.VIEW_TITLE, title);
        AnalyticsEngine.pageViewed(TrackedActionType.APP_PAGE_VIEWED, null, null, null, titleMap);
    }
}
