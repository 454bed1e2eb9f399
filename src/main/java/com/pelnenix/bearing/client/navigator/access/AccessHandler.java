package com.pelnenix.bearing.client.navigator.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment.DialogOnClickListener;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.NavigationType;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This should be opened in the context of an activity. It will be opened if an access restriction causes us to
 * prevent the user from accessing a certain content item. Some of these preliminary checks may need to query the
 * server and, therefore, not be able to determine the result immediately. In that case, this will show a progress
 * spinner until it figures it out.
 */
public class AccessHandler extends Fragment {
    private static final String TAG = AccessHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ACCESS_HANDLER;

    private SmallProgressDialog progressSpinner;
    private final Handler handler = new Handler();

    private boolean performLastAction;
    private String lastUrlAccessed;
    private LaunchItem lastLaunchItemAccessed;
    private NavigationAccessController navigationAccessController;
    /**
     * Listener of the most recent access dialog; held only in memory and reattached in
     * onActivityCreated.
     */
    private DialogOnClickListener lastDialogListener;

    //make sure the handleAccessToView method isn't reenterant.
    private AtomicBoolean queued = new AtomicBoolean();

    /**
     * If this value is true, then the last action will be performed when completeLastAction is called. If not,
     * the activity will just return to where it was
     */
    public void setPerformLastAction(boolean value) { performLastAction = value; }
    public boolean getPerformLastAction() { return performLastAction; }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on start and removed on stop, so progress broadcasts sent while the fragment
        // is stopped show no spinner.
        registerReceiver(mReceiver);

        // Re-checks access rights every time the fragment starts, but passes false so starting
        // never completes the last action.
        onUserUpdated(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps lastDialogListener and the other fields across rotation.
        // The listener is never written to the bundle, so onActivityCreated depends on this to
        // reattach it.
        setRetainInstance(true);

        // With a retained instance onCreate is skipped on rotation, so these values are restored
        // only when the fragment itself is recreated; the dialog listener is not among them.
        if (savedInstanceState != null) {
            lastLaunchItemAccessed = savedInstanceState.getParcelable(
                    "lastLaunchItemAccessed");

            lastUrlAccessed = savedInstanceState.getString("lastUrlAccessed");
            performLastAction = savedInstanceState.getBoolean("performLastAction");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assign the delegate to the last dialog instance that was open before an orientation change
        Fragment fragment = getActivity().getSupportFragmentManager().
                findFragmentByTag("alertDialog");

        // Only a dialog tagged "alertDialog" is reattached; dialogs under other tags such as
        // "joinAttendeeList" or "myBadgeDialog" are not looked up.
        if (fragment instanceof AlertDialogFragment && lastDialogListener != null) {
            AlertDialogFragment alertDialogFragment = (AlertDialogFragment) fragment;
            alertDialogFragment.setDelegate(lastDialogListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // lastDialogListener is not saved here; it survives rotation only through the retained
        // instance.
        outState.putString("lastUrlAccessed", lastUrlAccessed);
        outState.putParcelable("lastLaunchItemAccessed", lastLaunchItemAccessed);
        outState.putBoolean("performLastAction", performLastAction);
    }

    private void registerReceiver(BroadcastReceiver receiver){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.networkActionStarted");
        intentFilter.addAction("com.pelnenix.networkActionFinished");
        intentFilter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DEBUG) {
                CCLogger.log(TAG, "onReceive: ", String.format("action = (%s)", action));
            }

            if("com.pelnenix.networkActionStarted".equals(action)) {
                // Each started broadcast creates and shows a new spinner, held in this field until
                // a finished broadcast dismisses it.
                progressSpinner = new SmallProgressDialog();

                //Optional Title passed in by the starting intent - if not, default is shown in the dialog view.
                String title = intent.getStringExtra("title");
                if (!TextUtils.isEmpty(title)) {
                    progressSpinner.setTitle(title);
                }

                progressSpinner.show(getFragmentManager(), "progress_indicator");
            }
            else if ("com.pelnenix.networkActionFinished".equals(action)) {
                // A finished broadcast without a preceding start, or a repeated one, does nothing.
                if (progressSpinner != null) {
                    progressSpinner.dismiss();
                    progressSpinner = null;
                }
            }
            else if ("com.pelnenix.userUpdated".equals(action)) {
                onUserUpdated(true);
            }
        }
    };

    /**
     * Core access model of the navigation system once we've isolated the set of navigation url's
     * @return The access status when the dialog is created. For some actions this must be determined
     * from the dialog itself. We can override that below.
     */
    public NavigationAccessController.AuthenticationAction handleAccess(SyncableAction syncableAction,
                                                                        AccessDialogBuilder.SyncableActionHandler syncableActionHandler,
                                                                        String url,
                                                                        Bundle arguments) {
        // Returns PROCEED_TO_CONTENT when no dialog is needed. A dialog type not listed in the
        // switch below also leaves the action unchanged.
        boolean authenticated = AuthenticationHelper.isAuthenticated();
        boolean userRemovedFromEvent = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
        NavigationAccessController.AuthenticationAction action = NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;

        DialogFragment dialog = getDialogForSyncableAction(syncableAction, syncableActionHandler, url, arguments, authenticated, userRemovedFromEvent);

        if (dialog != null) {
            dialog.show(getFragmentManager(), "alertDialog");

            // The cast requires getDialogForSyncableAction, including any override, to return an
            // AccessDialog; any other non-null DialogFragment throws ClassCastException here.
            AccessDialog extendedDialog = (AccessDialog) dialog;

            //Some of these require additional steps in order to know whether or not to proceed with the syncable action.
            //For instance....login triggers a dialog which may trigger more action.  We mark this such that the caller
            //will know not to proceed with the syncable action they were attempting.
            switch (extendedDialog.getType()) {

                case LOGIN_TO_SYNC:
                    action = NavigationAccessController.AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED;
                    break;

                case LOGIN:
                    action = NavigationAccessController.AuthenticationAction.MUST_LOGIN_TO_PROCEED;
                    break;

                case ACCESS_REVOKED_RESTRICTED_ACCESS:
                case ACCESS_REVOKED:
                    action = NavigationAccessController.AuthenticationAction.REMOVED_FROM_EVENT;
                    break;
            }
        }

        return action;

    }

    /**
     * Login takes precedence: an unauthenticated user always gets the login dialog, even if also
     * removed from the event. A removed user is blocked only for the five actions listed; other
     * actions get null and proceed.
     */
    protected DialogFragment getDialogForSyncableAction(SyncableAction syncableAction,
                                                        AccessDialogBuilder.SyncableActionHandler syncableActionHandler,
                                                        String url,
                                                        Bundle arguments,
                                                        boolean authenticated,
                                                        boolean userRemovedFromEvent) {

        DialogFragment dialog = null;

        //Authentication is always required
        if (!authenticated) {

            // The sync key selects the dialog: a null or empty key gives the plain LOGIN dialog,
            // any other a LOGIN_TO_SYNC dialog for that key.
            dialog = getLoginDialog(syncableAction.getSyncKey(), url, arguments, syncableActionHandler);

        } else if (userRemovedFromEvent) {

            switch (syncableAction) {
                case SHARE_CONTACT:
                case EXPORT:
                case PHOTO:
                case CHECK_IN:
                case SEND_MESSAGE:
                    dialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS, null);
                    break;

            }

        }

        return dialog;
    }

