/*
 * Shows a Twitter mobile page in a WebView when the event's Twitter setting is on, and otherwise a
 * "not set up" message. getTwitterUrl builds the address from event settings, preferring an
 * account's tweets page over a search query. CompassWebViewClient keeps mobile.twitter.com pages
 * inside the WebView, sends other hosts to the Navigator and syncs cookies after each page.
 * CompassWebChromeClient passes load progress to the activity and, like the view client, logs in
 * debug builds. onStart sets the title from a "listName" argument or a default string and reports
 * a page view to analytics.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * A simple fragment that presents the twitter feed.
 */
public class TwitterWebViewFragment extends Fragment {
	public static final String TAG = TwitterWebViewFragment.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		boolean twitterEnabled = EventSetting.isTwitterEnabled();

		if(twitterEnabled) {
			view = inflater.inflate(R.layout.view_external_web_page, container, false);

			WebView webView = (WebView) view.findViewById(R.id.external_web_page);
			WebSettings settings = webView.getSettings();
			// The loaded page runs with JavaScript and DOM storage enabled.
			settings.setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			webView.setWebViewClient(new CompassWebViewClient());
			webView.setWebChromeClient(new CompassWebChromeClient());

			// Null when neither the account setting nor the query setting has a value.
			String urlCommand = getTwitterUrl();

			if(DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onViewCreated", String.format("loading urlCommand is : %s", urlCommand));
			}

			webView.loadUrl(urlCommand);

		} else {
			// The disabled case reuses the empty-list layout and puts the twitter_not_setup text
			// in its empty view.
			view = inflater.inflate(R.layout.list_empty_text, container, false);
			TextView text = (TextView) view.findViewById(android.R.id.empty);
			text.setText(com.pelnenix.bearing.R.string.twitter_not_setup);
		}

		((EventGuideController) getActivity()).stopBanners();

		return view;
	}

	private String getTwitterUrl() {
		String urlCommand = null;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("mobile.twitter.com");
		String account = EventSetting.settingValueForName("default_inbound_twitter_user");

		if(!StringUtility.isNullOrEmpty(account)) {
			// Only a leading "@" is removed, and only in that case is the rest trimmed; appendPath
			// then encodes the account as a single path segment.
			if(account.startsWith("@")) {
				account = account.substring(1).trim();
			}
			builder.appendPath(account);
			builder.appendPath("tweets");
			urlCommand = builder.build().toString();
		} else {
			String query = EventSetting.settingValueForName("default_inbound_twitter_query");

			if(!StringUtility.isNullOrEmpty(query)) {
				// path sets the whole path to "search", and appendQueryParameter encodes the query
				// value.
				builder.path("search");
				builder.appendQueryParameter("q", query);
				urlCommand = builder.build().toString();
			}
		}
		return urlCommand;
	}



	@Override
	public void onStart() {
		super.onStart();

		CharSequence title = null;
		Bundle arguments = getArguments();

		// A "listName" argument names the page; without arguments or without that key, the default
		// cc_twitter string is used.
		if(arguments == null || arguments.getString("listName") == null) {
			title = getString(com.pelnenix.bearing.R.string.cc_twitter);

		} else {
			title = arguments.getString("listName");

		}

		if(title != null) {
			getActivity().setTitle(title);
		}

		// The title is read back from the activity, so analytics record the title actually shown.
		title = getActivity().getTitle();
		final TrackedParameterMap metricsStringValues = new TrackedParameterMap();
		metricsStringValues.put(TrackedParameterType.VIEW_TITLE, title);
		AnalyticsEngine.pageViewed(
				TrackedActionType.EVENT_PAGE_VIEWED,
				TrackedParameterType.VIEW_TYPE_LIST,
				null,
				getArguments(),
				metricsStringValues);
	}

	@Override
	public void onStop() {
		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "onStop", "stopping twitter view");
		}
		super.onStop();
	}

	/**
	 * A static nested class, so it holds no reference to the fragment; links it does not keep are
	 * passed to the Navigator singleton.
	 */
	private static final class CompassWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldOverrideUrlLoading - view = %s, url = %s", view, url));
			}

			boolean overrideLoading = false;


			if (!"mobile.twitter.com".equals(Uri.parse(url).getHost())) {
				Navigator.getInstance().openUrl(url);
				overrideLoading = true;
			}

			return overrideLoading;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (DebugConstants.DEBUG) {
				CCLogger.error(TAG, "onCreateView", String.format("WebViewClient.onReceivedError %d : %s : %s", errorCode, description, failingUrl));
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onPageStarted : url = %s", url));
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onPageFinished : url = %s", url));
			}

			// Flushes the WebView's in-memory cookies to persistent storage after every finished
			// page.
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * This and the following key, request and form callbacks only add debug logging and then
		 * keep the default WebViewClient behaviour.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onLoadResource : url = %s", url));
			}
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldOverrideKeyEvent : KeyEvent = %s", event));
			}
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onUnhandledKeyEvent : KeyEvent = %s", event));
			}
			super.onUnhandledKeyEvent(view, event);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.shouldInterceptRequest : url = %s", url));
			}
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebViewClient.onFormResubmission : dontResend = %s, resend = %s", dontResend, resend));
			}
			super.onFormResubmission(view, dontResend, resend);
		}
	}

	private static final class CompassWebChromeClient extends WebChromeClient {

		/**
		 * WebView reports progress from 0 to 100 and Activity.setProgress uses 0 to 10000, so the
		 * value is multiplied by 100; for example, 50 becomes 5000.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onProgressChanged : progress = %s", newProgress));
			}
			((Activity)view.getContext()).setProgress(newProgress * 100);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onCreateWindow : dialog = %s, userGesture = %s, , resultMsg = %s", isDialog, isUserGesture, resultMsg));
			}
			return true;
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onConsoleMessage : message = %s, lineNumber = %s, sourceID = %s", message, lineNumber, sourceID));
			}
			// The older console callback logs in debug builds and then falls through to the
			// default handling.
			super.onConsoleMessage(message, lineNumber, sourceID);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "onCreateView", String.format("WebChromeClient.onConsoleMessage API 8: message = %s, lineNumber = %s, sourceID = %s", cm.message(), cm.lineNumber(), cm.sourceId()));
			}
			// Returning true marks the console message as handled, so the WebView does not log it
			// again itself.
			return true;
		}

	}
}
