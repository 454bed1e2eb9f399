/*
 * Hosts a sign-in page in a web view and hands the outcome back to the activity that started it.
 * onCreate clears cookies, sets up the web view and loads the url passed under "logInUrlKey".
 * While pages load, the inner client shows a progress dialog. When a navigation url starts with
 * "nx", the client returns that url as the result data with RESULT_OK and finishes. Back,
 * including the up button, is logged as an ignored sign-in.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Allows signing in through an external login page in a web view.
 * 
 */
public class AuthenticationWebViewController extends ActionBarActivity implements IScreenLockable {
    
    /**
     * Holds the activity for its fragment manager and configuration-change check.
     */
    private final class AuthenticationWebViewClient extends WebViewClient {
        
        private AuthenticationWebViewController activity;
        /**
         * Dialog for the current page load; it is null when none is showing.
         */
        private SmallProgressDialog dialog;

        public AuthenticationWebViewClient(AuthenticationWebViewController activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue = false;
            // Returning true keeps the web view from loading the "nx" url itself; other urls load
            // normally.
            if (url.startsWith("nx")) {
                Intent returnIntent = new Intent();
                returnIntent.setData(Uri.parse(url));
                // setResult and finish act on the outer activity.
                setResult(RESULT_OK, returnIntent);
                finish();
                returnValue = true;
            }
            return returnValue;
        }
        
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap icon) {
            // At most one dialog is shown at a time, and none during a configuration change.
            if(dialog == null && !activity.isChangingConfigurations()) {
                dialog = SmallProgressDialog.showDialog(activity.getSupportFragmentManager());   
            }
        }
        
        @Override
        public void onPageFinished(WebView webView, String url) {
            // The field is cleared, so a later page start shows a new dialog.
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Setup the window
        setContentView(R.layout.authentication_web_view);
        updateLockState();

        WebView webView = (WebView)findViewById(R.id.external_web_page);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebViewClient(new AuthenticationWebViewClient(this));

        // The sync manager is created before the cookie manager is used, and all stored cookies
        // are then removed, so each sign-in starts without a prior session.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Cache and app cache are both off, so every page is fetched fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setAllowContentAccess(true);

        // setSavePassword is only called on API level 18 and below.
        if (Build.VERSION.SDK_INT <= 18) {
            webSettings.setSavePassword(false);
        }

        //Now read where the user is trying to go from the activity that started this
        Bundle bundle = getIntent().getExtras();
        // Without extras, no page is loaded.
        if (bundle != null) {
            //Actually load the url
            webView.loadUrl(bundle.getString("logInUrlKey"));
        }

        //Init the custom actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(com.pelnenix.bearing.R.drawable.ic_authenticator);
        setTitle(com.pelnenix.bearing.R.string.cc_sign_in);
    }

    /**
     * Applies the current screen lock state
     */
    @Override
    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up goes through onBackPressed, so it also logs the ignore metric.
            this.onBackPressed();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logged after the default back handling, which finishes the activity without setting a
        // result.
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE, null);
    }

}
