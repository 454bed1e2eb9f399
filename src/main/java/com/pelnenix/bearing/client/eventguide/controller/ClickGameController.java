/*
 * Hosts the photo-challenge web game in a WebView and links it to native screens. On creation it
 * either reloads the URL saved before a rotation or builds an entry URL from the configurable host
 * and the passed short name, then loads it unless no network is available, in which case an alert
 * sends the user back. The nested client intercepts app-scheme links to start the photo challenge
 * activity or to close, and opens mail links in a chooser. When that activity returns a photo, the
 * controller reserves a submission, uploads the photo, and reports pending, sent or failed states
 * to the page through javascript: URLs.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingCallback;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingHandler;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller used as a wrapper for the CLICK experience
 * 
 */
public class ClickGameController extends ActionBarActivity implements
		IScreenLockable
{
	// Debugging helpers
	private static final boolean DEBUG = DebugConstants.DEBUG_CLICK;
	private static final String TAG = ClickGameController.class.getSimpleName();
	
	/**
	 * Read from the launching intent's extras; it stays null when no extras were passed, and the
	 * entry path then formats as "null".
	 */
	private String clickShortName;

	/** Preference (default shared preferences) that takes the place of the cc_click resource, the game's host. */
	public static final String CLICK_HOST_PREFERENCE = "cc_click";

	/** The game's host ("host[:port]"): the cc_click preference when set, else the string resource. */
	static String getClickHost() {
		Context context = ApplicationDelegate.getContext();
		String host = PreferenceManager.getDefaultSharedPreferences(context).getString(CLICK_HOST_PREFERENCE, null);
		// TextUtils.isEmpty treats a missing (null) and an empty preference alike, so both fall
		// back to the cc_click string resource.
		return TextUtils.isEmpty(host) ? context.getString(com.pelnenix.bearing.R.string.cc_click) : host;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_external_web_page);
		
		updateLockState();
		
		Bundle arguments = getIntent().getExtras();
		if (null != arguments)
		{
			clickShortName = arguments.getString("clickShortName");
		}
		
		String urlCommand = null;
		// After a rotation the URL saved in onSaveInstanceState is reloaded, so the player stays
		// on the current page; if no page had loaded, that value is null and the empty check below
		// only logs.
		if (null != savedInstanceState) //resuming from rotation
		{
			urlCommand = savedInstanceState.getString("currentWebViewUrl");
		}
		else
		{
			String clickDomain = getClickHost();
			String clickEntryUrlString = String.format("https://%s/%s", clickDomain, clickShortName);
			CompassUriBuilder compassUriBuilder = new CompassUriBuilder(clickEntryUrlString);
			compassUriBuilder.appendQueryParameter("app_view", Boolean.toString(true));
			compassUriBuilder.appendAccessToken();
			urlCommand = compassUriBuilder.toString();
		}
		
		// Without a network the WebView is never configured or loaded; the alert's positive button
		// backs out of the activity.
		if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
			AlertDialogFragment alert = new AlertDialogFragment();
			alert.setArgumentsWithDefaultButtons(
					com.pelnenix.bearing.R.string.cc_no_network, //title
					com.pelnenix.bearing.R.string.cc_no_network_connection_message); //message
			alert.show(getSupportFragmentManager(), "dialog");
			alert.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
				@Override
				public void doPositiveClick(AlertDialogFragment dialog) {
					//Since the user canceled, just bring them back.
					ClickGameController.this.onBackPressed();
				}
			});
		} else {
			WebView webView = (WebView) findViewById(R.id.external_web_page);
			if (android.os.Build.VERSION.SDK_INT <= 18) {
				webView.clearView();
			}
			
			WebSettings webSettings = webView.getSettings();
			// JavaScript must be on both for the game page and for the javascript: URLs this class
			// sends to report submission state.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			
			webSettings.setAllowFileAccess(true);
			// Pages are never served from cache, and onPageFinished also clears the cache after
			// each load.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setAppCacheEnabled(false);
			// Only called below API 18, the level from which this setting is deprecated.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				webSettings.setSavePassword(false);
			}
			webView.getSettings().setAllowContentAccess(true);
	
			// The client gets this activity so its link handlers can start the challenge screen,
			// open mail and finish.
			webView.setWebViewClient(new CompassWebViewClient(this));
	
			if (!StringUtility.isNullOrEmpty(urlCommand))
			{
				webView.loadUrl(urlCommand);
			}
			else
			{
				if (DEBUG)
				{
					CCLogger.log(TAG, "onCreateView", String.format("urlCommand was empty : %s", urlCommand));
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		WebView webView = (WebView) findViewById(R.id.external_web_page);
		if(null != webView) {
			// Saved under the same key that onCreate reads back after a rotation.
			outState.putString("currentWebViewUrl", webView.getUrl());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		WebView webView = (WebView) findViewById(R.id.external_web_page);
		if(null != webView) {
			webView.removeAllViews();
			webView.destroy();
		}
	}

	/**
	 * Custom client that handles the app's nx:// and mailto: links
	 * 
	 */
	private static final class CompassWebViewClient extends WebViewClient
	{
		// Container Controller
		private ClickGameController activity;
		// Progress Dialog
		private SmallProgressDialog dialog;

		/**
		 * @param controller the hosting controller
		 */
		public CompassWebViewClient(ClickGameController controller)
		{
			super();
			activity = controller;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false for a null URL leaves the load to the WebView itself.
			if (url == null)
				return false;
			// With no activity to act on, every navigation is swallowed.
			if(activity == null)
				return true;
			
			// The whole URL is passed on; ClickChallengeController reads challenge_name,
			// challenge_code, challenge_points and game_short_name from its query.
			if (url.startsWith("nx://camera/click/submit-challenge"))
			{
				activity.takeClickChallenge(url);
				return true;
			}
			else if (url.startsWith("nx://close/browser"))
			{
				activity.finish();
				return true;
			} else if (url.startsWith("mailto:"))
			{
				// 7 is the length of "mailto:", so "mailto:x" yields "x" as the recipient.
				String toEmailAddress = url.substring(7);
	            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toEmailAddress, null));
	            activity.startActivity(Intent.createChooser(i, activity.getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title)));
	            return true;
			}
			// Any other URL returns false, so the WebView loads it in place.
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (DEBUG)
			{
				CCLogger.log(TAG, "onPageStarted", String.format(
						"WebViewClient.onPageStarted : url = %s", url));
			}
			// At most one dialog is shown at a time, and none while the activity is finishing.
			if (dialog == null && activity != null && !activity.isFinishing())
			{
				// The dialog field prevents stacking: redirects fire onPageStarted again, but no
				// second dialog is shown while one is held.
				dialog = SmallProgressDialog.showDialog(activity
						.getSupportFragmentManager());
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			view.clearCache(true);
			if (DEBUG)
			{
				CCLogger.log(TAG, "onPageFinished", String.format(
						"WebViewClient.onPageFinished : url = %s", url));
			}
			CookieSyncManager.getInstance().sync();
			if (dialog != null && activity != null && !activity.isFinishing())
			{
				// dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
				// activity's state is saved; clearing the field lets the next page show a fresh
				// dialog.
				dialog.dismissAllowingStateLoss();
				dialog = null;
			}
		}
	}
	
	private void takeClickChallenge(String clickChallengeUrlString) {
		Intent intent = new Intent(this, ClickChallengeController.class);
		intent.putExtra("clickChallengeUrlKey", clickChallengeUrlString);
		// Request code 100 is matched in onActivityResult.
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result of that request triggers an upload, and null data is dropped;
		// every other result goes to super.
		if(resultCode == RESULT_OK && requestCode == 100) {
			if(null != data) {
				submitPhotoInBackground(data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}	
	}
	
	/**
	 * @param data The result data from the take click challenge activity
	 */
	private void submitPhotoInBackground(Intent data) {
		// The keys, including the spelling "selectedImagPath", must match the extras
		// ClickChallengeController puts in its result.
		String selectedImagePath = data.getStringExtra("selectedImagPath");
		final String challengeCode = data.getStringExtra("challenge_code");
		String gameShortName = data.getStringExtra("game_short_name");
		
		String accessToken = AuthenticationHelper.getLocalAccessToken();
		
		WebView webView = (WebView) findViewById(R.id.external_web_page);
		if (null != webView) {
			// The page is told before any network work; challenge code c1 gives
			// javascript:Client.submissionPending("c1").
			String eventString = String.format("javascript:Client.submissionPending(%s)", toJsString(challengeCode));
			webView.loadUrl(eventString);
		}
		
		//Get a reservation for the submission and upload the photo.
		String clickDomain = getClickHost();
		// The reservation goes to the same host as the game.
		String reservationUrl = String.format("https://%s/submissions/reserve", clickDomain);
		CompassUriBuilder reservationUriBuilder = new CompassUriBuilder(reservationUrl);
		
		JSONObject postData = new JSONObject();
		
		try {
			// Body of the reservation request that is sent with the photo upload.
			postData.put("access_token", accessToken);
			postData.put("challenge_code", challengeCode);
			postData.put("game_short_name", gameShortName);
		} catch (JSONException e) {
			CCLogger.error(TAG, "submitPhotoInBackground", "jsonException: message = "+e.getMessage());
			sendJsSubmissionFailed(challengeCode);
		}
		
		PhotoSharingCallback photoSharingCallback = new PhotoSharingCallback() {
			
			String imageKey = null;
			
			@Override
			public void didStartRequest(PhotoSharingStage sharingStage) {
			}
			
			@Override
			public void didFinishRequest(int statusCode, Header[] headers,
					Object json, PhotoSharingStage sharingStage) {
				// Only the RESERVE_SPOT response is acted on here; responses from other stages are
				// ignored.
				switch (sharingStage) {
					case RESERVE_SPOT:
						//Grab the image_key and send submission sent to the browser
						try {
							JSONObject jsonReservation = (JSONObject)json;
							// The expected shape is {"_finish_form":{"params":{"image_key":...}}};
							// a missing member throws JSONException, which is caught, and the page
							// then gets no submissionSent.
							JSONObject jsonFinishForm = jsonReservation.getJSONObject("_finish_form");
							JSONObject jsonParams = jsonFinishForm.getJSONObject("params");
							imageKey = jsonParams.getString("image_key");
							
							// submissionSent is sent only for a non-empty image key, with the key
							// first and the challenge code second.
							if(!StringUtility.isNullOrEmpty(imageKey)) {
								WebView webView = (WebView) findViewById(R.id.external_web_page);
								if (null != webView) {
									String eventString = String.format("javascript:Client.submissionSent(%s, %s)", toJsString(imageKey), toJsString(challengeCode));
									webView.loadUrl(eventString);
								}
							}
						} catch (JSONException e) {
							
						}
						break;
					default:
						break;
				}			
			}
			
			// An error at any stage makes the page receive submissionFailed with the challenge
			// code.
			@Override
			public void didFinishWithError(HubError hubError, PhotoSharingStage sharingStage) {
				//Send submission failed to the browser.
				sendJsSubmissionFailed(challengeCode);
			}
		};
		
		PhotoSharingHandler photoSharingHandler = new PhotoSharingHandler();
		// Results from each stage arrive through the callback defined above.
		photoSharingHandler.uploadPhoto(reservationUriBuilder.toString(), postData, selectedImagePath, photoSharingCallback);
	}
	
	private void sendJsSubmissionFailed(String challengeCode) {
		WebView webView = (WebView) findViewById(R.id.external_web_page);
		if (null != webView) {
			String eventString = String.format("javascript:Client.submissionFailed(%s)", toJsString(challengeCode));
			webView.loadUrl(eventString);
		}
	}
	
	/**
	 * Renders a value as a JavaScript string literal for use in a javascript: URL.
	 */
	private static String toJsString(String value) {
		// quote makes a double-quoted, escaped literal (null becomes "null"), and % is rewritten
		// as \x25 so loadUrl's percent-decoding of javascript: URLs leaves it intact; 50% becomes
		// "50\x25".
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\x25");
	}
	
	@Override
	public void updateLockState() {
		ScreenLocker.updateLockState(this);
	}
}
