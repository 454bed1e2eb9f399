package com.pelnenix.bearing.client.account;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.UrlMap;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.io.IOException;

/**
 * Controls the view for managing user authentication.  Opens the sign-in or sign-up page in
 * {@link AuthenticationWebViewController} and handles the callback from the hub when the user
 * completes either process.<br>
 * <br>
 * On start, the authentication page is opened for a result. When the result comes back, the
 * callback is handled by {@code handleHubCallback(Intent)}, after which we navigate back to the
 * calling fragment and finish the activity.
 */
public class AuthenticationController extends FragmentActivity implements IScreenLockable {
	private static final String TAG = AuthenticationController.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

	/**
	 * For making sure Android reports back to us the result of our authentication with the hub. We are required to do this so that Android will add a new
	 * account.
	 * 
	 * @see AccountManager#addAccount
	 */
	private AccountAuthenticatorResponse accountAuthenticatorResponse;
	private String nxUrlOfCallingFragment = null;
	private String authenticationAction;
	private String authenticationChoice;
	private String selectedEventOid;
	private String mode;
	private String environment;
	private boolean didLeaveApp = false;
	private Bundle resultBundle;
	private SmallProgressDialog dialog;

	/**
	 * Stores the result that is reported to the account authenticator response when the activity finishes.
	 *
	 * @param bundleResult
	 */
	public final void setAccountAuthenticatorResult(Bundle bundleResult) {
		this.resultBundle = bundleResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DEBUG) {
			CCLogger.log(TAG, "onCreate", String.format("savedInstanceState = %s", savedInstanceState));
		}

		// Try to grab the AccountAuthenticatorResponse Parcelable. Android will send this to us when another activity has asked the account manager to log
		// a user in. Android uses this to handle the result for us, and also to make sure a new account is added and ready for use.
		// If nothing is reported back, finish() tells Android the request was cancelled.
		accountAuthenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (accountAuthenticatorResponse != null) {
			// This tells the AccountManager that the request is still in progress while the hub
			// page is shown.
			accountAuthenticatorResponse.onRequestContinued();
		}

		// At this point resultBundle is still null, so finish() reports ERROR_CODE_CANCELED to any
		// waiting authenticator response.
		if (getIntent().getStringExtra("auth_action") == null) {
			Toast.makeText(this, getString(R.string.account_action_unsupported), Toast.LENGTH_LONG).show();
			finish();
		}

		if (getIntent().getData() != null) {
			returnToApp(true); // for some reason when the app is not open and it reopening through this process, there is an additional process exposed to 
			//onCreate in which the data is not null.
		}
		if (savedInstanceState != null) {
			nxUrlOfCallingFragment = savedInstanceState.getString("source");
			authenticationAction = savedInstanceState.getString("auth_action");
			authenticationChoice = savedInstanceState.getString("choice");
			didLeaveApp = savedInstanceState.getBoolean("didLeaveApp");
			mode = savedInstanceState.getString("MODE");
			environment = savedInstanceState.getString("environment");
			selectedEventOid = savedInstanceState.getString("event_oid");
		} else {
			// Figure out where we've come from
			initCallingFragmentNxUrl();
		}

