/*
 * Shows the selected event's attendee directory as a searchable, sectioned, paged list filled by a
 * loader. onCreate fixes the event oid and restores search state, and onViewCreated starts or
 * restarts loader 103 through LoaderCallback. The callback builds an AttendeeListModel for each
 * load, using the query from the loader bundle, wraps it in a PagedListLoader and hands finished
 * data to the adapter installed by setupDataSource. The search menu writes the `query` field and
 * the SearchParcel, and submit and collapse restart the loader. A local "com.pelnenix.userUpdated"
 * broadcast, registered in onStart and removed in onStop, refreshes the menu and reloads. The
 * nested AttendeeOptionsDialog sends a PUT to hide or unhide the user, saves the returned attendee
 * and notifies the attendees URI.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.SwipeRefreshListFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeListFragment extends SwipeRefreshListFragment implements Navigator.NxUrlDefined {

    private static final String TAG = AttendeeListFragment.class.getSimpleName();
    /**
     * Gates the optional log calls in this class and its inner classes.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    /**
     * Created once by registerUserUpdateReceiver; the same instance is registered on each onStart
     * and unregistered on each onStop.
     */
    private BroadcastReceiver receiver;
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Read once in onCreate and passed to AttendeeOptionsDialog; it does not follow later changes
     * to the selected event.
     */
    private String eventOid;
    /**
     * One callback instance is shared by every initLoader and restartLoader call, so all loads
     * report to the same object.
     */
    private LoaderCallback callback;
    /**
     * Submitted search text, or null when not searching; it goes into every loader bundle and is
     * saved under "searchQuery".
     */
    protected String query;
    /**
     * The model most recently built by onCreateLoader; null until the first load of this instance,
     * and read by assertMatch.
     */
    private AttendeeListModel model;
    /**
     * Holds the typed but unsubmitted search text and whether the search view was expanded, so the
     * menu can rebuild them after recreation.
     */
    private SearchParcel searchParcel;

    /**
     * Lazily created so callers never get null, including when the saved state had no
     * "search_parcel" entry.
     */
    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    protected LoaderCallback getLoaderCallback() {
        if (callback == null) {
            callback = new LoaderCallback();
        }
        return callback;
    }

    /**
     * Every init and restart call uses this one id, so each restart replaces the previous load of
     * this list rather than adding a second loader.
     */
    private static int getLoaderId() {
        return 103;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        eventOid = Event.getSelectedEventOid();

        if (savedInstanceState != null) {
            // If the key is missing this yields null, and getSearchParcel later builds a fresh
            // parcel.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.cc_attendees));
        // Paired with unregisterReceiver in onStop, so user-update broadcasts are handled only
        // while the fragment is started.
        registerUserUpdateReceiver();
        // Invalidates the options menu so onPrepareOptionsMenu recomputes the add and options
        // items for the current user.
        setupJoinAttendeeListButton();

        // Offline, the no-network message is shown, but the loader still runs and can show cached
        // rows.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            showNoDataMessageView(getString(R.string.no_network));
        }

        if (getActivity() != null && getActivity().getTitle() != null) {
            // The view title metric is recorded only when the host activity has a title, and it is
            // sent with pageViewed below.
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        // The spinner is hidden at once instead of waiting for the sync to finish.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // trigger an immediate sync of attendees
                SynchronizationService.syncAttendees(getActivity(), "swipe-refresh");

                // hide refresh progress
                setRefreshing(false);

            }
        });

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST, "attendees",
                getArguments(), getMetricsStringValues());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Accessibility descriptions are set on each resume; each view is looked up by its
        // standard id and skipped if the layout lacks it.
        if (getView() != null) {
            View listView = getView().findViewById(android.R.id.list);
            if (listView != null) {
                listView.setContentDescription(getResources().getString(R.string.description_attendee_list_listview));
            }

            View emptyView = getView().findViewById(android.R.id.empty);
            if (emptyView != null) {
                emptyView.setContentDescription(getResources().getString(R.string.description_attendee_list_empty_view));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    protected int specifyContentViewId() {
        return com.pelnenix.appiZ6sQucn1b.R.layout.view_attendee_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Only an EventGuideController host has banners to stop; other hosts are left alone.
        if (getActivity() != null && getActivity() instanceof EventGuideController) {
            EventGuideController controller = (EventGuideController) getActivity();
            controller.stopBanners();
        }

        if (savedState != null) {
            // Restored before getLoaderBundle runs below, so a recreated fragment keeps filtering
            // by the submitted search.
            query = savedState.getString("searchQuery");
        }

        // A transparent selector removes the pressed-row highlight.
        getListView().setSelector(android.R.color.transparent);

        // restart/start the loader
        Loader<CursorModel<?>> loader = getLoaderManager().getLoader(getLoaderId());
        // assertMatch is true only when a surviving loader's cursor notification URI equals this
        // model's content URI; then initLoader reuses that loader and its data. Otherwise the
        // loader is restarted with a fresh model. A new instance has a null model, so it always
        // restarts.
        if (!assertMatch(loader)) {
            getLoaderManager().restartLoader(getLoaderId(), getLoaderBundle(), getLoaderCallback());
        } else {
            getLoaderManager().initLoader(getLoaderId(), getLoaderBundle(), getLoaderCallback());
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.menu.attendee_list_fragment, menu);

        final MenuItem searchItem = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Both values are taken from the parcel now and used later in the posted runnable.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Posted to the main looper, so the text is applied once the menu is set up (not when a
        // collapsed search view is first attached, i.e. opened). false restores the typed text
        // without submitting it. The view is also collapsed when the parcel says collapsed but the
        // activity still reports it expanded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                searchView.setQuery(queryText, false);
                if (!isExpanded) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        if (((AViewController) activity).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });


        // setIconified(false) opens the text field, in addition to expanding the action view, when
        // the parcel says search was open.
        if (getSearchParcel().isSearchExpanded()) {
            searchItem.expandActionView();
            searchView.setIconified(false);

        }

        searchView.setQueryHint(getString(R.string.attendee_search_hint));
        // Typing only records text in the parcel; the list is filtered only when a query is
        // submitted.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Storing the query before the restart matters: getLoaderBundle reads this field,
                // and onCreateLoader passes it to the new model.
                query = s;
                Loader<?> loader = getLoaderManager().getLoader(getLoaderId());
                if (loader != null) {
                    CCLogger.verbose(TAG, "onQueryTextSubmit: ", "existing loader=" + getLoaderManager().getLoader(getLoaderId()));
                }

                getLoaderManager().restartLoader(getLoaderId(), getLoaderBundle(), getLoaderCallback());
                // Dropping focus from the field after submit leaves the results visible.
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
        });


        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
                // Clearing both query and parcel and restarting with a null bundle makes
                // onCreateLoader skip setQuery, so the unfiltered list loads.
                query = null;
                // reset the ongoing query...
                getSearchParcel().setOngoingSearch(null);
                getSearchParcel().setSearchExpanded(false);

                getLoaderManager().restartLoader(getLoaderId(), null, getLoaderCallback());
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                // Expanding only records the state; the list is not reloaded until a query is
                // submitted.
                getSearchParcel().setSearchExpanded(true);

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The "query" value may be null, in which case the model receives a null query.
     */
    private Bundle getLoaderBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        return bundle;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Add is shown only when the drawer is closed and the user may join; options also needs
        // the user on the list and the "attendee_list_flag" feature. With a host that isn't a
        // BaseDrawerActivity, both items keep their visibility from the menu resource.
        MenuItem item = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_add);
        if (getActivity() != null && getActivity() instanceof BaseDrawerActivity) {
            BaseDrawerActivity act = (BaseDrawerActivity) getActivity();
            item.setVisible(!act.isDrawerOpen() && NavigationAccessController.canUserJoinAttendeeList());

            item = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_attendee_options);
            item.setVisible(!act.isDrawerOpen() &&
                    NavigationAccessController.isUserOnAttendeeList() && ApplicationSettings.isFeatureEnabled("attendee_list_flag"));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled ids report true; other ids defer to the superclass.
        boolean status = true;
        switch (item.getItemId()) {
            case com.pelnenix.appiZ6sQucn1b.R.id.action_attendee_options:

                // The dialog gets the event oid through its arguments and reads it back in its own
                // onCreate.
                AttendeeOptionsDialog dialog = new AttendeeOptionsDialog();

                Bundle bundle = new Bundle();
                bundle.putString("event_oid", eventOid);
                dialog.setArguments(bundle);

                dialog.show(getFragmentManager(), "attendee_options_dialog");

                break;
            case com.pelnenix.appiZ6sQucn1b.R.id.action_add:
                // joinAttendeeList's return value is ignored, so the item still counts as handled.
                joinAttendeeList();
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {

        // onLoadFinished first checks for ADataSourceAdapter and then for
        // SectionedListDataSourceAdapter, so the type of this wrapper decides which setter
        // receives the loaded model.
        AttendeeListAdapter adapter = new AttendeeListAdapter(getActivity(),
                getBitmapHandler());
        SectionedListDataSourceAdapter wrapper = new PagedListAdapter(
                getActivity(),
                adapter,
                null,
                com.pelnenix.appiZ6sQucn1b.R.layout.list_event_guide_attendees_header,
                com.pelnenix.appiZ6sQucn1b.R.id.list_header_title);

        setListAdapter(wrapper);
        wrapper.setNotifyDataSetChanged(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // If the fragment is no longer attached to an activity, ignore this callback.
        if (isDetached()) {
            return;
        }

        // Positions the adapter reports as disabled are ignored, and only JSONObject rows with a
        // non-empty "oid" open a profile.
        Object item = l.getItemAtPosition(position);

        if (l.getAdapter().isEnabled(position)) {
            if (item instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) item;
                if (DEBUG) {
                    CCLogger.log(TAG, "onListItemClick", "list item JSON object=" + item);
                }
                String oid = jsonObj.optString("oid");
                if (!TextUtils.isEmpty(oid)) {
                    showProfile(oid);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Assumes the host is an AViewController. The parcel takes the host's current expanded
        // state, so recreation restores what the user last saw.
        outState.putString("searchQuery", query);
        searchParcel = getSearchParcel();
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public Uri getNxUrl() {
        // Built from the active event and the "attendees" entity, the same shape the options
        // dialog notifies after a visibility change.
        return EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(getActivity()),
                "attendees").build();
    }

    /******************* NON-LIFECYCLE USER DEFINED METHOD *********************/

    private void registerUserUpdateReceiver() {
        // The receiver is built only once, so repeated onStart calls register the same object.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "onReceive", "context " + context + ", intent " + intent);
                    }
                    // After a user update, both the menu and the list are refreshed, keeping the
                    // current query.
                    setupJoinAttendeeListButton();
                    getLoaderManager().restartLoader(getLoaderId(),
                            getLoaderBundle(), getLoaderCallback());
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void setupJoinAttendeeListButton() {
        // Invalidating the menu makes the framework call onPrepareOptionsMenu again, which
        // reevaluates add and options visibility.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The factory is created once, with the default avatar as placeholder; each call returns its
     * list bitmap handler.
     */
    ListBitmapHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(this.getActivity());
            bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    private void showProfile(String attendeeOid) {
        if (attendeeOid != null) {
            String itemUrl = null;
            // The detail URL carries tableName "attendees" and the tapped row's oid, and
            // navigateToUrl resolves it against the current activity.
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", "attendees");
            builder.appendQueryParameter("oid", attendeeOid);
            itemUrl = builder.toString();

            navigateToUrl(itemUrl, getActivity());
        }
    }

    boolean joinAttendeeList() {
        // On a positive answer the list is reloaded and the menu refreshed; on neutral or negative
        // only the menu is refreshed.
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment alertDialogFragment) {
                // restart the loader
                getLoaderManager().restartLoader(getLoaderId(),
                        getLoaderBundle(), getLoaderCallback());
                setupJoinAttendeeListButton();
            }

            @Override
            public void doNeutralClick(AlertDialogFragment alertDialogFragment) {
                setupJoinAttendeeListButton();
            }

            @Override
            public void doNegativeClick(AlertDialogFragment alertDialogFragment) {
                setupJoinAttendeeListButton();
            }

        };

        // Without an access handler nothing is shown. The method returns false in every case.
        if (getAccessHandler() != null) {
            getAccessHandler().showJoinAttendeeListDialog("nx://attendees", getArguments(), delegate);
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean assertMatch(Loader<CursorModel<?>> loader) {
        boolean status = false;
        // The result stays false unless the loader is a ModelLoader with an ongoing model and this
        // fragment has already built its own model.
        if (loader instanceof ModelLoader<?>) {
            CursorModel<?> lmodel = ((ModelLoader<?>) loader).getOngoingModel();
            if (lmodel != null && model != null) {
                Cursor cursor = lmodel.getMergeCursor();
                Uri uri = null;
                // getNotificationUri exists only from API 19. Below that the uri stays null and
                // the method returns false, so older devices always restart the loader.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uri = cursor.getNotificationUri();
                }

                // comparing the getNotificationUri() against our model
                if (uri != null && uri.equals(model.getContentUri())) {
                    status = true;
                }
            }
        }
        return status;
    }

    class LoaderCallback implements LoaderManager.LoaderCallbacks<CursorModel<?>> {


        @Override
        public Loader<CursorModel<?>> onCreateLoader(int id, Bundle bundle) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "onCreateLoader: ", "loaderid=" + id + " bundle=" + bundle);
            }

            PagedListLoader loader = null;
            if (!AttendeeListFragment.this.isAdded()) {
                return loader;
            }

            model = new AttendeeListModel();
            // Header replacements: one pair maps an empty key to the localized "other" label. The
            // other maps the regex "[^A-z].*", which matches text whose first character lies
            // outside the A..z code range (for example "9"), to "#".
            model.replaceHeader("", getResources().getString(R.string.other));
            model.replaceHeader("[^A-z].*", "#");

            // A null bundle comes from the collapse restart; then no query is set and the model
            // loads the full directory.
            if (bundle != null) {
                   model.setQuery(bundle.getString("query"));
            }

            // The loader works from the model stored in the field above.
            loader = new PagedListLoader(getActivity(), model);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "onLoadFinished: ", "loader=" + loader + " model=" + data);
            }

            if (!AttendeeListFragment.this.isAdded()) {
                return;
            }

            // The host activity is used only to look up the message strings.
            Context context = getActivity();

            AttendeeListModel model;

            if (data instanceof AttendeeListModel) {
                model = (AttendeeListModel) data;

                // display message when no content is to be shown to the user.
                int statusCode = model.getStatusCode();

                if ((statusCode == 403) || (statusCode == 401)) {
                    showNoDataMessageView(context.getString(R.string.attendee_directory_no_access));
                } else if (model.isSearching()) {
                    showNoDataMessageView(context.getString(R.string.no_attendees_found));
                } else {
                    showNoDataMessageView(context.getString(R.string.attendee_directory_empty));
                }
            }

            ListAdapter adapter = getListAdapter();

            // Hands the loaded model to whichever adapter type is installed; an adapter of neither
            // type gets nothing.
            if (adapter instanceof ADataSourceAdapter) {
                ADataSourceAdapter listAdapter = (ADataSourceAdapter) adapter;
                listAdapter.setModel(data);
            } else if (adapter instanceof SectionedListDataSourceAdapter) {
                SectionedListDataSourceAdapter sectionedAdapter = (SectionedListDataSourceAdapter) adapter;
                // The cast assumes the loaded model also implements ISectionedModel.
                sectionedAdapter.setSectionedModel((ISectionedModel) data);
            }
        }

        @Override
        public void onLoaderReset(Loader<CursorModel<?>> loader) {
            if (!AttendeeListFragment.this.isAdded()) {
                return;
            }

            if (DEBUG) {
                CCLogger.log(TAG, "onLoaderReset", "loader is " + loader);
            }

            ListAdapter adapter = getListAdapter();

            // The model is cleared on reset so the adapter stops using data from the reset loader.
            if (adapter instanceof ADataSourceAdapter) {
                ADataSourceAdapter<CursorModel<JSONObject>, JSONObject> listAdapter = (ADataSourceAdapter<CursorModel<JSONObject>, JSONObject>) adapter;
                listAdapter.setModel(null);
            } else if (adapter instanceof SectionedListDataSourceAdapter) {
                SectionedListDataSourceAdapter sectionedAdapter = (SectionedListDataSourceAdapter) adapter;
                sectionedAdapter.setSectionedModel(null);
            }

        }

    }

    public static class AttendeeViewHolder extends JSONListAdapter.ViewHolder {

    }

    /**
     * Maps the toggle state to a URL path segment: checked (true) gives UNHIDE, used as "unhide",
     * and unchecked gives HIDE, used as "hide".
     */
    public enum AttendeeVisibility {
        HIDE,
        UNHIDE;

        /**
         * Returns UNHIDE for true and HIDE for false.
         */
        public static AttendeeVisibility fromValue(boolean value) {
            if (value) {
                return UNHIDE;
            }
            return HIDE;
        }

    }

    public static class AttendeeOptionsDialog extends DialogFragment {
        /**
         * Flips on each switch change, so an even number of flips counts as unchanged. For example
         * on, off, on leaves it false, and OK then just dismisses.
         */
        private boolean changed;
        /**
         * The event whose visibility the switch shows; taken from saved state first, else from the
         * arguments.
         */
        private String eventOid;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Saved state wins over the arguments, matching onSaveInstanceState below.
            if (savedInstanceState != null) {
                eventOid = savedInstanceState.getString("event_oid");
            } else {
                Bundle args = getArguments();
                if (args != null) {
                    eventOid = args.getString("event_oid");
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("event_oid", eventOid);
        }

        @Override
        public void onStart() {
            super.onStart();
            // override default behavior for when positive button is clicked, to prevent dialog from dismissing
            AlertDialog alertDialog = (AlertDialog) getDialog();
            if (alertDialog != null) {
                // The switch is captured here so the click handler reads its state at the moment
                // of the click.
                final Switch toggle = (Switch) alertDialog.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.toggle_show_on_attendee_list);
                Button okayButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                // Replacing the listener after the dialog is shown stops the automatic dismiss.
                // The dialog closes at once only when nothing changed or when offline; otherwise
                // it stays open until the request answers.
                okayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!changed) {
                            dismiss();
                        } else if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                            Toast.makeText(getActivity(), R.string.cc_no_network, Toast.LENGTH_LONG).show();
                            dismiss();
                        } else {
                            toggleShowOnAttendeeList(toggle.isChecked());
                        }
                    }
                });
            }

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.attendee_options);

            final View view = View.inflate(getActivity(), com.pelnenix.appiZ6sQucn1b.R.layout.dialog_attendee_options, null);
            builder.setView(view);

            final Switch toggle = (Switch) view.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.toggle_show_on_attendee_list);

            // The switch starts from the user's current visibility for this dialog's event, and
            // the hint text is set to match.
            boolean isVisibleOnAttendeeList = User.getInstance().isVisibleOnAttendeeList(eventOid);
            toggle.setChecked(isVisibleOnAttendeeList);
            updateHintText(view, isVisibleOnAttendeeList);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    updateHintText(view, checked);
                    // The hint follows the new state on each change, while `changed` tracks
                    // whether the state differs from the start.
                    changed = !changed;
                }
            });

            // Empty handlers still make the dialog create both buttons. The positive click is
            // replaced in onStart, and the negative click keeps AlertDialog's default dismiss.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            return builder.create();
        }

        public void updateHintText(View optionsView, boolean isChecked) {
            TextView hint = (TextView) optionsView.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.hint_show_on_attendee_list);
            // The hint is made visible and its text matches the switch: shown versus hidden.
            hint.setVisibility(View.VISIBLE);
            if (isChecked) {
                hint.setText(R.string.showing_makes_attendee_visible);
            } else {
                hint.setText(R.string.hiding_makes_attendee_invisible);
            }
        }

        private boolean toggleShowOnAttendeeList(boolean isChecked) {

            // Show progress spinner
            View progressBar = ButterKnife.findById(this.getDialog(), com.pelnenix.appiZ6sQucn1b.R.id.dialog_progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Build the request
            CompassUriBuilder builder = getAttendeeVisibilityUrl(isChecked);
            String url = builder.toString();

            // Any queued hide or unhide request is cancelled first, so only the latest choice
            // reaches the server.
            cancelPendingToggleEvents();

            StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // sync the user
                        Context ctx = ApplicationDelegate.getContext();
                        SynchronizationService.syncUser(ctx, "attendee-visibility");

                        Attendee.AttendeeSortOrder sortOrder = Attendee.AttendeeSortOrder.get();
                        try {
                            // The response is parsed as the user's attendee row and saved. A
                            // change notice on the active event's attendees URI, the same shape as
                            // getNxUrl, lets observers of that URI reload.
                            Attendee updatedMe = Attendee.parseAttendee(new JSONObject(response), sortOrder);
                            if (updatedMe != null) {
                                updatedMe.save();

                                Activity attachedContext = getActivity();
                                if(attachedContext!=null) {
                                    Uri observedUri = EventContentProvider.buildEntityUri(
                                            ActiveEventHelper.getActiveEvent(AttendeeOptionsDialog.this.getActivity()),
                                            "attendees").build();
                                    attachedContext.getContentResolver().notifyChange(observedUri, null);
                                }
                            }
                        } catch (JSONException e) {
                            // Parse failures are only logged; the user sync has already been
                            // started and the dialog is still dismissed.
                            CCLogger.error(TAG, "onResponse: ", "failed to parse json from response. response=" + response);
                        }
                        // The allowing-state-loss variant is used because the response can arrive
                        // after the host has saved its state.
                        dismissAllowingStateLoss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The error toast needs an attached activity; the dialog is dismissed
                        // either way.
                        Activity attachedContext = getActivity();
                        if(attachedContext!=null) {
                            Toast.makeText(attachedContext, R.string.cc_connection_error, Toast.LENGTH_LONG).show();
                        }
                        dismissAllowingStateLoss();
                    }
                }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The standard app headers are added on top of Volley's default headers for
                    // this request.
                    return NetworkQueue.insertStandardHeaders(super.getHeaders());
                }
            };

            // Add the request to the RequestQueue.
            NetworkQueue.getInstance().addToRequestQueue(stringRequest);

            // Always false; the result is not used by the click handler.
            return false;
        }

        private void cancelPendingToggleEvents() {
            // Both URLs are built so the filter matches whichever direction is pending. They
            // include the same token and secret, so they match only requests built under the same
            // values.
            final String removeFromAttendeeListUrl = getAttendeeVisibilityUrl(false).toString();
            final String addToAttendeeListUrl = getAttendeeVisibilityUrl(true).toString();
            RequestQueue requestQueue = NetworkQueue.getInstance().getRequestQueue();

            requestQueue.cancelAll( new RequestQueue.RequestFilter() {
                @Override
                public boolean apply( final Request<?> request ) {
                    return request.getUrl().equals(removeFromAttendeeListUrl) ||
                           request.getUrl().equals(addToAttendeeListUrl);
                }
            });
        }

        protected CompassUriBuilder getAttendeeVisibilityUrl(boolean checked) {
            // The URL is the user hide-on-attendee-list endpoint plus the "hide" or "unhide"
            // segment and the access token. Locale.US keeps the lowercasing stable in locales with
            // special casing rules, such as Turkish, where "HIDE" would otherwise lose its dotless
            // i.
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL);

            AttendeeVisibility visibility = AttendeeVisibility.fromValue(checked);
            builder.appendPath(StringUtils.lowerCase(visibility.name(), Locale.US));
            builder.appendAccessToken();

            // Adding in an event secret for events that require it.
            Event event = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());
            if (event != null && !TextUtils.isEmpty(event.getEventSecret())) {
                builder.appendQueryParameter("event_secret", event.getEventSecret());
            }

            return builder;
        }
    }
}
