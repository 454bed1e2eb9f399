package com.pelnenix.bearing.widget;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.util.DebugConstants;

/**
 * Base activity that sets the subclass layout, injects the optional drawer views, and wires an
 * action bar drawer toggle on phones only.
 */
public abstract class BaseDrawerActivity extends AViewController {

    // Debugging
    private static final String TAG = BaseDrawerActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SLIDING_LAYOUT;

    /**
     * Both views are optional, so layouts without a drawer inject null instead of failing. Every
     * use checks drawerLayout first.
     */
    @InjectView(R.id.drawer_layout) @Optional protected DrawerLayout drawerLayout;
    @InjectView(R.id.navigation_drawer) @Optional protected View drawer;
    /**
     * Stays null on tablets or when the layout has no drawer. Every use is guarded.
     */
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Every implementing subclass must provide a layout through this method.  It is
     * set as the content view in {@code onCreate}.
     */
    protected abstract int specifyContentViewId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. The content view must exist before injection looks up views, and the
        // toggle needs the injected drawerLayout.
        setContentView(specifyContentViewId());
        ButterKnife.inject(this);
        initDrawerToggle();
    }

    /**
     * Initialize {@code drawerToggle}.
     */
    protected void initDrawerToggle() {
        // Tablets get no toggle, so the action bar icon never drives the drawer there.
        if(!isTablet() && drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, com.pelnenix.bearing.R.drawable.ic_drawer, com.pelnenix.bearing.R.string.drawer_open, com.pelnenix.bearing.R.string.drawer_close) {
                @Override public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Invalidating the menu re-runs onPrepareOptionsMenu, which hides or shows the
                    // items to match the drawer state.
                    invalidateOptionsMenu(); // Then these are visible again
                    AnalyticsEngine.playbackPageViewed();
                }
                @Override public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    KeyboardHelper.dismissKeyboard(BaseDrawerActivity.this);
                    invalidateOptionsMenu(); // Then hide these for now
                    logDrawerOpenMetrics();
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    /**
     * This method is called prior to drawing the menu.  This is a good
     * place to set menu items to GONE or invisible when the drawer is open.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden while the drawer is open and shown otherwise. Returning true
        // keeps the menu displayed.
        super.onPrepareOptionsMenu(menu);
        boolean drawerOpen = isDrawerOpen();
        for(int i=0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return true;
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle != null) {
            // Runs after state restore so the toggle icon matches a drawer that was reopened from
            // saved state.
            drawerToggle.syncState();
        }

    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if(drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {

            // The toggle consumed the home-icon tap, so subclasses never see it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When we tint the color, we tint the toggled state (i.e. the hamburger)
     * to the color as well.
     */
    @Override
    protected void tintMenuIconColor() {

        super.tintMenuIconColor();

        Drawable d = getResources().getDrawable(com.pelnenix.bearing.R.drawable.ic_drawer);

        int color = getActionBarTitleColor();
        if(d != null) {
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        // Looks up the platform's "up" view by its resource name. If it is not found, the id
        // resolves to nothing and tinting is skipped.
        ImageView upIndicator = (ImageView)findViewById(Resources.getSystem().getIdentifier("up", "id", "android"));
        if(upIndicator != null) {
            upIndicator.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // tint the status bar to a shade of the action bar color if possible
        if(Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor needs API 21.
            tintStatusColor();
        }
    }

    /**
     * Basically just newer devices who can successfully
     * manipulate the status bar color.
     */
    @TargetApi(21)
    protected void tintStatusColor() {
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar color only shows when the window draws system bar backgrounds and the
        // translucent status flag is cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int col = getActionBarBackgroundColor();
        float[] hsv = new float[3];
        Color.colorToHSV(col, hsv);
        // Each component moves by 0.1 and stays within 0 to 1. For example, a value of 0.5 becomes
        // 0.6, and 0.9 becomes 0.8. Dim colors get brighter and bright ones dimmer, and saturation
        // shifts the same way.
        hsv[2] = hsv[2] < 0.8f ? hsv[2] + 0.1f : hsv[2] - 0.1f;
        hsv[1] = hsv[1] < 0.8f ? hsv[1] + 0.1f : hsv[1] - 0.1f;
        int darker = Color.HSVToColor(hsv);
        // shifted variant of the action bar color
        window.setStatusBarColor(darker);
        BitmapDrawable drawable = (BitmapDrawable) getDrawable(com.pelnenix.bearing.R.drawable.launch_icon);
    }
    @Override public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when no drawer is open.
        if(isDrawerOpen()) { closeDrawer(); }
        else { super.onBackPressed(); }
    }

    /**
     * Indicates if the sliding panel is open or not.
     * @return - true if the pane is open, false otherwise.
     */
    public boolean isDrawerOpen() {
        // False whenever the layout has no drawer.
        return (drawerLayout == null ? false : drawerLayout.isDrawerOpen(drawer));
    }

    public boolean isTablet() { return ApplicationDelegate.isTablet(); }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////// Fragment exchange methods ///////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     Exchange the sub-fragment within a tab
     @param newFragment - The new child fragment
     @param tag - A tag string for the fragment
     @param containerID - the container for the fragment
     */
    protected void exchangeFragmentByTag(Fragment newFragment, String tag, int containerID) {
        // A null fragment or tag makes this a no-op.
        if (newFragment != null && tag != null) {
            Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(tag);
            // If the same instance is already registered under this tag, no transaction is made.
            if (newFragment != oldFragment) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // animations only apply to operations added after they are set
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                // Replace is used when the tag is present, and add when the container has nothing
                // under it yet.
                if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                    // if the fragment exists, replace it
                    transaction.replace(containerID, newFragment, tag);
                }else {
                    // otherwise add the new fragment
                    transaction.add(containerID, newFragment, tag);
                }
                // The commit runs asynchronously. Committing after the activity state is saved
                // throws IllegalStateException.
                transaction.commit();
            }
        }
    }

    /**
     * Close the Drawer if possible
     */
    public void closeDrawer() {
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(drawer);
        }
    }

    protected abstract void logDrawerOpenMetrics();
}
