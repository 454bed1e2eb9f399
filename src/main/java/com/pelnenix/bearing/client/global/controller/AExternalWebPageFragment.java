/*
 * A base fragment that shows a web page in a WebView: it reads a "url" string from saved state or
 * arguments, turns it into the address to load through the subclass's getWebPageUrl, and routes
 * link clicks to the app's Navigator instead of loading them in place. Without a "url" it calls
 * navigateOnError, and the WebViewClient calls it as well on a load error. A progress dialog is
 * shown when a page starts and dismissed when it finishes, followed by actionOnSuccess. Cookie
 * syncing is started in onResume and stopped in onPause, relying on the CookieSyncManager instance
 * created in onViewCreated. onSaveInstanceState copies the arguments into the outgoing state so
 * the same "url" is found again on recreation.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import org.apache.commons.lang3.StringUtils;

public abstract class AExternalWebPageFragment extends Fragment
{
    static final protected String TAG = AExternalWebPageFragment.class.getSimpleName();
    /**
     * Gates the verbose WebView logging below.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_EXTERNAL_WEBVIEW;

    /**
     * Pending upload callback; onActivityResult hands it a value and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Used as the result for request code 1888 in onActivityResult.
     */
    private Uri mCapturedImageURI = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.view_external_web_page, container, false);

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Saved state is preferred; it holds a copy of the arguments made in onSaveInstanceState.
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : this.getArguments();
        String url = getUrlCommand(bundle);
        if (url == null)
        {
            this.navigateOnError();
        }
        else
        {
            // createInstance must come before any getInstance call, including those in onResume
            // and onPause.
            CookieSyncManager.createInstance(this.getActivity());
            CookieSyncManager.getInstance().sync();

            WebView wv = (WebView) view.findViewById(R.id.external_web_page);
            wv.setEnabled(true);

            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);

            EditorInfo outAttrs = new EditorInfo();
            wv.onCreateInputConnection(outAttrs);

            enableContentAccess(wv);

            wv.setWebViewClient(new InternalWebViewClient());
            wv.setWebChromeClient(new InternalWebChromeClient());

            // An empty url skips loading; null was already handled by navigateOnError.
            if (!StringUtility.isNullOrEmpty(url))
                wv.loadUrl(getWebPageUrl(url));
        }
    }

    private void enableContentAccess(WebView wv)
    {
        wv.getSettings().setAllowContentAccess(true);
    }

    private class InternalWebViewClient extends WebViewClient
    {
        private SmallProgressDialog dialog;

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // handleWebViewUrlLoading in this class always returns true, so the superclass is
            // asked only if a subclass override returns false.
            return handleWebViewUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Any load error leaves the page through navigateOnError.
            CCLogger.error(TAG, "onCreateView", String.format("WebViewClient.onReceivedError %d : %s : %s", errorCode, description, failingUrl));

            navigateOnError();
        }

        public void onPageStarted (WebView view,  String url, Bitmap favicon)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onPageStarted : url = %s", url));
            }

            // Each page start shows a new dialog and overwrites the field, so only the latest one
            // is dismissed later.
            this.dialog = SmallProgressDialog.showDialog(getFragmentManager());
        }

        public void onPageFinished (WebView view, String url)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onPageFinished : url = %s", url));
            }

            // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the state
            // was saved; it relies on onPageStarted having set the dialog.
            this.dialog.dismissAllowingStateLoss();

            actionOnSuccess();
        }

        public void onLoadResource (WebView view, String url)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onLoadResource : url = %s", url));
            }

            super.onLoadResource(view, url);
        }

        public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldOverrideKeyEvent : KeyEvent = %s", event));
            }

            return super.shouldOverrideKeyEvent(view, event);
        }

        public void onUnhandledKeyEvent (WebView view, KeyEvent event)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onUnhandledKeyEvent : KeyEvent = %s", event));
            }

            super.onUnhandledKeyEvent(view, event);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldInterceptRequest : url = %s", url));
            }

            return super.shouldInterceptRequest(view, url);
        }

        public void onFormResubmission(WebView view, final Message dontResend, final Message resend)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onFormResubmission : dontResend = %s, resend = %s", dontResend, resend));
            }

            super.onFormResubmission(view, dontResend, resend);
        }
    }

    private class InternalWebChromeClient extends WebChromeClient
    {

        public void onProgressChanged(WebView view, int newProgress)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onProgressChanged : progress = %s", newProgress));
            }

            // WebView reports 0–100 while Activity.setProgress takes 0–10000, so 50 becomes 5000.
            getActivity().setProgress(newProgress * 100);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // Logged even when DEBUG is off.
            CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onCreateWindow : dialog = %s, userGesture = %s, , resultMsg = %s", isDialog, isUserGesture, resultMsg));

            // Returns true without creating a window or sending resultMsg.
            return true;
        }

        public void onConsoleMessage(String message, int lineNumber, String sourceID)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onConsoleMessage : message = %s, lineNumber = %s, sourceID = %s", message, lineNumber, sourceID));
            }

            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onConsoleMessage API 8: message = %s, lineNumber = %s, sourceID = %s", cm.message(), cm.lineNumber(), cm.sourceId()));
            }

            // Returning true marks the message as handled, so WebView does not log it itself.
            return true;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "onActivityResult", String.format("requestCode = %s, requestCode = %s, intent = %s", requestCode, resultCode, data));
        }

        // Three branches: a non-cancelled result gives the pending callback null; a cancelled
        // result with no callback only warns; otherwise the result is chosen by request code.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            if (mUploadMessage != null)
            {
                mUploadMessage.onReceiveValue(null);
            }
        }
        else if (mUploadMessage == null)
        {
            CCLogger.warn(TAG, "onActivityResult", "no mUploadMessage");
        }
        else
        {
            Uri result = null;

            if (requestCode == 2888)
            {
                // The intent's data Uri when an intent came back, otherwise null.
                result = (data != null && resultCode == Activity.RESULT_CANCELED) ? data.getData() : null;

                if (DEBUG)
                {
                    CCLogger.log(TAG, "onActivityResult", "url: " + result.toString());
                }
            }
            else if (requestCode == 1888)
            {
                // Request code 1888 uses the stored captured Uri; without one it returns early and
                // the callback stays pending.
                result = mCapturedImageURI;

                if (result == null)
                {
                    CCLogger.warn(TAG, "onActivityResult", "no mCapturedImageURI");
                    return;
                }

                // Notifies content observers that the captured Uri changed so they can re-query
                // it.
                getActivity().getContentResolver().notifyChange(mCapturedImageURI, null);
                getActivity().getContentResolver();
            }

            // Cleared after either request code is handled.
            mUploadMessage = null;
        }
    }

    public void onResume()
    {
        super.onResume();

        // Paired with stopSync in onPause so cookies sync only while the fragment is resumed.
        CookieSyncManager.getInstance().startSync();
    }

    public void onPause()
    {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Guards against a null bundle; a new one created here is not seen by the caller.
        if (outState == null)
        {
            outState = new Bundle();
        }

        Bundle bundle = this.getArguments();

        if (bundle != null)
        {
            // Copies every argument, including "url", so onViewCreated can read it from saved
            // state.
            outState.putAll(bundle);
        }
    }

    /**
     * Returns the "url" string, or null when the bundle is null or has no such key.
     */
    private String getUrlCommand(final Bundle bundle)
    {
        String urlCommand = null;

        if (DEBUG)
        {
            CCLogger.log(String.format("AExternalWebPageFragment.getUrlCommand - bundle : %s", bundle));
        }

        if (bundle != null)
        {
            urlCommand = bundle.getString("url");
        }

        if (DEBUG)
        {
            CCLogger.log(String.format("AExternalWebPageFragment.getUrlCommand - urlCommand : %s", StringUtils.defaultIfBlank(urlCommand, "NULL")));
        }

        return urlCommand;
    }

    /**
     * Maps the stored url command to the address the WebView loads.
     */
    protected abstract String getWebPageUrl(final String urlCommand);

    protected boolean handleWebViewUrlLoading(WebView webView, String url)
    {
        // The base URL is rebuilt on every link click.
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL);
        final String userDashBoard = compassUriBuilder.build().toString();

        if (DEBUG)
        {
            CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldOverrideUrlLoading : url = %s, userDashBoard = %s", url, userDashBoard));
        }

        if (userDashBoard.compareTo(url) == 0)
        {
            Navigator.getInstance().openUrl("nx://eventDirectory");
        }
        else
        {
            Navigator.getInstance().openUrl(url, getActivity());
        }

        // do not let webview process this url
        return true;
    }

    /**
     * Called when no url is found or a page load fails.
     */
    protected abstract void navigateOnError();
    /**
     * Called after each page finishes loading, once its progress dialog is dismissed.
     */
    protected abstract void actionOnSuccess();
}
