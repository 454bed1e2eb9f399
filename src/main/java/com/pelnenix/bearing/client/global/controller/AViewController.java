/*
 * Serves as the shared base for the app's screens. It routes every resource lookup through a
 * ResourceProxy for the app database context, and colors the action bar, its title, menu items,
 * overflow button and up arrow from the navigation bar color resources. The inner
 * SyncIndicatorManager observes the sync handler's observable between onStart and onStop. It turns
 * each numeric sync state into either the small indeterminate spinner or a custom big sync bar in
 * the action bar. Clicks on views tagged with an INavigable are logged for analytics and passed to
 * the Navigator. The menu field is set only in onCreateOptionsMenu, so the menu-based helpers
 * depend on that call having run.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements the click listener so any view tagged with an INavigable can share one handler, and
 * supplies a shared bitmap cache keyed by the selected event.
 */
public abstract class AViewController extends ActionBarActivity implements View.OnClickListener, IScreenLockable, SharedBitmapsCacheInterface {
    
    private final static String TAG = AViewController.class.getSimpleName();
    /**
     * Copied from a compile-time flag; it guards the extra logging in onStart, onStop and
     * navigateToUrl.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTROLLER;
    
    /**
     * Created lazily by getSharedBitmapsCache and then reused for the rest of the activity's life.
     */
    private BitmapsCacheRetainFragment bitmapsCacheFragment;
    /**
     * Options menu handed over by onCreateOptionsMenu; it is null until then.
     */
    private Menu menu;
    
    /**
     * Extra state for subclasses to fill; onSaveInstanceState writes it under "saved_bundle" only
     * when it is not empty.
     */
    final Bundle savedBundle = new Bundle();
    
    /**
     * Bridges the sync observable to the action bar: it is registered in onStart and removed in
     * onStop, and each update picks an indicator from the numeric sync state.
     */
    public class SyncIndicatorManager implements Observer {
        
        public void onStart() {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();

            // Update while we have it so it's not weird
            if (syncHandler != null) {
                // Applies the current state once with animation off before registering, so the bar
                // matches the sync right away instead of waiting for the next change.
                update(syncHandler.getObservable(), false);
            }
            
            if ( syncHandler != null ) {
                // Registration comes after the first update; the observer stays attached until
                // onStop removes it.
                syncHandler.getObservable().addObserver(this);
            }
        }
        
        public void onStop() {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            
            if ( syncHandler != null ) {
                // Detaching on stop keeps the observable from calling into a stopped activity.
                syncHandler.getObservable().deleteObserver(this);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // A Boolean payload is used as the animation flag (onStart passes false); any other
            // payload, including null, keeps animation on.
            boolean animated = true;
            if (data instanceof Boolean)
                animated = (Boolean)data;
            
            // NOTE: 1 is the default small sync.
            
            SyncObservable syncState = (SyncObservable) observable;
            // State 1 is a small sync shown as the action bar spinner; 2, 3 and 4 are big sync
            // phases shown in the custom bar; 5 only reconfigures the bar; any other value hides
            // both indicators.
            int syncStatus = syncState.getSyncState();
            
            switch (syncStatus) {
            case 1:
                hideBigSyncBar(false);
                showProgressBarIndeterminateOnActionBar();
                break;
            case 2:
            case 3:
            case 4:
                hideProgressBarIndeterminateOnActionBar();
                // Showing the bar first installs the custom view, so configureBigSyncState can
                // find its spinner and text.
                showBigSyncBar(animated);
                configureBigSyncState(syncStatus, animated);
                break;
            case 5:
                // For state 5, configureBigSyncState shows the failure text and a toast and then
                // hides the bar; if the action bar has no custom view, the call changes nothing.
                configureBigSyncState(syncStatus, animated);
                break;
            default:
                hideBigSyncBar(animated);
                hideProgressBarIndeterminateOnActionBar();
                break;
            }
        }
        
    }
    /**
     * Assigned in onCreate as well; the getter builds one if it is still null.
     */
    private SyncIndicatorManager syncIndicatorManager;
    /**
     * Built on the first getResources call and reused after that; updateTheme clears its cache.
     */
    protected ResourceProxy resources;
    /**
     * Restored from the saved instance state when present, otherwise built from the current
     * configuration.
     */
    private RotationState rotationState;
    /**
     * True while the big sync custom view is displayed, so that showBigSyncBar and hideBigSyncBar
     * act only when the state changes.
     */
    private boolean activityBigSyncEnabled;
    
