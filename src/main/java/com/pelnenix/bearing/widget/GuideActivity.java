/*
 * An abstract base screen for event guide pages that ties the active event, messaging, surveys,
 * theming and the account menu to the Android lifecycle. onCreate restores the active event before
 * it creates the access handler fragment, because that fragment's arguments capture the event. It
 * then binds the messaging service, starts or restores the survey service and builds a content
 * observer that reloads the event from the database. onStart registers the photo uploader, a local
 * broadcast receiver and the observer, and onStop undoes each of these; onDestroy stops surveys,
 * closes the bitmap handler and event resources, and unbinds messaging. Menu selections go through
 * MenuItemSelectionHandler, which calls back into this class's logIn, logOut, showMyBadge and
 * related methods.
 */
package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTask;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.util.StyleManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

/**
 * Subclasses inherit the lifecycle wiring and menu actions. The event field is shared between the
 * main thread and background AsyncTasks.
 */
public abstract class GuideActivity extends BaseDrawerActivity implements EventExtrasFragment.NavigationDrawerCallbacks, ActiveEventHelper.IActiveEventContext,
        MenuItemSelectionHandler.MenuItemSelectionActions {

    private static final String TAG = GuideActivity.class.getSimpleName();
    /**
     * Copied per instance from DebugConstants and used only to gate log calls in this class.
     */
    private final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;
    /**
     * Holds the active event. The observer's background task can replace it, or set it to null
     * when the database lookup finds nothing.
     */
    protected Event event;
    /**
     * Built once in onCreate. It is registered in onStart only while event is non-null, and
     * unregistered in onStop.
     */
    private UnboundContentObserver contentObserver;
    private MenuItemSelectionHandler menuHandler;
    private AccessHandler accessHandler;
    /**
     * Lives as long as the activity. messagingServiceBound records whether bindService succeeded,
     * so onDestroy unbinds only a connection that was actually bound.
     */
    final MessagingServiceConnection messagingServiceConn = new MessagingServiceConnection();
    private boolean messagingServiceBound;
    private ProfilePhotoUploader profilePhotoUploader;

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    /**
     * Created lazily by getBitmapHandler. While it is null, no handler has been made, and
     * onDestroy relies on that to skip closing one.
     */
    BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Replaced with a new instance on every onStart and unregistered in onStop, so at most one
     * receiver from this activity is registered at a time.
     */
    BroadcastReceiver receiver;

    /**
     * Creates the factory on first use and returns its handler, so views and onDestroy work with
     * the handler owned by this activity's factory.
     */
    public BitmapHandler getBitmapHandler () {
        if(bitmapHandlerFactory == null){
            bitmapHandlerFactory = new BitmapHandlerFactory(this);
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones show an up arrow with the custom home icon. Tablets hide the home area entirely.
        if (!isTablet()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(getHomeButtonDrawable());
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Must run before restoreAccessHandlerReference, which stores getActiveEvent() into the
        // new access handler's arguments on first creation.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        profilePhotoUploader = new ProfilePhotoUploader();

        restoreAccessHandlerReference(savedInstanceState);

        // Binding happens once per creation and is paired with the unbind in onDestroy, not with
        // onStop.
        bindMessagingService();

        // restore the survey service from the saved instance state
        if (savedInstanceState != null) {
            SurveyHelper.restartSurveyService(savedInstanceState);
        }

        // otherwise start the service when a respondent access token exists for the selected event
        else if (SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid()) != null) {
            SurveyHelper.startSurveyService();
        }

        // Setup observer for event updates
        if(contentObserver == null) {
            // When notified, the runnable re-reads the event by oid on a background thread. If the
            // event still exists, it notifies the event URI and passes contentObserver to
            // ContentResolver as the observer that originated the change.
            contentObserver = new UnboundContentObserver(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The null check guards against an event that was never set. If the
                            // lookup returns null, no notification is sent and the next onStart
                            // skips registering the observer.
                            if (GuideActivity.this.event != null) {
                                GuideActivity.this.event = SyncObject.findFirstByOid(Event.class, GuideActivity.this.event.getOid());
                                if (GuideActivity.this.event != null) {
                                    ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventUri(GuideActivity.this.event), contentObserver);
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilds the menu on each start, because onCreateOptionsMenu chooses between the sign-in
        // item and the account menu based on the current authentication state.
        ActivityCompat.invalidateOptionsMenu(this);

        // display user info
        if (isTablet()) {
            initHeader();
            displayUserInfo();
        }

        // Paired with unregister in onStop.
        profilePhotoUploader.register(this);

        // Registers a fresh receiver each start; onStop unregisters it.
        initBroadcastReceiver();

        if (getActiveEvent() != null
                && getActiveEvent().getOid() != null) {
            // Refreshes the survey respondent token on every start, but only when the active event
            // has an oid.
            SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(getActiveEvent().getOid(), true);
        }

        if(event != null) {
            // Observes only this event's URI. With no active event, no observer is registered and
            // onStop's unregister has nothing to remove.
            UnboundContentObserver.register(this, AppContentProvider.getEventUri(event), true, contentObserver);
        }
    }

    @Override
    protected void onStop() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStop");
        }
        super.onStop();

        // The receiver is null only when onStart never ran for this instance.
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.unregisterReceiver(receiver);
        }

        // Request cancel all requests for HttpClient
        CompassHttpClient.cancelAllRequestsInContext(this);

        // Messaging stops on every stop. It restarts only through setupPubnub, which this class
        // calls from the userUpdated and userAddedToAttendeeList broadcasts.
        messagingServiceConn.stopPubnub();
        profilePhotoUploader.unregister(this);

        // Sends the beacon service a "stop event" request for the active event whenever the screen
        // stops.
        BeaconMonitoringService.startService(this, "stop event", getActiveEvent());

        UnboundContentObserver.unregister(this, contentObserver);
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) {
            CCLogger.log(TAG, "onDestroy", String.format("exiting event : %s", Event.getSelectedEventOid()));
        }

        // The survey service is stopped on destroy. When the screen is being recreated,
        // onSaveInstanceState has already saved its state so the next onCreate can restart it.
        SurveyHelper.stopSurveyService();

        // Close resources
        try {
           // only a handler this screen made is closed
           BitmapHandler handler = bitmapHandlerFactory != null ? getBitmapHandler() : null;
           // When bitmapHandlerFactory is null, no handler is fetched, so destroy never creates a
           // handler just to close it.
           if (handler != null) {
               handler.close();
           }
        } catch (IOException e) {
            // The failure is logged, and the remaining cleanup (resources, messaging unbind,
            // super) still runs.
            CCLogger.error(TAG, "onDestroy", String.format("failed to close resources. error message = %s", e.getLocalizedMessage()), e);
        }
        // getResources returns the event-scoped object. It is closed only if it implements
        // Closeable, and close failures are ignored.
        if(getResources() instanceof Closeable) {
            try {
                ((Closeable) getResources()).close();
            } catch(IOException e) {
                // ignored
            }
        }

        // The flag is reset after unbinding so a later call here cannot unbind a second time.
        if (messagingServiceBound) {
            unbindService(messagingServiceConn);
            messagingServiceBound = false;
        }

        // super.onDestroy runs last, so the cleanup above still works with a live activity.
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Survey service state is saved here and read back by SurveyHelper.restartSurveyService in
        // the next onCreate.
        SurveyHelper.onSaveInstanceState(outState);

        // Saves the active event so ActiveEventHelper.initActiveEvent can restore it from
        // savedInstanceState.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup through this activity, including those made by the framework, goes
        // to the event database context's resources.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Signed-out users get a single sign-in item in the overflow menu. Signed-in users get the
        // inflated account settings menu, whose ids MenuItemSelectionHandler maps to the action
        // methods below.
        if (!AuthenticationHelper.isAuthenticated()) {
            MenuItem item;

            item = menu.add(Menu.NONE, R.id.action_signin, Menu.NONE, com.pelnenix.bearing.R.string.cc_sign_in);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            getMenuInflater().inflate(R.menu.menu_account_settings, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Created on first selection. The handler holds this activity only through a weak
        // reference.
        if (menuHandler == null) {
            menuHandler = new MenuItemSelectionHandler(this);
        }

        boolean isMenuItemHandled = menuHandler.handleMenuItemSelection(item);
        // Ids the handler doesn't recognise, such as the home button, fall through to the
        // superclass.
        return isMenuItemHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11 is the request code editProfilePhoto uses. Only a successful pick starts an upload,
        // shown with a progress dialog tagged "progress_indicator".
        if ((11 == requestCode) && (resultCode == RESULT_OK)) {
            DialogFragment dialog = profilePhotoUploader.uploadPhotoForResult(data, this);
            dialog.show(getSupportFragmentManager(), "progress_indicator");
        }

        // Every result, including the photo result, is also forwarded to the fragment tagged
        // "centerFragment" when one exists.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if(fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // Calls the observer created in onCreate directly after any activity result, without
        // waiting for a content change notification.
        contentObserver.onChange(false);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    @Override
    public int getActionBarBackgroundColor() {
        // Colors are read through ResourceProxy, whose cache the themeUpdated broadcast clears, so
        // theme changes reach the action bar.
        return ((ResourceProxy)( getResources())).getColor(R.color.nav_bar_background);
    }

    @Override
    public int getActionBarTitleColor() {
        return ((ResourceProxy)( getResources())).getColor(R.color.nav_bar_text);
    }

    /**
     * initializes event title and icon in the center panel header
     */
    public void initHeader() {

        // Only tablets have this header. A finishing activity is skipped so views aren't touched
        // during teardown.
        if (!ApplicationDelegate.isTablet() || isFinishing()) {
            return;
        }

        TextView eventNameField = (TextView) findViewById(R.id.cc_my_account_header_title);
        ImageView imageView = (ImageView) findViewById(R.id.cc_my_account_icon_async);
        // The event name is set even when no icon can load. The icon needs both a selected event
        // and a bitmap handler.
        if (eventNameField != null && Event.getSelectedEventJSON() != null) {
            // make sure we set the event name always, no matter the image is loaded or not
            eventNameField.setText(Event.getSelectedEventJSON().optString("name"));

            // use the async image view to set the event icon
            Event event = Event.getSelectedEvent();

            if(event != null && getBitmapHandler() != null) {
                // The load call returns a drawable that is set right away; the image view is
                // passed to load as well.
                imageView.setImageDrawable(getBitmapHandler().load(event.getEventIcon(), imageView, null));
            }
        }
    }

    @Override
    public void navigateToLaunchItem(final String url, final LaunchItem launchItem) {

        if (DEBUG) {
            CCLogger.log(TAG, "navigateToUrl", String.format("opening url = %s, launchItem = %s",
                    url, launchItem));
        }

        // Only the full-text search URL with an unlocked launch item opens search directly. A
        // locked or null launch item goes through the access check below.
        if (url.startsWith("nx://fullTextSearch") && launchItem != null && !launchItem.isLocked()) {
            // UI specific case to open search UI
            Navigator.getInstance().handleSearch(this, null);
        } else {
            // other generic cases
            final long navStart = System.nanoTime();
            if (DebugConstants.DEBUG_SYNC) {
                CCLogger.verbose(TAG, "navigateToLaunchItem: ", "navigation started at " + navStart);
            }

            // Runs on the thread pool executor instead of the default serial executor, so this
            // check doesn't queue behind other AsyncTasks.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // A null action changes nothing. A signed-in user cleared to proceed clears
                    // the handler's saved item; any other action stores url and launchItem in the
                    // handler.
                    NavigationAccessController.AuthenticationAction action = getAccessHandler().handleAccessToView(url, launchItem);
                    if(action != null) {
                        if (AuthenticationHelper.isAuthenticated() && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(action)) {
                            getAccessHandler().clear();
                        } else {
                            getAccessHandler().saveLastItem(url, launchItem);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    if (DebugConstants.DEBUG_SYNC) {
                        long navEnd = System.nanoTime();
                        // toSeconds truncates, so a navigation of 1,900,000,000 ns logs as 1
                        // second.
                        CCLogger.verbose(TAG, "onPostExecute: ", String.format("navigation finished after %s seconds",
                                TimeUnit.NANOSECONDS.toSeconds(navEnd - navStart)));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initBroadcastReceiver() {
        // Runs on the main thread, because the local broadcast manager delivers to registered
        // receivers there.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (DEBUG) {
                    CCLogger.log(TAG, "initBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));
                }
                switch (intent.getAction()) {
                    case "com.pelnenix.didMigrateDb":
                        String updatedEventOid = null;
                        if (intent.getExtras() != null) {
                            updatedEventOid = intent.getExtras().getString("oid");
                        }

                        // The map is unpacked only when the migrated database belongs to the
                        // selected event. Missing extras or a missing oid leave updatedEventOid
                        // null, and nothing happens.
                        if(updatedEventOid != null && updatedEventOid.equals(Event.getSelectedEventOid())) {
                            MapInflateManager mapInflateManager = MapInflateManager.getInstance(GuideActivity.this);
                            mapInflateManager.startMapUnpack();
                        }
                        break;
                    // The cache must be cleared before StyleManager refreshes the views, or they
                    // would re-read stale colors; the action bar updates run afterwards.
                    case "com.pelnenix.themeUpdated":
                        // Clear the resource cache
                        ((ResourceProxy) getResources()).clearCache();
                        // Find resources that need updating
                        StyleManager.refreshColorValues(GuideActivity.this.getWindow().getDecorView());

                        // GuideActivity theme update logic
                        updateTheme();
                        tintMenuIconColor();
                        tintHomeUpButton();

                        break;
                    // The survey service is restarted only when the set of allowed surveys
                    // actually changed.
                    case "com.pelnenix.eventSurveyUpdated":
                        if (SurveyHelper.isAllowedSurveysChanged()) {
                            SurveyHelper.stopSurveyService();
                            SurveyHelper.startSurveyService();
                        }
                        break;
                    // Registered in the filter but deliberately ignored here.
                    case "com.pelnenix.eventDataChanged":
                        break;
                    // A user change rebuilds the menu, refreshes the tablet header and retries
                    // messaging setup.
                    case "com.pelnenix.userUpdated":
                        ActivityCompat.invalidateOptionsMenu(GuideActivity.this);
                        displayUserInfo();
                        setupPubnub();
                        break;
                    case "com.pelnenix.userAddedToAttendeeList":
                        if (DebugConstants.DEBUG_MESSAGING) CCLogger.log(TAG, "initBroadcastReceiver", "User added to attendee list.");
                        setupPubnub();
                        break;
                }
            }
        };

        // Lists the same six actions the switch handles, so no other broadcasts reach this
        // receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.didMigrateDb");
        intentFilter.addAction("com.pelnenix.themeUpdated");
        intentFilter.addAction("com.pelnenix.eventSurveyUpdated");
        intentFilter.addAction("com.pelnenix.eventDataChanged");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        // Registration happens on the application context's manager, the same one onStop
        // unregisters from.
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Displays the current "My Account" user info in the header
     */
    public void displayUserInfo() {

        // the "My Account" user info is only shown on tablets without side navigation
        if (!ApplicationDelegate.isTablet() || ApplicationSettings.isFeatureEnabled("side_nav")
                || isFinishing()) {
            return;
        }

        // A missing container, as in layouts without it, means no user info is shown.
        LinearLayout userInfoContainer = (LinearLayout) findViewById(R.id.cc_event_extras_user_info_container);

        // When signed out, the whole container is hidden.
        if (!AuthenticationHelper.isAuthenticated()) {
            if (userInfoContainer != null) {
                userInfoContainer.setVisibility(View.GONE);
            }
            return;
        }

        if (userInfoContainer != null) {
            userInfoContainer.setVisibility(View.VISIBLE);

            TextView userNameField = (TextView) findViewById(R.id.cc_user_name);
            LoadableImageView iconView = (LoadableImageView) findViewById(R.id.cc_user_icon_async);

            if (userNameField != null && iconView != null) {
                userNameField.setText(User.getInstance().displayName());
                userNameField.setVisibility(View.VISIBLE);

                ILoadable userIcon = User.getInstance().getUserIcon();
                // Without a user icon, the icon view is hidden while the name stays visible.
                if (userIcon != null) {
                    iconView.setBitmapHandler(getBitmapHandler());
                    iconView.setLoadable(userIcon);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts messaging only for a signed-in user on the attendee list. If the service is not yet
     * connected, the start is deferred to the connection's after-connect callback.
     */
    public void setupPubnub() {
        if (AuthenticationHelper.isAuthenticated() &&
            NavigationAccessController.isUserOnAttendeeList()) {

            if (messagingServiceConn.isConnected()) {
                messagingServiceConn.startPubnub();
            } else {
                messagingServiceConn.setDoAfterConnect(new Runnable() {
                    @Override
                    public void run() {
                        messagingServiceConn.startPubnub();
                    }
                });
            }

        } else {
            if (DebugConstants.DEBUG_MESSAGING) CCLogger.warn(TAG, "setupPubnub", "Not starting pubnub - user is not authenticated or is not on the attendee list.");
        }
    }

    private void restoreAccessHandlerReference(Bundle savedInstanceState) {
        // if we were destroyed via orientation change the access handler will already have been
        // restored in memory and we retrieve it here. If it's a first time onCreate we add a new
        // one to the activity
        if (savedInstanceState != null) {
            accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag("access_handler");

        } else {
            accessHandler = new AccessHandler();
            final Bundle accessHandlerArgs = new Bundle();
            // Captures the active event as it is right now, so initActiveEvent must already have
            // run.
            accessHandlerArgs.putParcelable("com.pelnenix.activeEvent", this.getActiveEvent());
            accessHandler.setArguments(accessHandlerArgs);
            getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
        }
    }

    protected void bindMessagingService() {
        // Nothing is bound unless the attendee_messaging feature is enabled, in which case
        // messagingServiceBound stays false.
        if (ApplicationSettings.isFeatureEnabled("attendee_messaging")) {
            if (DebugConstants.DEBUG_MESSAGING)CCLogger.log(TAG, "onStart", "Binding to messaging service.");
            Intent i = new Intent(this, MessagingService.class);
            // bindService returns false when the service can't be bound. The flag then stays
            // false, so onDestroy won't unbind.
            messagingServiceBound = bindService(i, messagingServiceConn, Context.BIND_AUTO_CREATE);
            if (!messagingServiceBound) {
                CCLogger.warn(TAG, "onStart", "Unable to bind to messaging service.");
            }
        }
    }

    /**
     * The View parameter matches the signature Android requires for an XML onClick handler.
     * cleanupLogout calls this with null.
     */
    public void returnToEventDirectory(View view) {
        backToAllEvents();
    }

    /**
     * Returns to the list of events (event directory screen).
     */
    @Override
    public void backToAllEvents() {
        Navigator.getInstance().returnToEventDirectory(this);
    }

    @Override
    public void logOut() {

        // Clean up Pubnub messaging
        messagingServiceConn.stopPubnub();

        // Success and error both run the same cleanup, so the local logout finishes even when the
        // server request fails.
        HttpClientResultCallback delegate = new HttpClientResultCallback() {
            // Captured when the callback is created, before logout runs, so cleanup knows which
            // event to reopen afterwards.
            Event event = Event.getSelectedEvent();

            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object responseObject) {
                cleanupLogout(event);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                cleanupLogout(event);
            }
        };

        AuthenticationHelper.logOut(delegate);
    }

    /**
     * Once cleanup is done, a preview event returns to the event directory and any other event
     * reopens its guide. A null event leaves the screen as it is.
     */
    protected void cleanupLogout(final Event event) {
        CleanupLogoutTaskDelegate delegate = new CleanupLogoutTaskDelegate() {

            @Override
            public void cleanupFinished() {
                if (event != null) {

                    if (event.isPreview()) {
                        returnToEventDirectory(null);
                    }
                    else {
                        openEventGuide(event.getOid());
                    }
                }
            }
        };

        new CleanupLogoutTask(this, delegate).execute();
    }

    /**
     * Sets the selected event first, so that Navigator sees the chosen event.
     */
    protected void openEventGuide(String eventOid) {

        Event.setSelectedEvent(eventOid);

        // On phones, an open drawer is closed before navigating.
        if (!ApplicationDelegate.isTablet() && isDrawerOpen()) {
            closeDrawer();
        }

        if(ApplicationSettings.isFeatureEnabled("updated_schedule_format") && !(this instanceof EventGuideController)) {
            Intent intent = Navigator.getInstance().getEventLaunchIntent(this, getActiveEvent(), null, Intent.FLAG_ACTIVITY_CLEAR_TOP, null, true);
            startActivity(intent);
        }
        else {
            Navigator.getInstance().openUrl("nx://home", this);
        }
    }

    @Override
    public void showProfileSettings() {
        Navigator.getInstance().showProfileSettings(this);

    }

    @Override
    public void showAccountSettings() {
        Navigator.getInstance().showAccountSettings(this);
    }

    @Override
    public void showMyBadge() {
        CompassUriBuilder url = new CompassUriBuilder();
        url.encodedPath("nx://myBadge");
        url.appendQueryParameter("listName", resources.getString(com.pelnenix.bearing.R.string.cc_my_badge));

        DrawerNavigationHelper.open(url.toString(), this, null);
    }

    @Override
    public void logIn() {
        // Offline shows the connectivity dialog. Online but already signed in does nothing.
        if(NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(this, null, null);
            }
        } else {
            showConnectivityError();
        }
    }

    @Override
    public void editProfilePhoto() {
        // Request code 11 is what onActivityResult checks before uploading the chosen photo.
        Intent chooser = profilePhotoUploader.promptEditProfilePhoto(this);
        startActivityForResult(chooser, 11);
    }

    private void showConnectivityError(){
        SimpleAlertDialogBuilder.showCheckConnectivtyDialog(this);
    }

    @Override
    protected void logDrawerOpenMetrics() {
        // Records the drawer opening, then logs a page view titled "event_extras" with no extra
        // identifiers.
        AnalyticsEngine.logEventDrawerOpened();

        TrackedActionType actionType = TrackedActionType.EVENT_PAGE_VIEWED;
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.VIEW_TITLE, "event_extras");

        AnalyticsEngine.pageViewedWithPlayback(actionType, null, null, null, map);
    }
}
