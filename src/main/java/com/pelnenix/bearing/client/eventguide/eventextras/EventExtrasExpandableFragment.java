/*
 * Shows the active event's extras as an expandable list, with a header holding the signed-in
 * user's name and icon and a settings popup menu. onCreate parses any saved model JSON. onStart
 * then builds the settings menu and user header, registers a local broadcast receiver and content
 * observers for the active event, and finally builds the model and adapters and restores which
 * groups were expanded. Content changes and broadcasts either reload the model or refresh single
 * badge counts. Child clicks and the home group click go through navigateTo, which opens a URI
 * through the drawer helper. onStop undoes the registrations and drops the adapter and popup, so
 * each onStart rebuilds them.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasExpandableFragment
        extends Fragment
        implements ExpandableListView.OnChildClickListener,
                    ExpandableListView.OnGroupClickListener {

    private static final String TAG = EventExtrasExpandableFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_EXTRAS;

    /**
     * Saved-state keys: the model's data as a JSON string, one expanded flag per group, and
     * whether the settings popup was open.
     */
    private static final String KEY_MODEL_DATA = "catchedModelData";
    private static final String KEY_EXPAND_STATES = "expandedStates";
    private static final String KEY_POPUP_SHOWINGS = "settingsPopupState";

    private ExpandableListView listView;

    private PopupMenu settingsMenu;
    /**
     * Set true when the settings icon is clicked and false when the popup is dismissed; saved so a
     * recreated fragment can reopen the popup.
     */
    private boolean settingsShowing;
    /**
     * Kept from onCreate because later lifecycle calls (initSettingsMenu, restoreExpandStates)
     * read it; only the popup key is removed after its first read.
     */
    private Bundle savedInstanceState;
    /**
     * Adapter that renders the items; null between onStop and the next setupDataSource, so every
     * badge update checks it first.
     */
    private EventExtrasAdapter callback;
    protected EventExtrasExpandableModel model;
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Parsed in initModel and passed to each new model in setupDataSource; stays null when nothing
     * was saved or the saved string did not parse.
     */
    private JSONArray savedModelData;
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    private ContentObserver contentObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Must run after the field above is set, since initModel reads it.
        initModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.view_expandable_event_extras, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        // The fragment handles both child clicks and group clicks itself.
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateView having run, because initSettingsMenu reads getView() without a
        // null check.
        initSettingsMenu();
        displayUserInfo();
        initBroadcastReceiver();

        // new Handler() binds to the calling thread's looper, so onChange runs on the UI thread
        // that called onStart.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                // The active event is fetched on every change, and the incoming URI is compared
                // with URIs rebuilt from it.
                Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
                if (uri != null && activeEvent != null) {
                    if (uri.equals(AppContentProvider.getEventUri(activeEvent))) {
                        // event was updated, force it back into the model
                        model.setEvent(activeEvent);
                        model.loadWithMore(true);
                    }
                    else if (uri.equals( EventContentProvider.buildEntityUri(activeEvent, "contacts").build())) {
                        if (callback != null) {
                            callback.updateContactsBadgeView();
                        }
                    }
                    else if (uri.equals( EventContentProvider.buildEntityUri(activeEvent, "launch-items").build())
                            || uri.equals( EventContentProvider.buildEntityUri(activeEvent, "group-restrictions").build())) {
                        // reload the items
                        model.loadWithMore(true);
                    }
                    else if (uri.equals( EventContentProvider.buildListUri(activeEvent, "invitations").build())) {
                        if( callback != null ) {
                            callback.updateInvitationsBadgeView();
                        }
                    }

                }
            }
        };

        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        // With no active event no observer is registered, but setupDataSource still runs below.
        if (activeEvent != null) {
            // only register for launch items on tablets
            if ( ApplicationDelegate.isTablet() ) {
                Uri itemsUri = EventContentProvider.buildEntityUri(activeEvent, "launch-items").build();
                // notifyForDescendants is false here and below, so changes reported only under
                // child URIs of these are not delivered.
                getActivity().getContentResolver().registerContentObserver(itemsUri, false, contentObserver);
            }

            Uri eventUri = AppContentProvider.getEventUri(activeEvent);
            getActivity().getContentResolver().registerContentObserver(eventUri, false, contentObserver);

            Uri contacts = EventContentProvider.buildEntityUri(activeEvent, "contacts").build();
            getActivity().getContentResolver().registerContentObserver(contacts, false, contentObserver);

            Uri groupRestrictionUri = EventContentProvider.buildEntityUri(activeEvent, "group-restrictions").build();
            getActivity().getContentResolver().registerContentObserver(groupRestrictionUri, false, contentObserver);

            Uri invitations = EventContentProvider.buildListUri(activeEvent, "invitations").build();
            getActivity().getContentResolver().registerContentObserver(invitations, false, contentObserver);
        }

        // Runs last, so the model is built after the menu, header, receiver and observers are in
        // place.
        setupDataSource();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver is unregistered but kept; initBroadcastReceiver reuses it on the next
        // onStart.
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.unregisterReceiver(receiver);
        }

        if (callback != null) {
            // Pairs with the registration in setupDataSource; clearing the field makes pending
            // broadcast and observer callbacks skip badge updates.
            Notification.unregisterStateChangeObserver(callback);
            callback = null;
        }

        getActivity().getContentResolver().unregisterContentObserver(contentObserver);

        // The popup is dropped here and rebuilt by initSettingsMenu on the next onStart.
        if (settingsMenu != null) {
            settingsMenu.dismiss();
            settingsMenu = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty model is not saved, so initModel finds no key and the next model starts without
        // saved data.
        if (model != null && !model.isEmpty()) {
            outState.putString(KEY_MODEL_DATA, model.getData().toString());
        }

        EventExtrasExpandableAdapter expandableAdapter = listView != null ? (EventExtrasExpandableAdapter) listView.getExpandableListAdapter() : null;
        if (expandableAdapter != null) {
            // Example: three groups with only the second expanded give [false, true, false], and
            // restoreExpandStates then expands group 1 only.
            boolean[] expandedStates = new boolean[expandableAdapter.getGroupCount()];
            for (int i = 0; i < expandedStates.length; i++) {
                expandedStates[i] = expandableAdapter.isGroupExpanded(i);
            }

            outState.putBooleanArray(KEY_EXPAND_STATES, expandedStates);
        }

        outState.putBoolean(KEY_POPUP_SHOWINGS, settingsShowing);
    }

    /**
     * Returns early when there is no view or no active event. Signed-out users get the container
     * hidden. Signed-in users see their name and, when they have an icon, the icon; otherwise the
     * icon view is hidden. Called from onStart and again when the user-updated broadcast arrives.
     */
    public void displayUserInfo(){
        if(getView() == null)
            return;

        if (ActiveEventHelper.getActiveEvent(this) == null) {
            return;
        }

        LinearLayout userInfoContainer = (LinearLayout) getView().findViewById(R.id.cc_event_extras_user_info_container);
        if(!AuthenticationHelper.isAuthenticated()) {
            if( userInfoContainer != null ) {
                userInfoContainer.setVisibility(View.GONE);
            }
            return;
        }

        if( userInfoContainer == null ) {
            return;
        }
        userInfoContainer.setVisibility(View.VISIBLE);

        TextView textView = (TextView) getView().findViewById(R.id.cc_user_name);
        LoadableImageView imageView = (LoadableImageView) getView().findViewById(R.id.cc_user_icon_async);

        if(textView != null && imageView != null)
        {
            textView.setText(User.getInstance().displayName());
            textView.setVisibility(View.VISIBLE);
            ILoadable localImageFile = User.getInstance().getUserIcon();

            if (localImageFile != null) {
                imageView.setBitmapHandler(getBitmapHandler());
                imageView.setLoadable(localImageFile);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The factory is created lazily once and shared by the user icon and the list adapter;
     * ic_default is the default loadable it is configured with.
     */
    ListBitmapHandler getBitmapHandler(){
        if(bitmapHandlerFactory == null){
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_default);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    /**
     * Only parses the saved JSON; the model itself is built later in setupDataSource, once the
     * activity and list view exist.
     */
    protected void initModel() {
        // do a preliminary reading of our saved data, the actual renderable model
        // gets set up in setupDataSource
        if( savedInstanceState != null && savedInstanceState.containsKey(KEY_MODEL_DATA) ) {
            String saveString = savedInstanceState.getString(KEY_MODEL_DATA);
            try {
                // On a JSONException savedModelData stays null and the model is built without
                // saved data.
                savedModelData = new JSONArray(saveString);
            } catch (JSONException e) {
                // unparsable saved data is ignored
            }
        }
    }

    /**
     * Builds a new model and adapter on every onStart, replacing the previous ones; the adapter
     * wiring only happens when the list view was inflated.
     */
    protected void setupDataSource() {
        if (DEBUG) {
            CCLogger.log(TAG, "setupDataSource:");
        }

        final boolean isTablet = ApplicationDelegate.isTablet();
        model = new EventExtrasExpandableModel(getActivity(), isTablet, savedModelData);

        /* the EventExtrasBinder is responsible for setting the view to be used for each item in the model */
        EventExtrasBinder binder = new EventExtrasBinder(R.id.list_item_async_image, "image_name", "res_id", (ResourceProxy) getResources());
        binder.setUsingLaunchItems(true);

        // Tablets use EventExtrasTabletAdapter without a row layout argument; phones use
        // EventExtrasAdapter with list_item_event_extras rows. Both map the "title" key to
        // list_item_title.
        if (isTablet) {
            callback = new EventExtrasTabletAdapter(
                    getActivity(),
                    model,
                    new String[]{"title"},
                    new int[]{R.id.list_item_title},
                    binder);
        } else {
            callback = new EventExtrasAdapter(
                    getActivity(),
                    model,
                    R.layout.list_item_event_extras,
                    new String[]{"title"},
                    new int[]{R.id.list_item_title},
                    binder);
        }

        if (callback != null && listView != null) {
            // The expandable adapter wraps the row adapter and the model; the list reads groups
            // and children through it.
            EventExtrasExpandableAdapter expandedAdapter = new EventExtrasExpandableAdapter(getActivity(), callback, model);
            callback.setBitmapHandler(getBitmapHandler());
            listView.setAdapter(expandedAdapter);
            // Registered here and unregistered in onStop, so the adapter only gets notification
            // state changes while the fragment is started.
            Notification.registerStateChangeObserver(callback);
            model.loadWithMore(true);
            // Expansion is restored after the adapter is set, because it works through listView
            // and its adapter.
            restoreExpandStates();

            // All four badges are refreshed immediately instead of waiting for a change
            // notification.
            callback.updateContactsBadgeView();
            callback.updateNotificationsBadgeView();
            callback.updateMessagesBadgeView();
            callback.updateInvitationsBadgeView();
        }
    }

    /**
     * Saved flags are applied by group index; without saved flags, the event guide group is
     * expanded by default.
     */
    private void restoreExpandStates() {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_EXPAND_STATES)) {
            boolean[] expandedStates = savedInstanceState.getBooleanArray(KEY_EXPAND_STATES);
            for (int groupPosition = 0; groupPosition < expandedStates.length; groupPosition++) {
                if (expandedStates[groupPosition]) {
                    listView.expandGroup(groupPosition);
                }
            }
        } else {
            expandEventGuide();
        }
    }

    private void expandEventGuide() {
        // Groups are matched by their String title against the localized event guide string; the
        // first match is expanded, and none is expanded when nothing matches.
        String eventGuideTitle = getResources().getString(com.pelnenix.bearing.R.string.cc_event_guide);
        EventExtrasExpandableAdapter adapter = (EventExtrasExpandableAdapter) listView.getExpandableListAdapter();

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            String title = (String) adapter.getGroup(i);
            if (title != null && title.equals(eventGuideTitle)) {
                listView.expandGroup(i);
                break;
            }
        }
    }

    /**
     * The receiver object is created only once, but it is registered on every onStart to match the
     * unregister in onStop.
     */
    private void initBroadcastReceiver() {
        if( receiver == null ) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "initBroadcastReceiver",
                                String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));
                    }

                    String action = intent.getAction();

                    // A user update may change sign-in state, so the header and the settings menu
                    // items are rebuilt, the model is reloaded and the invitations badge is
                    // refreshed.
                    if("com.pelnenix.userUpdated".equals(action)){
                        displayUserInfo();
                        initSettingsMenu();
                        model.loadWithMore(true);

                        if( callback != null ) {
                            callback.updateInvitationsBadgeView();
                        }
                    }
                    else if( "com.pelnenix.unreadMessages".equals(action) ) {
                        if( callback != null ) {
                            callback.updateMessagesBadgeView();
                        }
                    }
                }
            };
        }

        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.pelnenix.userUpdated");
        broadcastFilter.addAction("com.pelnenix.unreadMessages");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if(localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, broadcastFilter);
        }
    }

    /**
     * Null until the first onStart; package-visible rather than private.
     */
    BroadcastReceiver receiver;

    @Override
    public boolean onChildClick(ExpandableListView parent,
                                 View view,
                                 int groupPosition,
                                 int childPosition,
                                 long id) {
        if (DEBUG) {
            CCLogger.log(TAG, "onChildClick:");
        }
        EventExtrasExpandableAdapter adapter = (EventExtrasExpandableAdapter) parent.getExpandableListAdapter();
        // Only JSONObject children can be navigated to; anything else is logged. Returning false
        // leaves the click unconsumed.
        Object item = adapter.getChild(groupPosition, childPosition);
        if( item instanceof JSONObject ) {
            navigateTo((JSONObject) item);
        } else {
            CCLogger.warn(TAG, "onChildClick", "Click not handled - list item = " + item + " was not of the expected type.");
        }
        return false;
    }

    /**
     * Items without an "nxurl" key are ignored entirely, including the keyboard and drawer
     * handling below.
     */
    private void navigateTo(JSONObject item) {
        boolean isTablet = ApplicationDelegate.isTablet();

        if(item.has("nxurl"))
        {
            final String nxURI = item.optString("nxurl");
            if(nxURI != null){
                final String context = TrackedParameterContext.ACTION_CONTEXT_EVENT_EXTRAS.toString();
                final String launchItemOid = item.optString("oid");

                // Without an "oid" the URI is opened at once with no launch item. Otherwise the
                // launch item is looked up off the UI thread and the navigation happens in
                // onPostExecute.
                if (TextUtils.isEmpty(launchItemOid)) {
                    DrawerNavigationHelper.open(nxURI, getActivity(), null);
                } else {
                    new AsyncTask<Void, Void, LaunchItem>() {
                        @Override
                        protected LaunchItem doInBackground(Void... params) {
                            return SyncObject.findFirstByOid(LaunchItem.class, launchItemOid);
                        }

                        @Override
                        protected void onPostExecute(LaunchItem launchItem) {
                            super.onPostExecute(launchItem);

                            // http and https URLs open as given and are logged as external pages;
                            // any other URI gets the event extras context added by
                            // CompassUriBuilder before opening.
                            boolean isExternalWebUrl = URLUtil.isHttpUrl(nxURI) || URLUtil.isHttpsUrl(nxURI);
                            String url = isExternalWebUrl ? nxURI : CompassUriBuilder.addContext(nxURI, context);

                            if (launchItem != null) {
                                AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
                            }

                            if (isExternalWebUrl) {
                                AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, nxURI);
                            }

                            // The lookup finishes later; if the fragment is no longer resumed, the
                            // navigation is dropped, though the analytics above are still logged.
                            if (isResumed()) {
                                DrawerNavigationHelper.open(url, getActivity(), launchItem);
                            }
                        }
                    }.execute();
                }
            }

            // Runs right away, without waiting for the background lookup.
            KeyboardHelper.dismissKeyboard(getActivity());

            EventExtrasFragment.NavigationDrawerCallbacks callback = null;
            if( getActivity() instanceof EventExtrasFragment.NavigationDrawerCallbacks ) {
                callback = (EventExtrasFragment.NavigationDrawerCallbacks) getActivity();
            }

            if( !isTablet && nxURI != null && !nxURI.startsWith("nx://myBadge")) {
                if( callback != null ) {
                    callback.closeDrawer();
                }
            } else if( isTablet ) {
                // the next page view is tracked as coming from the menu
                AnalyticsEngine.setNextPageViewFromMenu(true);
            }

        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent,
                                 View v,
                                 int groupPosition,
                                 long id) {
        boolean ret = false;
        // Group 0 acts as a home button when the model shows one. Returning true consumes the
        // click so that group does not expand or collapse; every other group returns false and
        // keeps the default toggle.
        if (groupPosition == 0 && model.showHomeButton()) {
            JSONObject item = model.getHomeButtonItem();
            navigateTo(item);
            ret = true;
        }
        return ret;
    }

    /**
     * Builds a new popup on each onStart and on each user-updated broadcast. The saved popup flag
     * is read once and then removed, so later rebuilds do not reopen the popup from stale state.
     * The activity must implement MenuItemSelectionActions, or the cast fails.
     */
    private void initSettingsMenu() {
        if ( savedInstanceState != null && savedInstanceState.containsKey(KEY_POPUP_SHOWINGS) ) {
            settingsShowing = savedInstanceState.getBoolean(KEY_POPUP_SHOWINGS);
            savedInstanceState.remove(KEY_POPUP_SHOWINGS);
        }

        View settingsIcon = getView().findViewById(R.id.cc_settings_icon);
        settingsMenu = new PopupMenu(getActivity(), settingsIcon);
        settingsMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                settingsShowing = false;
            }
        });
        settingsMenu.setOnMenuItemClickListener(new MenuItemSelectionHandler((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity()));

        // Signed-out users get only sign in and back to all events; signed-in users get an
        // optional my badge entry followed by five fixed entries.
        if (!AuthenticationHelper.isAuthenticated()) {
            settingsMenu.getMenu().add(0, R.id.action_signin, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_sign_in));
            settingsMenu.getMenu().add(0, R.id.action_back_to_all_events, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_back_to_all_events));
        }
        else {
            Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

            // only show my badge for a lead scanning active event
            if( ApplicationSettings.isFeatureEnabled("lead_retrieval") &&
                    activeEvent != null &&
                    activeEvent.featureEnabled(Event.Feature.LEAD_SCANNING)) {
                settingsMenu.getMenu().add(0, R.id.action_my_badge, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_my_badge));
            }

            settingsMenu.getMenu().add(0, R.id.action_profile_setting, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_sharing_settings));
            settingsMenu.getMenu().add(0, R.id.action_account_setting, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_account_settings));
            settingsMenu.getMenu().add(0, R.id.action_edit_profile_photo, 0, getResources().getString(com.pelnenix.bearing.R.string.edit_profile_photo));
            settingsMenu.getMenu().add(0, R.id.action_signout, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_sign_out));
            settingsMenu.getMenu().add(0, R.id.action_back_to_all_events, 0, getResources().getString(com.pelnenix.bearing.R.string.cc_back_to_all_events));
        }

        settingsIcon.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                  // Showing the popup sets the flag, and the dismiss listener above clears it, so
                  // the saved value reflects whether the popup is on screen.
                  settingsMenu.show();
                  settingsShowing = true;
              }
          }
        );

        // display the settings menu if it was last on screen
        if ( settingsShowing ) {
            // Deferred with post, so the popup is shown only after the current onStart work has
            // finished.
            settingsIcon.post(new Runnable() {
                @Override
                public void run() {
                    settingsMenu.show();
                }
            });
        }
    }
}