    /**
     * Creates the manager on first use if it is still null, so onStart and onStop always have one.
     */
    public SyncIndicatorManager getSyncIndicatorManager() {
        if (syncIndicatorManager == null) {
            syncIndicatorManager = new SyncIndicatorManager();
        }
        return syncIndicatorManager;
    }
    
    /**
     * Request supported features. This method is meant for subclasses to overwrite, calling the
     * super at the end of their override.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        

        // A window feature can only be requested before content is added, so this has to come
        // before any setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        //Capture search queries here
        Intent intent = getIntent();
        // The search query is only logged here.
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            CCLogger.verbose(TAG, "onCreate", "search " + query);
        }        
        
        // If we were given a prior-state configuration / orientation, get it
        if (savedInstanceState != null && savedInstanceState.containsKey("rotationState")){
            rotationState = savedInstanceState.getParcelable("rotationState");
            // The restored state is brought up to date with the current configuration.
            rotationState.onCreateFromParcel(getResources().getConfiguration());
        }
        else{
            rotationState = new RotationState(getResources().getConfiguration());
        }
        
        // Finds the platform's "up" view by its system identifier name and gives it a back arrow
        // tinted in the title color. mutate() keeps the color filter from reaching other users of
        // the same drawable resource. A bar without that view (AppCompat's own) keeps its arrow.
        ImageView actionBarBackButton = (ImageView) findViewById(Resources.getSystem().getIdentifier("up", "id", "android"));
        Drawable backArrow = getResources().getDrawable(R.drawable.ic_nav_back_arrow);
        backArrow.mutate().setColorFilter(getActionBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
        if (actionBarBackButton != null) {
            actionBarBackButton.setImageDrawable(backArrow);
        }
        
        // Update the screen lock state.
        updateLockState();
        
        syncIndicatorManager = new SyncIndicatorManager();
        // Orientation is read from the application context's configuration and reported to
        // analytics.
        Configuration config = ApplicationDelegate.getContext().getResources().getConfiguration();
        AnalyticsEngine.updateOrientation(config); 
        // Applies the action bar colors once the resources and the rotation state are ready.
        updateTheme();
    }
  
    /**
     * Clearing the proxy cache first makes the color lookups below read fresh values; subclasses
     * can call this again when theme resources change.
     */
    protected void updateTheme() {
        if (resources!= null)
            resources.clearCache();

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getActionBarBackgroundColor()));
        