    /**
     * Core access model of the navigation system once we've isolated the set of navigation url's
     * @param urlString
     * @param launchItem
     * @return The access status when the dialog is created. For some actions this must be determined
     * from the dialog itself. We can override that below.
     */
    public NavigationAccessController.AuthenticationAction handleAccessToView(String urlString, LaunchItem launchItem) {

        // Returns null and shows or opens nothing when another call already holds the navigation
        // lock, so callers must handle a null action.
        NavigationAccessController.AuthenticationAction action = null;

        if (checkNavigationLock(urlString)) {
            if (navigationAccessController == null) {
                navigationAccessController = new NavigationAccessController();
            }
            action = navigationAccessController.getAuthenticationAction(urlString, getActivity(), launchItem);

            if (action == NavigationAccessController.AuthenticationAction.MUST_BE_INVITED_TO_PROCEED) {
                // Registration runs asynchronously; MUST_BE_INVITED_TO_PROCEED is returned at once
                // and the outcome is handled in verifyAttendee, which navigates again once
                // registered, so the lock is released first.
                clearNavigationLock();
                verifyAttendee(urlString, launchItem);
            // If My Badge feature is enabled, then don't show My Badge dialog for
            // Anonymous users or users that are removed from that event
            } else if (urlString.startsWith("nx://myBadge") && ApplicationSettings.isFeatureEnabled("lead_retrieval") &&
                    action != NavigationAccessController.AuthenticationAction.MUST_LOGIN_TO_PROCEED &&
                    action != NavigationAccessController.AuthenticationAction.REMOVED_FROM_EVENT) {
                // Shown only when lead retrieval is on and the user is neither anonymous nor
                // removed; those users fall through to the login or revoked dialog below.
                MyBadgeDialogFragment myBadgeDialog = new MyBadgeDialogFragment();
                myBadgeDialog.show(getFragmentManager(), "myBadgeDialog");
                clearNavigationLock();
            } else {
            	// If the action is on a click url, we always want to bounce to login if a user is not logged in
                if (action == NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT &&
                		NavigationType.isClickUrl(urlString) &&
                		!AuthenticationHelper.isAuthenticated()) {
                	// Only PROCEED_TO_CONTENT is overridden, so a click url still requires login
                	// even when the controller would let the user through.
                	action = NavigationAccessController.AuthenticationAction.MUST_LOGIN_TO_PROCEED;
                }
                AccessDialogBuilder dialogBuilder = generateDialogBuilder(urlString, launchItem, action);
                final DialogFragment dialog;
                // Reset before building, so a later rotation cannot reattach an earlier dialog's
                // listener when this path shows no dialog.
                lastDialogListener = null;

                if(dialogBuilder != null) {
                    dialog = dialogBuilder.build();
                    lastDialogListener = dialogBuilder.getOnClickDelegate();
                } else {
                    dialog = null;
                }

                // In this branch the lock is released after this block on every path, including a
                // null activity or a shown dialog. When called off the UI thread, that release can
                // come before the posted runnable runs, and the runnable clears the lock again
                // itself.
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    if (dialog == null) {
                        //navigate on the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearNavigationLock();
                                // The lock is cleared before this check, so a fragment that is no
                                // longer resumed drops the navigation without leaving the lock
                                // held.
                                if (isResumed()) {
                                    Bundle arguments = null;

                                    // Only ACTIVITY urls get the active event as an argument;
                                    // other types open with null arguments.
                                    if (NavigationType.typeForUrl(urlString).equals(NavigationType.ACTIVITY)) {
                                        arguments = new Bundle();
                                        arguments.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(getActivity()));
                                    }
                                    // Under the updated schedule format, a schedule url is started
                                    // for a result with request code 50 instead of through
                                    // openUrl; the arguments built above go along.
                                    if(ApplicationSettings.isFeatureEnabled("updated_schedule_format") && urlString.startsWith("nx://mySchedule") &&
                                       Event.isFeatureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT)){
                                       Intent clearAndLaunchIntent = Navigator.getInstance().getIntentForUrl(urlString, getActivity(), -1, arguments);
                                       getActivity().startActivityForResult(clearAndLaunchIntent, 50);
                                    }
                                    else if(ApplicationSettings.isFeatureEnabled("updated_schedule_format") &&
                                            !(getActivity() instanceof EventGuideController) ) {
                                        boolean shouldLaunchUrlAsActivity = false;

                                        //First check if the current activity was launched from a main menu or link. In that case we will just get the intent for the urlString
                                        if (getActivity() instanceof Navigator.NxUrlDefined){
                                            //Now check if the current activity is headed to the same place as the urlString. In that case we will clear the fragment stack
                                            Uri currentScreenUri = ((Navigator.NxUrlDefined)getActivity()).getNxUrl();
                                            Uri destinationUri = EventContentProvider.urlToUri(urlString, ActiveEventHelper.getActiveEvent(AccessHandler.this));

                                            // When the current screen already shows the
                                            // destination, only its fragment stack is cleared and
                                            // no new activity is started.
                                            if (destinationUri.equals(currentScreenUri)) {
                                                Navigator.clearFragmentStack(getActivity());
                                                return;
                                            } else {
                                                shouldLaunchUrlAsActivity = false;
                                            }

                                        } else if (shouldLaunchUrlAsActivity) {
                                            //NOOP
                                        }
                                        Event activeEvent = ActiveEventHelper.getActiveEvent(AccessHandler.this);
                                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of
                                        // the target in the back stack and closes the activities
                                        // above it, instead of stacking another copy. This path is
                                        // taken only outside EventGuideController.
                                        Intent clearAndLaunchIntent = Navigator.getInstance().getEventLaunchIntent(getActivity(), activeEvent, urlString, Intent.FLAG_ACTIVITY_CLEAR_TOP, null, true);
                                        getActivity().startActivity(clearAndLaunchIntent);
                                    }
                                    else {
                                        Navigator.getInstance().openUrl(urlString, getActivity(), -1, arguments);
                                    }

                                }
                            }
                        });
                    } else {
                        dialog.show(activity.getSupportFragmentManager(), "alertDialog");
                    }
                }

                //Just in case we failed at the thread switcher...
                clearNavigationLock();
            }
        }

        return action;
    }

    /** atomically see if we can navigate
     *
     * Prevents use of this class during navigation
     *
     * note you must call clearNavigationLock if returning true.
     * @param url
     * @return true if we can navigate, false otherwise.
     */
    private boolean checkNavigationLock(String url) {
        boolean canNavigate = false;

        //check to see if we are already processing a response
        if (queued.get()) {
            String message = "called to navigate to %s but we are already navigating. ";
            CCLogger.warn(TAG, "handleAccessToAccountSettings: ", String.format(message,url));
        } else {
            //not processing, we can navigate.
            queued.set(true);
            canNavigate = true;
        }

        return canNavigate;
    }

    private void clearNavigationLock() {
        queued.set(false);
    }

    /**
     * Handle access to acount settings subview. If the user has no
     * user profiles, the activity will continue to the subview. Otherwise
     * it updates the user and, if the credentials are pending or merged,
     * proceeds to the subview; else it shows the popup asking the user
     * to sign up or login.
     */
    public void handleAccessToAccountSettings(final String url, final Context activity) {
        // Without user profiles the url opens directly, bypassing both the lock and the user
        // update.
        if (User.getInstance().hasUserProfiles()) {
            // A busy lock drops the call without a message; once taken, the lock is released in
            // onPostExecute or onCancelled.
            if (checkNavigationLock(url)) {
                //get the user profiles.
                AsyncTask<Void, Void, User.Status> updateUserThread = new NamedAsyncTask<Void, Void, User.Status>() {

                    @Override
                    protected void onPreExecute() {
                        startProgressDialog();
                    }

                    @Override
                    protected User.Status doNamedInBackground(Void... voids) {
                        // Blocking refresh, run on the pool thread; the credential status is read
                        // only after it finishes.
                        User.getInstance().updateSynchronously();
                        User.Status status = User.getInstance().getCredentialStatus();
                        return status;
                    }

                    @Override
                    protected void onCancelled(User.Status status) {
                        super.onCancelled(status);
                        clearNavigationLock();
                    }

                    @Override
                    protected void onPostExecute(User.Status status) {
                        // Released before any dialog is shown, so the user's choice can start a
                        // new navigation.
                        clearNavigationLock();
                        // Dismiss progress dialog
                        stopProgressDialog();
                        // Pending or merged credentials go straight to the url; every other status
                        // shows the sign-up or login dialog.
                        if (status != User.Status.pending && status != User.Status.merged) {

                            lastDialogListener = new DialogOnClickListener() {
                                public void doPositiveClick(AlertDialogFragment dialogFragment) {
                                    try {

                                        // The positive button passes this fragment's own
                                        // arguments; the negative button below passes none.
                                        AuthenticationHelper.redirectToLoginPage(dialogFragment.getActivity(), url, getArguments(), true, true);

                                        setPerformLastAction(true);

                                    } catch (Exception e) {

                                        CCLogger.error(TAG, "getOnClickDelegate", "SignUpOrLoginWithCCUser.DialogOnClickDelegate():doPositiveClick: Error - unable to signup", e);
                                    }
                                }

                                public void doNegativeClick(AlertDialogFragment dialogFragment) {
                                    try {

                                        AuthenticationHelper.redirectToLoginPage(getActivity(), url, null);

                                        setPerformLastAction(true);

                                    } catch (Exception e) {

                                        CCLogger.error(TAG, "getOnClickDelegate", "SignUpOrLoginWithCCUser.DialogOnClickDelegate():doNegativeClick: Error - unable to signin", e);
                                    }
                                }
                            };

                            AccessDialog signupOrLoginWithCCUserDialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.SIGN_UP_OR_LOGIN_WITH_CC_USER, lastDialogListener);

                            if (signupOrLoginWithCCUserDialog != null) {
                                signupOrLoginWithCCUserDialog.show(getActivity().getSupportFragmentManager(), "alertDialog");
                            }
                        } else {
                            Navigator.getInstance().openUrl(url);
                        }
                    }
                };
                // Runs on the thread pool rather than the default serial executor, so it is not
                // queued behind other AsyncTasks.
                updateUserThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            Navigator.getInstance().openUrl(url, activity);
        }
    }

    protected AccessDialogBuilder generateDialogBuilder(String urlString,
                                                        LaunchItem launchItem,
                                                        NavigationAccessController.AuthenticationAction action) {

        if (DEBUG) {
            CCLogger.log(TAG, "generateDialogBuilder", String.format("urlString = %s, action = %s, launchItem = %s", urlString, action, launchItem));
        }
        AccessDialogBuilder dialogBuilder = null;

        // Actions not listed here, including PROCEED_TO_CONTENT, yield a null builder, which makes
        // handleAccessToView navigate directly.
        switch (action) {

            case MUST_LOGIN_TO_PROCEED:
                dialogBuilder = getLoginDialog(launchItem != null ? "nx://home" : urlString, null);
                break;

            case OPTIONALLY_REGISTER_TO_PROCEED:

                // Once this setting is on, the builder stays null and navigation proceeds without
                // asking again.
                if (!EventSetting.settingEnabledForKey("didAskUserToJoinAttendee")) {
                    dialogBuilder = getOptionallyRegisterDialog(urlString, null, true, null);
                }
                break;

            case MUST_REGISTER_TO_PROCEED:

                dialogBuilder = getMustRegisterDialog(urlString, getActivity());
                break;

            case REMOVED_FROM_EVENT:
                dialogBuilder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS);
                break;
        }

        return dialogBuilder;
    }

    /**
     * Redirect only for unauthenticated users, and then unless the prompt was already shown in an
     * optional context. For example, optional=true with the prompt shown gives false;
     * optional=false gives true whether or not it was shown.
     */
    protected static boolean needsRedirect(boolean optional, String key) {
        boolean needsRedirect = false;
        if (!AuthenticationHelper.isAuthenticated()) {
            boolean shownLoginPrompt = AppSetting.settingEnabledForKey(key);
            // Equivalent to !shownLoginPrompt || !optional.
            if ((shownLoginPrompt && !optional) || !shownLoginPrompt) {
                needsRedirect = true;
            }
        }
        return needsRedirect;
    }

    /**
     * Shows the login dialog if necessary.
     *
     * @param optional     If {@code true}, this function is being called in an optional context,
     *                     and should only redirect to the login page if the user has not yet been
     *                     asked to login (i.e., the user has not been shown the login prompt and
     *                     has dismissed it once before).
     * @param key          The type of message the user will see, which determines which setting will
     *                     be affected by the user's decision and which setting needs to be checked
     *                     before deciding to display the dialog.
     * @param url          The url that needs authentication
     * @param arguments    The arguments to the url
     * @return Whether the dialog was shown.
     */
    public boolean redirectToLoginPage(boolean optional, String key, String url, Bundle arguments) {
        return redirectToLoginPage(optional, key, url, arguments, null);
    }

    /**
     * Returns true only when a dialog was actually shown; an authenticated user never gets one.
     */
    public boolean redirectToLoginPage(boolean optional, String key, String url, Bundle arguments, AccessDialogBuilder.SyncableActionHandler syncableActionHandler) {
        boolean dialogShown = false;
        if (needsRedirect(optional, key)) {
            DialogFragment dialog = getLoginDialog(key, url, arguments, syncableActionHandler);
            if (dialog != null) {
                dialog.show(getFragmentManager(), "alertDialog");
                dialogShown = true;
            }
        }
        return dialogShown;
    }

    /**
     * Sets lastDialogListener as a side effect, so this builder's listener is the one reattached
     * after rotation.
     */
    protected AccessDialogBuilder getLoginDialog(final String urlString, final Bundle arguments) {
        AccessDialogBuilder dialogBuilder = new AccessDialogBuilder.Login(urlString, arguments);
        dialogBuilder.setOnClickDelegate(new DialogOnClickListener() {
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                try {
                    
                    redirectToLoginPage(getActivity(), urlString, arguments);
                    
                    // After login the last action is repeated.
                    setPerformLastAction(true);
                } catch (Exception e) {

                    CCLogger.error(TAG, "getOptionallyRegisterDialog", "Exception occurred while saving user as attendee", e);
                }
            }
        });
        lastDialogListener = dialogBuilder.getOnClickDelegate();
        return dialogBuilder;
    }

    /**
     * Builds the login dialog.
     *
     * @param key          The type of message the user will see, which determines which setting will
     *                     be affected by the user's decision and which setting needs to be checked
     *                     before deciding to display the dialog.
     * @param url          The url that needs authentication
     * @param arguments    The arguments to the url
     * @return The dialog to show.
     */
    protected DialogFragment getLoginDialog(final String key, final String url, final Bundle arguments, final AccessDialogBuilder.SyncableActionHandler actionHandler) {

        DialogFragment dialog;

        if (TextUtils.isEmpty(key)) {
            lastDialogListener = new DialogOnClickListener() {
                public void doPositiveClick(AlertDialogFragment dialogFragment) {
                    try {

                        redirectToLoginPage(getActivity(), url, arguments);

                        // Unlike the builder-based login dialog, this one does not repeat the last
                        // action after login.
                        setPerformLastAction(false);
                    } catch (Exception e) {

                        CCLogger.error(TAG, "getLoginDialog", "Exception occurred while saving user as attendee", e);
                    }
                }
            };

            dialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.LOGIN, lastDialogListener);
        } else {

            lastDialogListener = new DialogOnClickListener() {
                public void doPositiveClick(AlertDialogFragment dialogFragment) {
                    try {
                        //redirect to login only when syncableActionHandler was not triggered.
                        boolean syncableActionTriggered = false;

                        if (actionHandler != null) {
                            // A handler returning true has taken over the action, so no login
                            // redirect follows.
                            syncableActionTriggered = actionHandler.onPositiveButtonClick();
                        }

                        if (!syncableActionTriggered) {
                            redirectToLoginPage(getActivity(), url, arguments);
                        }
                    } catch (Exception e) {

                        CCLogger.error(TAG, "showOptionallyLoginDialog", "Exception occurred while saving user as attendee", e);
                    }
                }
            };

            AccessDialogBuilder accessDialogBuilder = new AccessDialogBuilder.LoginToSync(key, url, arguments, lastDialogListener);

            dialog = accessDialogBuilder.build();
        }

        return dialog;
    }


    /**
     * Tries to register the user as an attendee. On success the navigation is retried, otherwise the
     * matching access dialog or a connection error is shown.
     */
    private void verifyAttendee(final String urlString, final LaunchItem launchItem) {
        RegisterAttendeeHelper registerAttendeeHelper = new RegisterAttendeeHelper() {
            @Override
            public void didStart() {
                if (DEBUG) { CCLogger.log(TAG, "didStart: "); }

                //show the progress dialog
                startProgressDialog(getString(R.string.message_checking_access));
            }

            @Override
            protected void didFinish() {
                if (DEBUG) { CCLogger.log(TAG, "didFinish: "); }

                //dismiss the progress dialog
                stopProgressDialog();

                //they're in now
                handleAccessToView(urlString, launchItem);
            }

            @Override
            protected void didFail(final HubError error) {
                CCLogger.warn(TAG, "didFail: " + error);
                //data service failing isn't the same as access lost.  we need to show the advisory or invite dialog re their (now retained) authentication status.
                //dismiss the progress dialog
                stopProgressDialog();

                //show the proper dialog
                //must delay dismiss and presentation of access dialog.
                handler.postDelayed(new Runnable() {
                    // Runs 200 ms after the dismiss broadcast; the block check is made when it
                    // runs, not when the error arrived.
                    @Override
                    public void run() {
                        //show alert for access lost
                        if (User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid())) {
                            AccessDialog accessDialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS, null);
                            if (accessDialog != null) {
                                accessDialog.show(getFragmentManager(), "alertDialog");
                            }
                        } else if (!error.getStatusCode().equals(HubError.HubErrorCode.DEVICE_OFFLINE)) {
                            // For a user who is not blocked, any error other than DEVICE_OFFLINE
                            // leads to the invite or request-access dialog.
                            showIWasInvitedOrRequestAccessDialog(launchItem != null ? "nx://home" : urlString, null, getActivity());
                        } else {
                            //the device is offline, tell them to try again later.
                            Toast.makeText(getActivity(), R.string.cc_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, 200);
            }
        };

        registerAttendeeHelper.registerAttendee(true);
    }

    /**
     * Shows the alert that either the user has been invited to the event but has not yet logged in to an account
     * that is associated with the invitee's email, or has an account with the system but has not yet requested access
     * to this event.
     *
     * @param urlString    The url that needs authentication
     * @param arguments    The arguments to the url
     * @param context The activity that generated the access lost alert message.
     */

    public void showIWasInvitedOrRequestAccessDialog(final String urlString, final Bundle arguments, final Context context) {
        lastDialogListener = new DialogOnClickListener() {
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                try {

                    RequestInviteDialog requestInviteDialog = new RequestInviteDialog();
                    requestInviteDialog.initListener(getActivity());
                    requestInviteDialog.show(getActivity().getSupportFragmentManager(), "alertDialog");

                } catch (Exception e) {

                    CCLogger.error(TAG, "getOnClickDelegate", "SwitchAccountOrRequestAccess.DialogOnClickDelegate():doNegativeClick: Error - unable to request invite to event", e);
                }
            }

            public void doNegativeClick(AlertDialogFragment dialogFragment) {
                // The last action is repeated once the user has logged in.
                redirectToLoginPage(getActivity(), urlString, arguments, false, true);
                setPerformLastAction(true);

            }
        };

        AccessDialog requestInviteDialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS, lastDialogListener);

        if (requestInviteDialog != null) {
            requestInviteDialog.show(getFragmentManager());
        }
    }


    private void startProgressDialog() {
        startProgressDialog(null);
    }


    private void startProgressDialog(String title) {
        // Progress is shown through this fragment's own receiver, so nothing appears while it is
        // stopped.
        Intent intent = new Intent("com.pelnenix.networkActionStarted");
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private void stopProgressDialog() {
        Intent intent = new Intent("com.pelnenix.networkActionFinished");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * Builds the dialog that offers to join the event's attendee list. On success the url is opened,
     * on failure the registration error is handled.
     */
    protected AccessDialogBuilder getOptionallyRegisterDialog(final String urlString, final Bundle arguments, boolean showNextActions, DialogOnClickListener externalDelegate) {

        return new OptionallyRegisterAsAttendeeBuilder(urlString, arguments, getActivity(), showNextActions, externalDelegate, new FinishAction() {
            @Override
            public void finishedWithSuccess() {
                Toast.makeText(getActivity(), R.string.attendee_directory_joined_attendee_list_toast, Toast.LENGTH_LONG).show();

                if (!StringUtility.isNullOrEmpty(urlString)) {
                    Navigator.getInstance().openUrl(urlString, getActivity());
                }
            }

            @Override
            public void finishedWithFailure(HubError error) {
                handleRegistrationFailure(error);
            }
        });
    }

    protected AccessDialogBuilder getMustRegisterDialog(final String urlString, Context context) {
        return new MustRegisterAsAttendeeBuilder(urlString, null, context, new FinishAction() {
            @Override
            public void finishedWithSuccess() {
                Toast.makeText(getActivity(), R.string.attendee_directory_joined_attendee_list_toast, Toast.LENGTH_LONG).show();

                if (!StringUtility.isNullOrEmpty(urlString)) {
                    Navigator.getInstance().openUrl(urlString, getActivity());
                }
            }

            @Override
            public void finishedWithFailure(HubError error) {
                handleRegistrationFailure(error);
            }
        });
    }

    private void handleRegistrationFailure(HubError error) {
        // if the activity is not valid anymore, just return.
        if (getActivity() == null || getActivity().isFinishing()) {
            // Callbacks can arrive after the activity has gone; toast and dialog are then skipped.
            return;
        }

        // If the device is offline, just show a toast message
        if (error.getStatusCode().equals(HubError.HubErrorCode.DEVICE_OFFLINE)) {
            Toast.makeText(getActivity(), R.string.cc_connection_error, Toast.LENGTH_LONG).show();

        } else if (error.getStatusCode().equals(HubError.HubErrorCode.ERROR_PROCESSING_ITEM) ||
                error.getStatusCode().equals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST)) {
            //check this based on if they are no longer an attendee of the event.
            if (User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid())) {

                // For these two codes an alert appears only when the user is now blocked; other
                // codes, and users who are not blocked, get no feedback.
                AlertDialogFragment alertDialogFragment = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.ACCESS_REVOKED, null);
                if (alertDialogFragment != null) {
                    alertDialogFragment.show(getFragmentManager(), "alertDialog");
                }
            }
        }
    }

    public void showJoinAttendeeListDialog(String urlString, Bundle arguments, DialogOnClickListener delegate) {
        // showNextActions is false here; the "joinAttendeeList" tag keeps the dialog out of the
        // listener reattachment in onActivityCreated.
        AccessDialogBuilder dialogBuilder = getOptionallyRegisterDialog(urlString, arguments, false, delegate);
        DialogFragment dialog = dialogBuilder.build();
        if (dialog != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "joinAttendeeList");
        }
    }

    /** This will perform an action that occurred prior to an access lock. */
    public void completeLastAction() {
        // While the user is updating, the flag is left set, so a later call can still complete the
        // action.
        if(User.getInstance().isUpdating()) {
            CCLogger.verbose(TAG, "completeLastAction: ", "skipping complete last action call during user update.");
        } else if (getPerformLastAction()) {
            // Both the url and the item must have been saved; the flag is reset even when nothing
            // was saved.
            if (lastLaunchItemAccessed != null && lastUrlAccessed != null) {
                handleAccessToView(lastUrlAccessed, lastLaunchItemAccessed);
            }

            setPerformLastAction(false);
        }
    }

    public void saveLastItem(String urlString, LaunchItem launchItem) {
        lastUrlAccessed = urlString;
        lastLaunchItemAccessed = launchItem;
    }

    /** clear this AccessHandler to be used in a navigation event. */
    public void clear() {
        lastUrlAccessed = null;
        lastLaunchItemAccessed = null;
    }

    /**
     * Whether the access rights changed dialog has already been shown.
     */
    private boolean didShowRightsChangeDialog(){
        return EventSetting.settingEnabledForKey("userAccessRightsChanged");
    }

    /**
     * Records whether the access rights changed dialog has been shown.
     */
    public static void setShowRightsChangeDialogSetting(boolean settingEnabled){
        if(DEBUG)
            CCLogger.log(TAG, "setShowRightsChangeDialogSetting", String.format("value = %s", settingEnabled));

        // Stored as "1" or "0" under the event-level setting read by didShowRightsChangeDialog.
        String settingEnabledString = settingEnabled ? "1": "0";
        EventSetting.saveSettingValueForName(settingEnabledString, "userAccessRightsChanged", true);
    }

    /**
     * If the user's access rights to the selected event changed, shows the matching alert. Otherwise, as long as
     * the user isn't blocked, resets the rights changed setting and optionally completes the last action.
     * @return Whether an alert was shown.
     */
    public boolean onUserUpdated(boolean completeLastAction) {
        boolean rightsChanged = false;

        //only need to do this if the user is authenticated.
        if (AuthenticationHelper.isAuthenticated() && showAccessChanged()) {
             Event selectedEvent = Event.getSelectedEvent();

            if(selectedEvent != null) {

                boolean isAttendee = User.getInstance().isAssociatedWithEvent(selectedEvent.getOid());
                boolean isAdminOrOrganizer = User.getInstance().isOrganizerForEvent(selectedEvent.getOid()) || User.getInstance().isAdmin();

                if (DEBUG) {
                    CCLogger.log(TAG, "onUserUpdated", String.format("isAttendee=%s isAdminOrOrganizer = %s", isAttendee, isAdminOrOrganizer));
                }

                DialogFragment dialogToShow = null;

                // Preview is checked before blocking, so a blocked event being previewed by a
                // non-organizer shows the preview dialog.
                if (selectedEvent.isPreview() && !isAdminOrOrganizer) {
                    //previewing an event as an attendee
                    AlertDialogFragment.DialogOnClickListener dialogListener = new AlertDialogFragment.DialogOnClickListener() {
                        @Override
                        public void doPositiveClick(AlertDialogFragment dialog) {
                            //We have to defer the teardown of the current eventGuideController until this dialog has been dismissed.
                            User.getInstance().deleteDissociatedPreviewEvents();

                            Navigator.getInstance().returnToEventDirectory(dialog.getActivity());
                        }
                    };

                    dialogToShow = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW, dialogListener);

                } else if (User.getInstance().isBlockedFromEvent(selectedEvent.getOid())) {
                    //fire the dialog
                    AlertDialogFragment.DialogOnClickListener dialogListener = new AlertDialogFragment.DialogOnClickListener() {
                        @Override
                        public void doPositiveClick(AlertDialogFragment dialog) {
                            //We have to defer the teardown of the current eventGuideController until this dialog has been dismissed.
                            Navigator.getInstance().openUrl("nx://home", dialog.getActivity());
                            User.getInstance().deleteDissociatedPreviewEvents();
                        }
                    };
                    dialogToShow = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.ACCESS_REVOKED, dialogListener);
                }

                if (dialogToShow != null) {
                    dialogToShow.show(getFragmentManager(), "alertDialog");
                    // Marks the alert as shown so showAccessChanged stops reporting a blocked
                    // event; the preview case ignores this flag and shows again each time.
                    AccessHandler.setShowRightsChangeDialogSetting(true);
                    rightsChanged = true;
                }
            }
        } else if(!User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid())) {
            //because our default is not to show this dialog.  as long as this event isn't showing as blocked anymore, we want to reset this setting.
            AccessHandler.setShowRightsChangeDialogSetting(false);

            // Reached when the user is unauthenticated or there is no change to report; the last
            // action is completed only here and only when the user is not blocked.
            if (completeLastAction) {
                completeLastAction();
            }
        }
        return rightsChanged;
    }

    /**
     * Should we show a dialog notifying the user that they can't see this event anymore?
     */
    public boolean showAccessChanged(){
        boolean showAccessChanged = false;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            boolean isAdminOrOrganizer = User.getInstance().isOrganizerForEvent(selectedEvent.getOid()) || User.getInstance().isAdmin();

            if ((selectedEvent.isPreview() && !isAdminOrOrganizer) ||
                (User.getInstance().isBlockedFromEvent(selectedEvent.getOid()) && !didShowRightsChangeDialog())) {
                // For example, a blocked user whose alert was already shown gives false; a
                // non-organizer previewing the event gives true every time.
                showAccessChanged = true;
            }
        }

        return showAccessChanged;
    }
}
