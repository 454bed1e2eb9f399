/*
 * Hosts the event guide screen and drives what it opens. onCreate adds the banner fragment,
 * records any pending nx URL and extras from the launch intent, unpacks event maps once, and shows
 * a splash or launch fragment only when nothing is pending. onStart brings up banners on tablets,
 * the pubnub service, and beacon monitoring or a delayed Bluetooth prompt. onResume starts sync,
 * checks the app lock, then routes: a pending push or reminder reopens the event, otherwise the
 * pending URL is opened, otherwise the access handler's last action is completed. urlAfter and
 * extrasAfter are the shared pending-navigation state, set by onCreate and onNewIntent and cleared
 * by handleNextUrl.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AppLockDialog;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.receiver.PushNotificationReceiver;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventGuideController extends GuideActivity implements EventExtrasFragment.NavigationDrawerCallbacks, Navigator.NxUrlDefined {
    public static final String TAG = EventGuideController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;
    protected String urlAfter;
    protected Bundle extrasAfter;
    BannerFragment bannerFragment;

    /**
     * The handler is bound to the main thread's looper, and onPause clears its queued callbacks.
     */
    private Handler handler = new Handler();
    
    private Fragment getCurrentFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEARCH.equals(action)) {
                if (getCurrentFragment() instanceof FullTextSearchFragment) {
                    Bundle searchExtras = new Bundle();
                    searchExtras.putString("source", "nx://fullTextSearch");
                    intent.putExtra(SearchManager.APP_DATA, searchExtras);
                    Navigator.getInstance().handleSearch(this, intent);
                } else {
                    Navigator.getInstance().handleSearch(this, intent);
                }
            } else {
                // Try to open any URL stored in the Intent
                Bundle extras = intent.getExtras();

                // For a non-search intent, the pending URL and extras are replaced, possibly with
                // null; onResume, which follows onNewIntent, opens them through handleNextUrl.
                this.urlAfter = getNxUrlToOpenAfter(extras);
                this.extrasAfter = getExtrasToOpenAfter(extras);
                incrementTappedUnreadNotifications(extras, false);
            }
            if (DebugConstants.DEBUG_PUSH) {
                CCLogger.log(TAG, "onNewIntent", "urlAfter = " + this.urlAfter + ", extrasAfter = " + extrasAfter);
            }
        }
    }

    @Override
    protected int specifyContentViewId() {
        // The "side_nav" feature flag picks between the expandable and the plain guide layout.
        return ApplicationSettings.isFeatureEnabled("side_nav") ? R.layout.view_expandable_event_guide : R.layout.view_event_guide;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.getEventGuideHomeUri(ActiveEventHelper.getActiveEvent(this)).build();
    }

    @Override
    protected void navigateToUrl(String nxUrl, Context context, LaunchItem launchItem) {
        // A null URL or context is ignored, so no navigation happens.
        if (nxUrl != null && context != null) {
            navigateToLaunchItem(nxUrl, launchItem);
        }
    }

    @Override
    protected Drawable getHomeButtonDrawable() {
        Event event = Event.getSelectedEvent();
        Drawable drawable = null;
        // On phones with a selected event, the event icon is loaded through ResourceProxy;
        // getResources must return a ResourceProxy here, or the cast fails.
        if (event != null && !isTablet()) {
            ResourceProxy rp = (ResourceProxy) getResources();
            ILoadable icon = event.getEventIcon();
            drawable = rp.getDrawable(icon, null);
        } else {
            drawable = super.getHomeButtonDrawable();
        }
        return drawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.bannerFragment = new BannerFragment();
        // Gives the tag "bannerFragmentTablet" or "bannerFragmentPhone", so each device type keeps
        // its own banner fragment entry.
        String bannerTag = new StringBuilder().append("bannerFragment").append(ApplicationDelegate.isTablet() ? "Tablet" : "Phone").toString();
        exchangeFragmentByTag(this.bannerFragment, bannerTag, R.id.sm_layout_banner);

        Bundle extras = getIntent().getExtras();
        // savedInstanceState is null only on first creation, so a recreated activity does not read
        // the launch URL again.
        if (savedInstanceState == null) {
            if (this.extrasHasNextNxUrl(extras)) {
                this.urlAfter = getNxUrlToOpenAfter(extras);
                incrementTappedUnreadNotifications(extras, true);
                // Extras are read only when an nxUrl is present too; a bundle with extras but no
                // URL leaves extrasAfter unset.
                if (extrasHasBundleExtras(extras)) {
                    this.extrasAfter = getExtrasToOpenAfter(extras);
                }
            }
        }


        // Unpack the event maps once
        if (!EventSetting.settingEnabledForKey("maps_ready")) {
            MapInflateManager mapInflateManager = MapInflateManager.getInstance(this);
            mapInflateManager.startMapUnpack();
            // The flag is written as soon as startMapUnpack returns, so later creations skip the
            // unpack whatever its outcome.
            EventSetting.saveSettingValueForName("1", "maps_ready");

        }

        // The default center fragment is added only when no URL is pending and the back stack is
        // empty; for example, a push carrying an nxUrl skips the splash.
        if (TextUtils.isEmpty(this.urlAfter) && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (ApplicationDelegate.isTablet()) {
                exchangeFragmentByTag(new TabletSplashFragment(), "centerFragment", R.id.container);
            } else {
                exchangeFragmentByTag(new LaunchAreaFragment(), "centerFragment", R.id.container);
            }
        }

        // Store the user's group oids if they're not in the DB yet
        if(AuthenticationHelper.isAuthenticated() && UserGroup.getGroupOidsCountFromDb() == 0) {
            List<String> groupOids = User.getInstance().getUserGroupOids();
            UserGroup.updateUserGroupOids(groupOids);
        }
    }

    @Override
    protected void onStart() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStart");
        }

        super.onStart();
        if (isTablet()) {
            startBanners();
        }
        setTheme(R.style.cc_Bearing_EventGuide);

        // Launch pubnub service
        setupPubnub();
        // Beacon monitoring is considered only when enabled for the active event.
        if(BeaconMonitoringService.enabledForEvent(this, getActiveEvent())){
            // Prompt once to enable Bluetooth, after a delay; otherwise start monitoring
            if(!"true".equals(EventSetting.settingValueForName("promptedBluetooth"))) {
                // The prompt fires 15000 ms later; onPause removes the callback, so leaving sooner
                // leaves the flag unset and the prompt is scheduled again on the next start.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new EnableBluetoothDialog().show(getSupportFragmentManager(), "dialog");
                        // The flag is saved only once the dialog has actually been shown.
                        EventSetting.saveSettingValueForName("true", "promptedBluetooth");
                    }
                }, TimeUnit.SECONDS.toMillis(15));
            } else {
                BeaconMonitoringService.startService(this, "start event", getActiveEvent());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DEBUG) {
            CCLogger.log(TAG, "onConfigurationChanged");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep the open event current in the background while the guide is in front; stopped in
        // onPause, which runs before the next screen (or a new guide) resumes
        SynchronizationClient.getInstance().startSync(0);
        EntityMetadata.invalidateCache();
        // finish() does not return early, so the steps below still run for this resume.
        if (Event.getSelectedEventJSON() == null) {
            finish();
        }

        if (this.shouldDisplayAppLockDialog()) {
            this.showAppLockDialog();
        }

        // A pending push or reminder takes priority over any pending URL; completeLastAction runs
        // only when handleNextUrl launched nothing.
        if (PushNotificationReceiver.receivedNotification() || ReminderManager.receivedReminder()) {
            handlePush();
        } else if (!this.handleNextUrl()) {
        	getAccessHandler().completeLastAction();
        }
    }

    protected void incrementTappedUnreadNotifications(Bundle extras, boolean onCreate){
        // An absent key counts as false, so no analytics increment happens.
        boolean fromUnreadNotification = getFromUnreadNotification(extras);
        if(DebugConstants.DEBUG_MESSAGING_METRICS) {
            CCLogger.log(TAG, "incrementTappedUnreadNotifications", "onCreate = " + onCreate + ", fromUnreadNotification = "+fromUnreadNotification);
        }
        if(fromUnreadNotification){
            AnalyticsEngine.incrementTappedUnreadNotifications();
        }
    }

    private void handlePush() {
        // Launch an activity instance from the event list if we received a push
        // notification.
        if (PushNotificationReceiver.receivedNotification() || ReminderManager.receivedReminder()) {
            // This instance finishes and the selected event is reopened with urlAfter; the flags
            // are reset afterwards so the next resume does not repeat it.
            finish();
            Navigator.getInstance().openEvent(Event.getSelectedEvent(), this.urlAfter);
            // reset the value if we're done processing it.
            PushNotificationReceiver.notificationWasHandled();
            ReminderManager.reminderWasHandled();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SynchronizationClient.getInstance().stopSync();

        // A null token removes every queued callback and message, including the delayed Bluetooth
        // prompt.
        handler.removeCallbacksAndMessages(null);
    }

	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    bannerFragment = null;
    }

    public void startBanners() {
		// bannerFragment is null after onDestroy, so this must be called between onCreate and
		// onDestroy.
		bannerFragment.startBanners();
	}

	public void stopBanners() {
//        if not on a tablet, stop the banner!
        if(!ApplicationDelegate.isTablet()) {
            // Banners are stopped only on phones.
            bannerFragment.stopBanners();
        }
	}

    private boolean extrasHasBundleExtras(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.pelnenix.extraData");
    }

    private boolean extrasHasNextNxUrl(Bundle bundle) {
        return bundle != null && bundle.containsKey("nxUrl");
    }

    private boolean extrasHasFromUnreadNotification(Bundle bundle) {
        return bundle != null && bundle.containsKey("fromUnreadNotification");
    }

    /**
     * Get all extras for next navigation, if applicable.
     *
     * @return {@link Bundle} which contains all data that needs to get transferred for any subsequently opened activites.
     */
    private Bundle getExtrasToOpenAfter(Bundle bundle) {
        Bundle extras = null;
        if (extrasHasBundleExtras(bundle)) {
            // The entry is removed from the source bundle, so a second call on the same bundle
            // returns null.
            extras = bundle.getBundle("com.pelnenix.extraData");
            bundle.remove("com.pelnenix.extraData");
        }
        return extras;
    }

    /**
     * Get the next URL that has to be opened, if applicable.
     *
     * @return {@link String} which contains the next url.
     */
    private String getNxUrlToOpenAfter(Bundle bundle) {
        String extraStringNext = null;
        if(extrasHasNextNxUrl(bundle)) {
            // Returns null when the key is missing or the bundle is null.
            extraStringNext = bundle.getString("nxUrl");
        }
        return extraStringNext;
    }

    private boolean getFromUnreadNotification(Bundle bundle) {
        boolean fromUnreadNotification = false;

        if(extrasHasFromUnreadNotification(bundle)) {
            fromUnreadNotification = bundle.getBoolean("fromUnreadNotification");
        }

        return fromUnreadNotification;
    }

    protected Boolean shouldDisplayAppLockDialog() {
        Boolean showDialog = false;
        Boolean eventLaunchDate = EventSetting.settingValueForName("eventUnlockDate") != null;
        // The result is true only when a non-empty password is stored and no eventUnlockDate
        // setting exists; for example, password "x" with no unlock date shows the dialog.
        Boolean passwordExists = !StringUtility.isNullOrEmpty(EventSetting.settingValueForName("eventPassword"));

        if (!eventLaunchDate && passwordExists) {
            showDialog = true;
        }

        return showDialog;
    }

    public void showAppLockDialog() {
        if (DEBUG) {
            CCLogger.log("bringing up show app dialog");
        }

        // Skipped while finishing, such as after onResume finished the activity for a missing
        // event; setCancelable(false) keeps back from dismissing the dialog.
        if (!isFinishing()) {
            AppLockDialog dialog = new AppLockDialog();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Launch any URL that has been requested via an extra in the
     * {@link Intent}, if applicable.
     *
     * @return {@code true}, if a new controller has been launched, {@code false}
     * otherwise.
     */
    public boolean handleNextUrl() {
        boolean newControllerLaunched = false;

        // When the access handler has a last action to perform, the pending URL is dropped and
        // false is returned, so onResume then calls completeLastAction.
        if (getAccessHandler().getPerformLastAction()) {
            this.urlAfter = null;
            this.extrasAfter = null;
        } else if (this.urlAfter != null) {
            // The URL is opened with -1 and the saved extras; both fields are cleared on either
            // path, so a URL opens at most once.
            newControllerLaunched = Navigator.getInstance().openUrl(this.urlAfter, this, -1, this.extrasAfter);
            this.urlAfter = null;
            this.extrasAfter = null;
        }

        return newControllerLaunched;
    }
}