        setupActionBarTitleColor();
    }
    
    /**
     * Posts to the current thread's queue so that, by the time it runs, the item views exist. Each
     * item whose view is a TextView gets the title color, and items shown as icons are skipped.
     */
    private void setupMenuTextColor() {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int titleTextColor = getActionBarTitleColor();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    int id = menuItem.getItemId();
                    View itemView = findViewById(id);
                    if (itemView instanceof TextView) {
                        TextView tv = (TextView)itemView;
                        tv.setTextColor(titleTextColor);
                    }
                }
            }
        });
    }
    
    /**
     * Tints the menu icons and the overflow button with the action bar title color
     */
    protected void tintMenuIconColor() {        
        int titleTextColor = getActionBarTitleColor();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                Drawable menuIcon = menuItem.getIcon();
                if (menuIcon != null) {
                    // mutate gives this icon its own state, so the filter does not tint other
                    // users of the same drawable.
                    menuIcon.mutate().setColorFilter(titleTextColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        tintOverflowButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The overflow button is retinted on every resume, as well as whenever the menu is
        // prepared.
        tintOverflowButton();
        
        // Login is validated on both start and resume.
        AuthenticationHelper.validateSystemLogin(this);
    }
    
    protected void tintOverflowButton() {
        // Finds the overflow view by id and does nothing when it is absent.
        ImageButton overflow = (ImageButton)findViewById(com.pelnenix.appiZ6sQucn1b.R.id.action_overflow);
        if (overflow != null) {
            overflow.setColorFilter(getActionBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }
    
    /**
     * Tints the home up arrow with the action bar title color
     */
    protected void tintHomeUpButton() {
        // Uses the same system "up" id as onCreate, but applies a color filter to whatever image
        // the view currently holds.
        ImageView homeUpButtonView = (ImageView)findViewById(Resources.getSystem().getIdentifier("up", "id", "android"));
        if (homeUpButtonView != null) {
            homeUpButtonView.setColorFilter(getActionBarTitleColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The breadcrumb is recorded after the default back handling has run.
        ErrorTracker.leaveBreadcrumb("onBackPressed");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the tint, text color and search helpers can reach the menu later.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Logs the rotation state each time the activity starts.
        if (DEBUG) CCLogger.log(TAG, "onStart", rotationState.toString());
        getSyncIndicatorManager().onStart();
        
        AuthenticationHelper.validateSystemLogin(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) CCLogger.log(TAG, "onStop");
        // Pairs with onStart by unregistering the sync observer.
        getSyncIndicatorManager().onStop();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The search box's text field gets the title color so it matches the bar.
        MenuItem mi = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_search);
        if (mi != null) {
            SearchView sv = (SearchView)MenuItemCompat.getActionView(mi);
            if (sv != null) {
                TextView tv = (TextView)sv.findViewById(com.zenlavo.pollingsdk.R.id.search_src_text);
                tv.setTextColor(getActionBarTitleColor());
            }
        }
        // Runs on every prepare, so invalidating the options menu reapplies all of the tints.
        tintMenuIconColor();
        setupMenuTextColor();
        tintHomeUpButton();
        // Returns true so the menu is shown whatever super returned.
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the home (up) item is handled, as back; every other item returns false.
        switch (item.getItemId()) {
        case android.R.id.home:
            this.onBackPressed();
            handled = true;
            break;
        }
        return handled;
    }   
    
    /**
     * Returns the resources for the app database context
     */
    @Override
    @SuppressWarnings("deprecation")
    public Resources getResources() {
        // Every getResources call on this activity, including the framework's own, goes through
        // the proxy for the app context.
        return getResources(DBContext.DBContextType.APP);
    }
    
    @Override
    public BitmapsCacheRetainFragment getSharedBitmapsCache() {
        
        // If we're in the process of finishing and the bitmap cache hasn't been created, just return null
        if((bitmapsCacheFragment == null) && (!isFinishing())) {
            String cacheTag;
            
            // Keyed by the selected event's oid so screens for the same event share a cache; with
            // no selected event the key is "appTheme".
            if(Event.getSelectedEventOid() != null) {
                cacheTag = Event.getSelectedEventOid();
            } else {
                cacheTag = "appTheme";
            }
            // Reuses a retained fragment with this tag from the fragment manager if one is there,
            // otherwise creates it.
            bitmapsCacheFragment = BitmapsCacheRetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), cacheTag);
        }
        
        return bitmapsCacheFragment;
    }
    
    /**
     * To be used by other view controllers as an onClick listener.  The tag of the
     * clicked view must be an INavigable whose url is used in navigation.
     * 
     */
    @Override
    public void onClick(View v) {
        // Views without an INavigable tag are ignored.
        Object objectForClick = v.getTag();
        LaunchItem item = null;
        if (objectForClick != null && objectForClick instanceof INavigable) {
            String url = ((INavigable)objectForClick).getUrl();
            
            // Add the launch item metrics
            if (objectForClick instanceof LaunchItem) {
                //Add home context to the tracked link
                String trackedUrl = CompassUriBuilder.addContext(url, TrackedParameterContext.ACTION_CONTEXT_HOME.toString());              
                item = (LaunchItem)objectForClick;
                // Web links are logged as external page views; anything else is logged as a launch
                // item selection.
                if (URLUtil.isHttpUrl(trackedUrl) || URLUtil.isHttpsUrl(trackedUrl)) {
                    AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, trackedUrl);
                }
                else {
                    AnalyticsEngine.logEventLaunchItemSelectedMetrics((LaunchItem)objectForClick); 
                }
            }
            // item stays null unless the tag is a LaunchItem.
            navigateToUrl(url, this, item);
        }
    }
    
    /**
     * Store the current rotation state as part of the instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putParcelable("rotationState", rotationState);
        if (!savedBundle.isEmpty()) {
            outState.putBundle("saved_bundle", savedBundle);
        }
    }
    
    /**
     * Allows controllers to override the default context type if more relevant resources exist for them.
     * This should be a rare case.
     */
    @SuppressWarnings("deprecation")
    protected Resources getResources(DBContext.DBContextType contextType){
        // The proxy is built only once, so the first contextType passed decides it; later calls
        // return the same proxy whatever type they ask for.
        if (resources == null){
            WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // Metrics come from the default display of the application context's window manager.
            display.getMetrics(displaymetrics);
            
            // super.getResources reaches the real resources; calling the overridden getResources
            // here would recurse back into this method.
            resources = new ResourceProxy(getAssets(), displaymetrics, super.getResources().getConfiguration(), this, contextType);
            resources.setRealResources(super.getResources());
        }
        return resources;
    }
    
    /**
     * Abstracts away details of opening a new url through the Navigator.
     * 
     */            
    protected void navigateToUrl(String url, Context activityContext, LaunchItem item) {
        // A null url or context is ignored.
        if (url != null && activityContext != null)
        {
            if (DEBUG) CCLogger.log(TAG, String.format("onClick opening url = %s", url));
            Navigator.getInstance().openUrl(url, activityContext);
        }
    }
    
    @Override
    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    public int getActionBarBackgroundColor() {
        // Resolved through the proxy, so the app context's color resources apply.
        return getResources().getColor(com.pelnenix.appiZ6sQucn1b.R.color.app_navigation_bar_color);
    }
    
    public int getActionBarTitleColor() {
        return getResources().getColor(com.pelnenix.appiZ6sQucn1b.R.color.app_navigation_bar_text_color);
    }

    /**
     * Returns custom drawable so that Controller can tint with custom color
     * returning null leaves default styling.
     */
    protected Drawable getHomeButtonDrawable() {
        // The base returns null, which keeps the default up arrow.
        return null;
    }
    
    /**
     * Finds and tints the action bar title, falling back to the system title id
     */
    protected void setupActionBarTitleColor() {
        // Tries a library's title id first, then falls back to the platform's "action_bar_title"
        // id.
        TextView zenlavoTitleView = (TextView) findViewById(com.zenlavo.pollingsdk.R.id.action_bar_title);
        if (zenlavoTitleView == null) {
            Resources sysResources = Resources.getSystem();
            if (sysResources != null) {
                zenlavoTitleView = (TextView) findViewById(sysResources.getIdentifier("action_bar_title", "id", "android"));
            }
        } 
        if (zenlavoTitleView != null) {
            zenlavoTitleView.setTextColor(getActionBarTitleColor());
        }
    }	
    
    /**
     * Determines whether a search view is expanded
     */
    public boolean isSearchViewExpanded() {
        // Returns false when the menu is not built yet or has no search item.
        boolean isExpanded = false;
        if (menu != null) {
            MenuItem mi = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_search);
            if (mi != null) {
                isExpanded = MenuItemCompat.isActionViewExpanded(mi);
            }
        }
        return isExpanded;
    }
    
    public void showProgressBarIndeterminateOnActionBar() {
        // Relies on the indeterminate progress feature requested in onCreate.
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideProgressBarIndeterminateOnActionBar() {
        setSupportProgressBarIndeterminateVisibility(false);
        // Menu text colors are reapplied after the spinner goes away, but only when a menu exists.
        if (menu != null) {
          setupMenuTextColor();  
        }
    }
    
    /**
     * Swaps the spinner image; a null view or a missing spinner leaves everything unchanged.
     */
    public void setSpinnerResource(int resourceID, View bigSyncView) {
        if (bigSyncView != null) {
            ImageView bigSyncSpinner = (ImageView)bigSyncView.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.big_sync_progress_spinner);
            if (bigSyncSpinner != null) {
                bigSyncSpinner.setImageResource(resourceID);
            }
        }
    }
    
    /**
     * Picks the spinner color and text by state: 2 is red with the downloading text, 3 yellow with
     * unpacking, 4 green with clean, and 5 red with fail plus a long toast before it drops to the
     * default hide. For example, state 3 shows the bar with the yellow needle and the unpacking
     * text.
     */
    public void configureBigSyncState(int state, boolean animated) {
        ActionBar actionBar = getSupportActionBar();
        View bigSyncLayout = actionBar.getCustomView();
        if (bigSyncLayout != null) {
            ImageView bigSyncSpinner = (ImageView)bigSyncLayout.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.big_sync_progress_spinner);
            // Nothing changes if the custom view lacks the spinner.
            if (bigSyncSpinner != null) {
                switch (state)  {
                case 2:
                    showBigSyncBar(animated);
                    setSpinnerResource(R.drawable.needle_spinner_red, bigSyncLayout);
                    setBigSyncText(R.string.big_sync_downloading, bigSyncLayout);
                    break;
                case 3:
                    showBigSyncBar(animated);
                    setSpinnerResource(R.drawable.needle_spinner_yellow, bigSyncLayout);
                    setBigSyncText(R.string.big_sync_unpacking, bigSyncLayout);
                    break;
                case 4:
                    showBigSyncBar(animated);
                    setSpinnerResource(R.drawable.needle_spinner_green, bigSyncLayout);
                    setBigSyncText(R.string.big_sync_clean, bigSyncLayout);
                    break;
                case 5:
                    showBigSyncBar(animated);
                    setSpinnerResource(R.drawable.needle_spinner_red, bigSyncLayout);
                    setBigSyncText(R.string.big_sync_fail, bigSyncLayout);
                    Toast errorToast = Toast.makeText(this, R.string.big_sync_fail, Toast.LENGTH_LONG);
                    errorToast.show();
                    // falls through to hide the bar
                default:
                    hideBigSyncBar(animated);
                    break;
                }
            }
        }
    }
    
    public void setBigSyncText(int textResId, View bigSyncView) {
        // The text is resolved through the proxy and then set in the title color.
        String syncText = getResources().getString(textResId);
        setBigSyncText(syncText, bigSyncView);
    }
    
    public void setBigSyncText(String syncText, View bigSyncView) {
        if (bigSyncView != null) {
            TextView tv = (TextView)bigSyncView.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.big_sync_progress_text);
            if (tv != null) {
                tv.setText(syncText);
                tv.setTextColor(getActionBarTitleColor());
            }
        }
    }
    
    public void showBigSyncBar(boolean animated) {
        // The flag stops repeated calls during one sync from inflating the layout again and
        // restarting the animation.
        if(!activityBigSyncEnabled)
        {
            activityBigSyncEnabled = true;
            
            ActionBar actionBar = getSupportActionBar();
            // The big sync layout is inflated into the action bar each time the bar is shown after
            // being hidden.
            actionBar.setCustomView(com.pelnenix.appiZ6sQucn1b.R.layout.view_big_sync_progress);
            actionBar.setDisplayShowCustomEnabled(true);
    
            ImageView big_sync_spinner = (ImageView) actionBar.getCustomView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.big_sync_progress_spinner);        
            Animation actionBarSpinnerAnimation = AnimationUtils.loadAnimation(this, com.pelnenix.appiZ6sQucn1b.R.anim.rotation_360);
            if (actionBarSpinnerAnimation != null) {
                // Linear interpolation keeps the full rotation at a constant speed.
                actionBarSpinnerAnimation.setInterpolator(new LinearInterpolator());
                big_sync_spinner.startAnimation(actionBarSpinnerAnimation);
            }
        }
    }
    
    public void hideBigSyncBar(boolean animated) {
        // Only turns off custom view display; the next show replaces the layout.
        if(activityBigSyncEnabled)
        {
            activityBigSyncEnabled = false;
            
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }
}