		updateLockState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG) {
			CCLogger.log(TAG, "onDestroy");
		}
	}

	@Override
	public void finish() {
		if (accountAuthenticatorResponse != null) {
			// send the result bundle back if we have one or send an error
			if (resultBundle != null) {
				accountAuthenticatorResponse.onResult(resultBundle);
			} else {
				accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// The response is cleared so the result is reported only once. finish() can run more
			// than once, for example from onCreate, then returnToApp, then the authenticator task.
			accountAuthenticatorResponse = null;
		}
		super.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If we've just started, kick things off
		Intent theIntent = getIntent();

		if (DEBUG) {
			CCLogger.log(TAG, "onStart", String.format("theIntent = %s", theIntent));
		}

		// didLeaveApp is saved and restored with the instance state, so a recreated activity does
		// not open the authentication page a second time. It is cleared only in returnToApp.
		if (!didLeaveApp) {
			if (authenticationAction == null) {
				CCLogger.warn(TAG, "onStart", "Unable to process undefined authentication action");

			} else {
				// Mark the fact that we're about to attempt to leave the app - we'll need to know this when we come back or if we get interrupted
				// prior to finishing this job.
				didLeaveApp = true;
				String authUrl;
				// Only "login" builds an authorization URL. Every other action, "signup" included,
				// opens the sign-up page and logs a sign-up metric.
				if (authenticationAction.compareTo("login") == 0) {
					authUrl = AuthenticationHelper.buildAuthorizationUrl(authenticationChoice, selectedEventOid, environment);

				} else {
					authUrl = AuthenticationHelper.buildSignUpUrl();
					logMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_UP);
				}
				Intent i = new Intent(this, AuthenticationWebViewController.class);
				i.putExtra("logInUrlKey", authUrl);
				// onActivityResult does not check the request code. Any result that comes back is
				// treated as the outcome of this page.
				startActivityForResult(i, 20);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		Uri data = intent.getData();

		if (DEBUG) {
			CCLogger.log(TAG, "onResume", String.format("data = %s", data));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// When the auth page was never opened from this instance, the fields are re-read from
			// the launching intent before the callback is handled.
			if (!didLeaveApp) {
				initCallingFragmentNxUrl();
			}
			handleHubCallback(intent);
		} else {
			// Authentication failed!
			finish();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The progress dialog built in didStartGetRequest is first shown here, on the next
		// fragment resume.
		if (dialog != null && !dialog.isAdded()) {
			dialog.show(getSupportFragmentManager(), "progress_indicator");
		}
	}

	private void logMetrics(TrackedParameterValue authAction) {
		AnalyticsEngine.logAuthMetrics(authAction, null);
	}

	public void returnToApp(boolean wasSuccessful) {
		// The first-load flag is cleared on every return, whether or not authentication succeeded.
		PreferencesHelper.setIsFirstLoad(false);
		//get access to the nx url
		String nxUrl = nxUrlOfCallingFragment;
		nxUrlOfCallingFragment = null;
		authenticationAction = null;

		// Navigation back happens only once per authentication round. A second call only finishes
		// the activity.
		if (didLeaveApp) {
			// We're no longer allowed to try and return to the app due to it being completed
			didLeaveApp = false;

			// On success the caller's nx URL is reopened. FLAG_ACTIVITY_SINGLE_TOP reuses the
			// target if it is already on top. A failed navigation is only logged, and finish()
			// still runs.
			if (nxUrl != null && wasSuccessful) {
				if (DEBUG) {
					CCLogger.log(TAG, String.format("returnToApp : nxUrlOfCallingFragment : %s", nxUrl));
				}

				String eventOid = AuthenticationHelper.getEventOidToSelect(nxUrl);

				// If the calling fragment is part of an event and that event differs from the
				// currently selected event, ensure that we update the selected event to the
				// calling fragment's event prior to navigation.

				if (eventOid != null && !eventOid.equals(selectedEventOid)) {
					Event.setSelectedEvent(eventOid);
				}

				if (DEBUG) {
					CCLogger.log(TAG, "returnToApp", String.format("event oid = %s, callingFragment = %s", eventOid, nxUrl));
				}

				// a screen of the guide (fragment) opens in the event guide: this activity has no container for it
				boolean didNavigate = UrlMap.getInstance().isFragment(nxUrl)
						? Navigator.getInstance().openUrl("nx://eventGuide", this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, nxUrl, null)
						: Navigator.getInstance().openUrl(nxUrl, this, Intent.FLAG_ACTIVITY_SINGLE_TOP, null, null);

				if (!didNavigate && DEBUG) {
					CCLogger.warn(TAG, "returnToApp: failed to navigate to calling fragment.");
				}

			} else {
				setResult(RESULT_OK);
				// A missing source or the event directory URL leaves navigation to the caller. Any
				// other source opens the guide of the event passed in "event_oid".
				if (nxUrl == null || "nx://eventDirectory".equalsIgnoreCase(nxUrl)) {
					CCLogger.verbose(TAG, "returnToApp: ", "navigate to directory");
				} else {
					Navigator.getInstance().openEventUrl(selectedEventOid, "nx://eventGuide", ApplicationDelegate.getContext());
				}
			}
		}
		finish();
	}

	/**
	 * Called when the hub calls back after authentication has occurred. The results of the authentication
	 * are received through an intent, and should be handled appropriately.
	 * @param intent
	 */
	protected void handleHubCallback(final Intent intent) {

		if (intent == null) {
			returnToApp(false);

		} else {

			final Uri data = intent.getData();

			if (DEBUG) {
				CCLogger.log(TAG, "handleHubCallback", String.format("Intent = %s, data = %s", intent, data));
			}

			if (data == null) {
				returnToApp(false);

			} else {
				// In authenticator mode the code is exchanged for a token bundle off the main
				// thread. If an IOException occurs, hubReply stays null, and the response then gets
				// a network error instead of a result.
				if ("from_authenticator".equals(mode)) {
					AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							didStartGetRequest();
						}

						@Override
						protected Bundle doInBackground(Void... params) {
							Bundle hubReply = null;
							String authMethod = data.getQueryParameter("auth_method");
							String code = data.getQueryParameter("code");

							try {
								hubReply = AuthenticationHelper.authenticateWithSystem(code, environment, AuthenticationController.this);
							} catch (IOException e) {
								// sign out the user if authentication failed
								if (e.getMessage() != null && e.getMessage().contains("Unauthorized")) {
									// We don't have access to the event, so logout the user of this system. User will need to reauthenticate.
									CCAccountManager.logout((String) null);
								}
								CCLogger.error(TAG, "authenticateWithSystem: ", "failed to generate user", e);
							}
							return hubReply;
						}


						@Override
						protected void onPostExecute(Bundle tokens) {
							super.onPostExecute(tokens);
							if (tokens == null) {
								// finish() alone would send a cancel, which the caller takes for the user backing out
								if (accountAuthenticatorResponse != null) {
									accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, "authentication failed");
									accountAuthenticatorResponse = null;
								}
								finish();
								return;
							}
							Intent intent = new Intent();
							intent.putExtra("user_auth_info", tokens);
							intent.putExtra("auth_method", data.getQueryParameter("auth_method"));
							setAccountAuthenticatorResult(intent.getExtras());
							setResult(RESULT_OK, intent);
							finish();
						}
					};
					task.execute();
				} else {
					String authMethod = data.getQueryParameter("auth_method");
					String code = data.getQueryParameter("code");
					final String eventOid = Event.getSelectedEventOid();
					boolean isLoginExistingAccount;
					boolean isLoginNewAccount;
					boolean isNotCCSignUp;

					// Determine the user's authentication intent and select the appropriate
					// validation logic.
					isLoginExistingAccount = (authenticationAction != null
							&& authenticationAction.compareTo("login") == 0);
					isLoginNewAccount = (authenticationAction != null
							&& authenticationAction.compareTo("signup") == 0);
					isNotCCSignUp = (isLoginNewAccount && authMethod != null && !authMethod.equals("pelnenix"));

					// Check whether the user already has a profile for this event.
					boolean isLoginWithProfile = (isLoginExistingAccount && eventOid != null && User.getInstance().hasProfileForEvent(eventOid));

					// Authentication runs for a login that has a code, a login to an event the
					// user already has a profile for, a sign-up through a method other than
					// "pelnenix", or a sign-up without a code. Any other combination returns
					// straight to the app.
					if ((isLoginExistingAccount && code != null)
							|| (isLoginWithProfile)
							|| (isNotCCSignUp)
							|| (isLoginNewAccount && code == null)) {
						// login with a code or with an existing profile for
						// this event, or a sign up that is not a crowd
						// compass sign up.
						AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								didStartGetRequest();
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								return AuthenticationHelper.authenticateWithHubResponseUri(data, environment);
							}


							@Override
							protected void onPostExecute(Boolean success) {
								super.onPostExecute(success);
								didFinishGetRequest(success);
								// eventOid was read before authentication began. The broadcast
								// therefore refers to that event, even if returnToApp has since
								// changed the selected event.
								if (User.getInstance().hasProfileForEvent(eventOid)) {
									// If we have a profile on this event, let
									// listeners know about it
									User.broadcastUserChanged(true, eventOid);
								} else {
									// If we do not have a profile on this event,
									// broadcast a user changed event without an
									// event oid.
									User.broadcastUserChanged();
								}
							}

						};
						task.execute();
					} else {
						// nothing left to authenticate, so we finish accordingly
						returnToApp(true);
					}
				}
			}
		}
	}

	public void initCallingFragmentNxUrl() {
		Intent intent = getIntent();

		if (intent.hasExtra("source")) {
			nxUrlOfCallingFragment = intent.getStringExtra("source");
		}

		if (intent.hasExtra("auth_action")) {
			authenticationAction = intent.getStringExtra("auth_action");
		}

		if (intent.hasExtra("choice")) {
			authenticationChoice = intent.getStringExtra("choice");
		}

		if (intent.hasExtra("event_oid")) {
			selectedEventOid = intent.getStringExtra("event_oid");

		} else {
			// A missing "event_oid" clears any earlier selection, so a stale event is not used for
			// the URL or the navigation.
			selectedEventOid = null;
		}

		// These are overwritten even when the extras are missing, which leaves them null.
		mode = intent.getStringExtra("MODE");
		environment = intent.getStringExtra("environment");

		if (DEBUG) {
			CCLogger.verbose(TAG, "initCallingFragmentNxUrl", String.format("nxUrlOfCallingFragment = %s, authenticationAction = %s", nxUrlOfCallingFragment, authenticationAction));
		}
	}

	public void didStartGetRequest() {
		if (DEBUG) {
			CCLogger.log(TAG, "didStartGetRequest", "Showing progress dialog");
		}
		this.dialog = new SmallProgressDialog();
		dialog.setTitle(getString(R.string.dialog_authenticating));
	}

	public void didFinishGetRequest(boolean wasSuccessful)
	{
		if (DEBUG)
		{
			CCLogger.log(TAG, "didFinishGetRequest", "Dismissing progress dialog");
		}

		if (!isChangingConfigurations() && dialog != null && dialog.isAdded() && dialog.getFragmentManager() != null)
		{
			dialog.dismiss();
			dialog = null;
		}

		if (!wasSuccessful)
		{
			Toast.makeText(this, R.string.cc_authentication_failed, Toast.LENGTH_SHORT).show();

		} else
		{
			returnToApp(true);
		}
	}

	public void updateLockState() {
		ScreenLocker.updateLockState(this);
	}

	/**
	 * Action, choice and source are copied from the launching intent, not from the fields. Values
	 * cleared by returnToApp are therefore saved in their original form.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Intent intent = getIntent();

		if (intent.hasExtra("source")) {
			outState.putString("source",
					intent.getStringExtra("source"));
		}

		if (getIntent().hasExtra("auth_action")) {
			outState.putString("auth_action", intent.getStringExtra("auth_action"));
		}

		if (getIntent().hasExtra("choice")) {
			outState.putString("choice", intent.getStringExtra("choice"));
		}

		outState.putBoolean("didLeaveApp", didLeaveApp);

		outState.putString("MODE", mode);

		outState.putString("environment", environment);

		outState.putString("event_oid", selectedEventOid);

		if (DEBUG) {
			CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
		}
	}
}
