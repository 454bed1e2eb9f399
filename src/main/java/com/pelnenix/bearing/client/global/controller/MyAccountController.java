/*
 * Shows the user's account or sharing-settings web page inside a WebView and closes itself when
 * the page redirects to the app's done callback. onCreate takes the url command, anchor and
 * link_to either from the launching intent or from saved state. onCreateView then checks the
 * network, configures the WebView and loads the URL built by getWebPageUrl. CompassWebViewClient
 * watches navigation: the done callback finishes the activity, the bare base URL opens the native
 * event directory, and each finished page dismisses the progress dialog, syncs cookies and calls
 * actionOnSuccess. A pending upload callback and the camera handler survive configuration changes
 * through the non-configuration instance and are answered in onActivityResult.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MyAccountController extends AViewController {
    private static final String TAG = MyAccountController.class.getSimpleName();
    /**
     * Gates all logging in this class; with it off, no log strings are formatted at all.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_MYACCOUNT_WEBVIEW;

    /**
     * Created lazily by getCookieSyncManager, started in onResume and stopped in onPause, so
     * cookie syncing runs between resume and pause.
     */
    private CookieSyncManager cookieSyncManager;
    /**
     * Callback waiting for a chosen file Uri; onActivityResult answers it, and it is carried
     * across configuration changes together with cameraHandler.
     */
    private ValueCallback<Uri> mUploadMessage;
    private CompassWebChromeClient compassWebChromeClient;
    private CameraHandler cameraHandler;

    public CookieSyncManager getCookieSyncManager() {
        // onPageFinished uses CookieSyncManager.getInstance, which depends on createInstance
        // having run; this lazy call, first reached from onResume, does that.
        if (cookieSyncManager == null) {
            cookieSyncManager = CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        }

        return cookieSyncManager;
    }

    /**
     * Returns the "url" extra that selects which page to show, or null when the bundle is null or
     * has no such key.
     */
    private String getUrlCommand(final Bundle bundle) {
        String urlCommand = null;
        if (DEBUG) {
            CCLogger.log(TAG, "getUrlCommand", String.format("bundle : %s", bundle));
        }
        if (bundle != null) {
            urlCommand = bundle.getString("url");
        }
        if (DEBUG) {
            CCLogger.log(TAG, "getUrlCommand", String.format("urlCommand : %s", StringUtils.defaultIfBlank(urlCommand, "NULL")));
        }

        return urlCommand;
    }

    private String getAnchor(final Bundle bundle) {
        // Null when the bundle is null or has no "anchor" key; getWebPageUrl then adds no
        // fragment.
        String anchor = null;
        if (bundle != null) {
            anchor = bundle.getString("anchor");
        }
        return anchor;
    }

    private String getLinkTo(final Bundle bundle) {
        // Null when the bundle is null or has no "link_to" key; getWebPageUrl then adds no link_to
        // parameter.
        String linkTo = null;
        if (bundle != null) {
            linkTo = bundle.getString("link_to");
        }
        return linkTo;
    }

    /**
     * Get the baseUriBuilder
     *
     * @param urlCommand url command used to determine base url
     * @return baseURIBuilder to build the webpageUrl from
     */
    protected CompassUriBuilder getWebPageBaseUriBuilder(final String urlCommand) {
        CompassUriBuilder baseURIBuilder = null;
        // urlCommand must be non-null; "account" and "profile" pick their base URL, and any other
        // command leaves the builder null.
        if (urlCommand.equals("account")) {
            baseURIBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL);
        }
        else if (urlCommand.equals("profile")) {
            baseURIBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_PROFILE_URL);
        }

        return baseURIBuilder;
    }

    /**
     * Get the webPageUrl
     *
     * @param urlCommand url command used to determine base url
     * @param anchor optional string added onto the url after the '#' symbol
     * @param linkTo optional string added onto the url in the link_to query string parameter
     * @return the webpage uri
     */
    protected Uri getWebPageUrl(final String urlCommand, String anchor, String linkTo) {

        //start with the base uri
        final CompassUriBuilder baseUriBuilder = getWebPageBaseUriBuilder(urlCommand);

        // Only the profile page gets the selected event, and only when one is set; it always gets
        // product=Android.
        if (urlCommand.equals("profile")) {
            final String eventOid = Event.getSelectedEventOid();
            if (!StringUtility.isNullOrEmpty(eventOid)) {
                baseUriBuilder.appendQueryParameter("requested_event", eventOid);
            }
            baseUriBuilder.appendQueryParameter("product", "Android");
        }

        //add the app view flag
        final String appViewParam = Boolean.toString(true);
        // app_view=true is added to every page URL, whichever command is used.
        baseUriBuilder.appendQueryParameter("app_view", appViewParam);

        //add the access token
        baseUriBuilder.appendAccessToken();

        //add the callback redirect uri
        final String redirectUri = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).toString();
        // The redirect target is the same done callback that CompassWebViewClient matches by
        // prefix, so when the web page redirects there the activity finishes.
        baseUriBuilder.appendQueryParameter("redirect_uri", redirectUri);

        //add the access token again, after the redirect_uri
        baseUriBuilder.appendAccessToken();

        if (DEBUG) {
            CCLogger.log(TAG, "getWebPageUrl", String.format("urlCommand = %s, Base URL : %s", urlCommand, baseUriBuilder.toString()));
        }

        //add an anchor ( if necessary )
        if (!TextUtils.isEmpty(anchor)) {
            // An anchor takes precedence over linkTo: with anchor "x" and linkTo "Agenda" the
            // result is the built URL plus "#x", and linkTo is dropped.
            return Uri.parse(baseUriBuilder.build() + "#" + anchor);
        }
        else if (!TextUtils.isEmpty(linkTo)) {
            // linkTo is joined as raw text after the existing query and lowercased with a fixed
            // locale, so "Agenda" becomes "&link_to=agenda" whatever the device language.
            return Uri.parse(baseUriBuilder.build() + "&link_to=" + linkTo.toLowerCase(Locale.ENGLISH));
        }
        return baseUriBuilder.build();
    }

    private void setTitle(final Bundle bundle) {
        // A title is set only when the bundle has no "title" key; a bundle rebuilt from saved
        // state holds only three keys, so it always gets the title derived from the command.
        if (bundle != null && !bundle.containsKey("title")) {
            final String urlCommand = getUrlCommand(bundle);
            if (urlCommand != null) {
                if (urlCommand.equals("account")) {
                    setTitle(getString(R.string.cc_account_settings));
                }
                else if (urlCommand.equals("profile")) {
                    setTitle(getString(R.string.cc_sharing_settings));
                }
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the outer class, only the explicit activity
     * field. A progress dialog shows from a page start until that page finishes.
     */
    private static final class CompassWebViewClient extends WebViewClient {
        private MyAccountController activity;
        /**
         * The progress dialog currently shown, if any; onPageFinished dismisses it and resets it
         * to null.
         */
        private SmallProgressDialog dialog;
        /**
         * Computed once per client, from the same URL type that getWebPageUrl sends as
         * redirect_uri, so the two always agree.
         */
        String webViewDoneUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).build().toString();
        public CompassWebViewClient(MyAccountController activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldOverrideUrlLoading", String.format("WebViewClient.shouldOverrideUrlLoading : url = %s, webViewDoneUrl = %s", url, webViewDoneUrl));
            }

            // This is a prefix match, so the done callback with any query or fragment still
            // finishes the activity; returning true keeps the WebView from loading it.
            if (url.startsWith(webViewDoneUrl)) {
                activity.finish();
                return true;
            } else {
                CompassUriBuilder baseUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL);
                String userDashBoard = baseUriBuilder.build().toString();
                if (DEBUG) {
                    CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldOverrideUrlLoading : url = %s, userDashBoard = %s", url, userDashBoard));
                }
                // Only an exact match with the base URL counts, and that dashboard page is
                // replaced by the native event directory; any other URL returns false and loads in
                // the WebView.
                if (0 == userDashBoard.compareTo(url)) {
                    Navigator.getInstance().openUrl("nx://eventDirectory", activity);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (DEBUG) {
                CCLogger.error(TAG, "onReceivedError", String.format("WebViewClient.onReceivedError %d : %s : %s", Integer.valueOf(errorCode), description, failingUrl));
            }
            // In this class navigateOnError only logs, so the WebView keeps showing whatever it
            // received for the failing URL.
            this.activity.navigateOnError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (DEBUG) {
                CCLogger.log(TAG, "onPageStarted", String.format("WebViewClient.onPageStarted : url = %s", url));
            }
            // Redirects reuse the dialog shown for the page start; a later page shows a new one.
            if (dialog == null) {
                dialog = SmallProgressDialog.showDialog(activity.getSupportFragmentManager());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //Clear the cache
            view.clearCache(true);

            if (DEBUG) {
                CCLogger.log(TAG, "onPageFinished", String.format("WebViewClient.onPageFinished : url = %s", url));
            }

            if (dialog != null) {
                // dismissAllowingStateLoss avoids an exception when the page finishes after the
                // activity has already saved its state.
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }

            //Flush any cookies to disk
            CookieSyncManager.getInstance().sync();

            // Called for each finished page, including redirects, so any completed load, not only
            // the first, clears the first-load preference.
            this.activity.actionOnSuccess();
        }

        /**
         * This and the remaining overrides only log when DEBUG is on and otherwise keep the
         * default WebViewClient behaviour.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "onLoadResource", String.format("WebViewClient.onLoadResource : url = %s", url));
            }
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldOverrideKeyEvent", String.format("WebViewClient.shouldOverrideKeyEvent : KeyEvent = %s", event));
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (DEBUG) {
                CCLogger.log(TAG, "onUnhandledKeyEvent", String.format("WebViewClient.onUnhandledKeyEvent : KeyEvent = %s", event));
            }
            super.onUnhandledKeyEvent(view, event);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldInterceptRequest", String.format("WebViewClient.shouldInterceptRequest : url = %s", url) );
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (DEBUG) {
                CCLogger.log(TAG, "onFormResubmission", String.format("WebViewClient.onFormResubmission : dontResend = %s, resend = %s", dontResend, resend));
            }
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    /**
     * Maps page progress onto the activity's progress bar, refuses to open new windows and
     * consumes console messages.
     */
    private final class CompassWebChromeClient extends WebChromeClient {
        private MyAccountController activity;

        public CompassWebChromeClient(MyAccountController activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView reports progress from 0 to 100 while Activity.setProgress expects 0 to
            // 10000, so the value is multiplied by 100; for example, 40 becomes 4000.
            if (DEBUG) {
                CCLogger.log(TAG, "onProgressChanged", String.format("WebChromeClient.onProgressChanged : progress = %s", Integer.valueOf(progress)));
            }
            ((Activity) view.getContext()).setProgress(progress*100);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            if (DEBUG) {
                CCLogger.log(TAG, "onCreateWindow", String.format("WebChromeClient.onCreateWindow : dialog = %s, userGesture = %s, , resultMsg = %s", Boolean.valueOf(dialog), Boolean.valueOf(userGesture), resultMsg));
            }
            return true;  //this will stop opening link in a new window on hitting the link pop up on the screen
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (DEBUG) {
                CCLogger.log(TAG, "onConsoleMessage", String.format("WebChromeClient.onConsoleMessage : message = %s, lineNumber = %s, sourceID = %s", message, Integer.valueOf(lineNumber), sourceID));
            }
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            if (DEBUG) {
                CCLogger.log(TAG, "onConsoleMessage", String.format("WebChromeClient.onConsoleMessage API 8: message = %s, lineNumber = %s, sourceID = %s", cm.message(), Integer.valueOf(cm.lineNumber()), cm.sourceId()));
            }
            // Returning true marks the message as handled, so the WebView does not also write it
            // to the system log.
            return true;
        }

    }

    @SuppressWarnings("all")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("Bundle savedInstanceState : %s", savedInstanceState != null ? savedInstanceState.keySet() : "NONE"));
        }

        // Camera choice start
        Object[] savedState = (Object[])getLastCustomNonConfigurationInstance();
        // This is the array from onRetainCustomNonConfigurationInstance: index 0 is the upload
        // callback and index 1 the camera handler, so both sides must keep this order. On a fresh
        // start it is null and a new handler is made.
        if (savedState != null) {
            this.mUploadMessage = (ValueCallback)savedState[0];
            this.cameraHandler = (CameraHandler)savedState[1];
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", String.format("using camera handler from getLastCustomNonConfigurationInstance() : mUploadMessage = %s, cameraHandler = %s", this.mUploadMessage, cameraHandler));
            }
        }
        else {
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", "creating new camera handler");
            }
            this.cameraHandler = new CameraHandler(this);
        }
        // Camera choice end

        Bundle bundle;
        if (savedInstanceState != null) {
            // On recreation "url", "anchor" and "link_to" are read back from saved state.
            bundle = new Bundle();
            bundle.putString("url", savedInstanceState.getString("url"));
            bundle.putString("anchor", savedInstanceState.getString("anchor"));
            bundle.putString("link_to", savedInstanceState.getString("link_to"));
        }
        else {
            final Intent intent = getIntent();
            // On a fresh start the intent extras are used directly; if they are null,
            // getUrlCommand returns null and onCreateView calls navigateOnError.
            bundle = intent.getExtras();
        }

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("Bundle : %s", bundle != null ? bundle.keySet() : "NONE"));
        }

        // The layout must be set before onCreateView, which looks up the WebView in it; setTitle
        // runs last, once the bundle is known.
        this.setContentView(com.pelnenix.appiZ6sQucn1b.R.layout.view_my_account_settings);

        this.onCreateView(bundle);
        this.setTitle(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (DEBUG) {
            CCLogger.log(TAG, "onRetainCustomNonConfigurationInstance", "saving uploadMessage and cameraHandler");
        }
        // Keeps the pending upload callback and camera handler alive across a configuration
        // change; onCreate reads them back by position.
        return new Object[] { this.mUploadMessage, this.cameraHandler };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (DEBUG) {
            CCLogger.log(TAG, "onActivityResult", String.format("requestCode = %s, resultCode = %s, intent = %s", Integer.valueOf(requestCode), Integer.valueOf(resultCode), intent));
        }
        // A cancelled or failed result answers any pending callback with null, so the page is not
        // left waiting for a file.
        if (resultCode != Activity.RESULT_OK) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
        }
        else if (mUploadMessage == null) {
            if (DEBUG) {
                CCLogger.log(TAG, "onActivityResult", "no mUploadMessage");
            }
        }
        else {
            Uri result = null;
            // Only request code 2888 is handed to the camera handler; with any other code the
            // callback is still answered, with null.
            if (requestCode == 2888) {
                result = this.cameraHandler.handleActivityResult(resultCode, intent);
            }

            mUploadMessage.onReceiveValue(result);

            // Must null this out when finished with it.
            mUploadMessage = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getCookieSyncManager().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();

        getCookieSyncManager().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (DEBUG) {
            CCLogger.log(TAG, "onStop", "");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies all launching extras, so that after recreation onCreate can read "url", "anchor"
        // and "link_to" back from the saved state.
        if (outState != null) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                outState.putAll(bundle);
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
        }
    }

    /**
     * Hook for a load error or a missing url command; in this class it only logs.
     */
    protected void navigateOnError() {
        if (DEBUG) {
            CCLogger.log(TAG, "navigateOnError", "Error navigating to the page");
        }
    }
    /**
     * Hook run after each finished page load; in this class it clears the first-load preference.
     */
    protected void actionOnSuccess() {
        PreferencesHelper.setIsFirstLoad(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void onCreateView(final Bundle bundle) {
        if (DEBUG) {
            CCLogger.log(TAG, "onCreateView", String.format("Bundle : %s", bundle));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final String urlCommand = getUrlCommand(bundle);
        final String anchor = getAnchor(bundle);
        final String linkTo = getLinkTo(bundle);

        //check network availability
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            //No network connection message
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            // With no network the page is never loaded, and confirming the alert leaves the screen
            // through onBackPressed.
            alertDialogFragment.setArgumentsWithDefaultButtons(R.string.cc_no_network, R.string.cc_no_network_connection_message);
            alertDialogFragment.show(getSupportFragmentManager(), "dialog");
            alertDialogFragment.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment fragmentInstance) {
                    //Navigate if no network available
                    MyAccountController.this.onBackPressed();
                }
            });
        }
        else {
            // A missing url command skips WebView setup entirely.
            if (urlCommand == null) {
                this.navigateOnError();
            }
            else {
                final WebView webview = (WebView) findViewById(com.pelnenix.appiZ6sQucn1b.R.id.external_web_page);

                //Clear the WebView on API 18 and below
                if (Build.VERSION.SDK_INT <= 18) {
                    webview.clearView();
                }
                final WebSettings webSettings = webview.getSettings();
                //Turn on javascript
                webSettings.setJavaScriptEnabled(true);
                // Enable HTML5 LocalStorage
                webSettings.setDomStorageEnabled(true);
                //Allow file access
                webSettings.setAllowFileAccess(true);
                //Turn off the cache
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                //disable the app cache
                webSettings.setAppCacheEnabled(false);
                //turn off HW acceleration
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //No save passwords
                if (Build.VERSION.SDK_INT < 18) {
                    webSettings.setSavePassword(false);
                }
                webview.getSettings().setAllowContentAccess(true);

                // The view client needs this activity to finish it on the done callback, to open
                // the event directory and to show its progress dialog.
                webview.setWebViewClient(new CompassWebViewClient(this));
                this.compassWebChromeClient = new CompassWebChromeClient(this);
                webview.setWebChromeClient(this.compassWebChromeClient);

                // A command that is non-null but empty passes the earlier check, gets a configured
                // WebView and loads nothing.
                if (!StringUtility.isNullOrEmpty(urlCommand)) {
                    webview.loadUrl(getWebPageUrl(urlCommand, anchor, linkTo).toString());
                }
                else {
                    if (DEBUG) {
                        CCLogger.log(TAG, "onCreateView", String.format("urlCommand was empty : %s", urlCommand));
                    }
                }
            }
        }
    }

}
