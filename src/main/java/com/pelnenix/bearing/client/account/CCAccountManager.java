/*
 * Drives sign-in through the Android system account list for one account type, keyed by the
 * build's cc_environment string. login either asks AccountManager for accounts with that feature
 * and shows AccountPickerDialogFragment, or opens AuthenticationController directly. Picking an
 * account leads to confirmCredentials; picking the add-account entry, or having no accounts, leads
 * to loginDirectly, which calls addAccount. These paths end in onLoginCompleted or onLoginFailed,
 * which share the static progress dialog set by confirmCredentials. getAccount matches stored
 * accounts by their "ident" user data for logout and validateLoginExists, and addAccountExplicitly
 * writes that data when an account is created.
 */
package com.pelnenix.bearing.client.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.StubUser;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.IOException;
import java.util.Arrays;

abstract public class CCAccountManager
{
    private static final String TAG = CCAccountManager.class.getSimpleName();
    /**
     * Gates only some verbose logs below; others, such as the cancel messages, are logged
     * regardless.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;


    /**
     * Progress dialog shown by confirmCredentials and dismissed by onLoginCompleted or
     * onLoginFailed; because it is static, a later confirmCredentials call replaces the reference
     * held by an earlier one.
     */
    private static SmallProgressDialog dialog;


    private static AccountManager getAccountManager()
    {
        // Resolved from the application context on each call rather than from the calling
        // activity, and never cached.
        return AccountManager.get(ApplicationDelegate.getContext());
    }


    // --------------------------------------------------------------------------
    // Configuration Getters
    // --------------------------------------------------------------------------

    protected static String getAccountType()
    {
        // Every lookup, add and picker query here uses this one type, so accounts of any other
        // type never appear.
        return "com.pelnenix.login.android";
    }

    protected static String[] getFeatures()
    {
        // One-element array holding the environment name; addAccountExplicitly stores the same
        // string as a user-data key.
        return new String[]{ApplicationDelegate.getContext().getString(R.string.cc_environment)};
    }

    static void promptAccountsWithFeature(AccountManagerCallback<Account[]> callback, String... features)
    {
        AccountManager mgr = getAccountManager();

        if (DEBUG)
        {
            CCLogger.verbose(TAG, "promptAccountsWithFeature: ", Arrays.toString(features));
        }

        // Asynchronous: AccountManager asks the authenticator which accounts of this type have all
        // the given features and hands the array to callback; with a null handler the callback
        // runs on the main thread.
        mgr.getAccountsByTypeAndFeatures(getAccountType(), features, callback, null);
    }


    // --------------------------------------------------------------------------
    // Login with select account dialog, confirm, and callback
    //      - includes entry points for provisional login
    // --------------------------------------------------------------------------

    /**
     * This is the entry point to logging in from a generic CC app.
     *
     * @param signUp          Starts the sign-up flow instead of the log-in flow.
     * @param skipNativeAuth  Skips the system account picker and opens the authentication controller directly.
     */
    public static void login(final boolean signUp, final boolean switchAccount,
                             boolean skipNativeAuth, final String eventOid, final FragmentActivity activity)
    {
        // prompt account picker that fetches all accounts with the same account type
        if (!skipNativeAuth)
        {
            // The picker path hands signUp and switchAccount on to onAccountsFetch; eventOid is
            // used only by the direct path below.
            promptAccountsWithFeature(new AccountManagerCallback<Account[]>()
                        {
                            @Override
                            public void run(AccountManagerFuture<Account[]> resultFuture)
                            {
                                try
                                {
                                    onAccountsFetch(resultFuture.getResult(), signUp, switchAccount, activity);
                                }
                                catch(OperationCanceledException e)
                                {
                                    // A user cancel is only logged, so no failure dialog appears.
                                    CCLogger.verbose(TAG, "login: ", "login action canceled.");
                                }
                                catch (IOException | AuthenticatorException e)
                                {
                                    e.printStackTrace();
                                    // IO or authenticator errors clear the stored token info and
                                    // show the failure dialog through onLoginFailed.
                                    onLoginFailed(activity);
                                }
                            }
                        }, ApplicationDelegate.getContext().getString(R.string.cc_environment)
            );
        }
        else
        {
            // Direct path: the calling activity gets the outcome in onActivityResult with request
            // code 200, and MODE is from_event whatever signUp is.
            Intent i = new Intent(activity, AuthenticationController.class);
            Bundle bundle = new Bundle();
            bundle.putString("auth_action", (signUp ? "signup" : "login"));
            bundle.putString("MODE", "from_event");

            if (eventOid != null)
            {
                bundle.putString("event_oid", eventOid);
            }

            bundle.putString("environment", ApplicationDelegate.getContext().getString(R.string.cc_environment));
            i.putExtras(bundle);
            activity.startActivityForResult(i, 200);
        }
    }

    private static void onAccountsFetch(Account[] accounts, boolean afterLogout, boolean fromEvent,
                                        FragmentActivity callingActivity)
    {
        // if any accounts exist, show the account picker.  otherwise, begin login flow directly.
        if (accounts.length > 0)
        {
            // The accounts travel as a parcelable array in the fragment arguments, so the picker
            // can rebuild them when the fragment is re-created.
            AccountPickerDialogFragment dialog = new AccountPickerDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArray("accountsKey", accounts);
            dialog.setArguments(bundle);
            dialog.show(callingActivity.getSupportFragmentManager(), "accountPickerDialog");
            CCLogger.verbose(TAG, "onAccountsFetch: ", "account exists.");
        }
        else
        {
            // With no accounts the picker is skipped; afterLogout true turns this into the sign-up
            // action, otherwise login, always in from_authenticator mode with no event.
            loginDirectly(afterLogout, false, null, callingActivity);
        }
    }

    // invokes android.accounts.AccountManager#addAccount to start login flow
    private static void loginDirectly(boolean afterLogout, boolean fromEvent, String eventOid, final FragmentActivity callingActivity)
    {
        // Options for the authenticator's addAccount; for example afterLogout true and fromEvent
        // false give auth_action "signup" and MODE "from_authenticator", with event_oid absent
        // when eventOid is null.
        Bundle addAccountOptions = new Bundle();
        addAccountOptions.putString("auth_action", (afterLogout ? "signup" : "login"));
        addAccountOptions.putString("MODE", (fromEvent ? "from_event" : "from_authenticator"));
        if (eventOid != null)
        {
            addAccountOptions.putString("event_oid", eventOid);
        }
        addAccountOptions.putString("environment", ApplicationDelegate.getContext().getString(R.string.cc_environment));

        final AccountManager mgr = getAccountManager();

        // Passing the activity lets AccountManager launch the authenticator's own screen; the
        // callback fires once that flow returns, on the main thread since the handler is null.
        mgr.addAccount(getAccountType(), "pelnenix_auth_token_type", getFeatures(), addAccountOptions, callingActivity,
                new AccountManagerCallback<Bundle>()
                {
                    @Override
                    public void run(AccountManagerFuture<Bundle> bundle)
                    {
                        CCLogger.verbose(TAG, "run: ", "login callback event");
                        try
                        {
                            Bundle result = bundle.getResult();
                            // The token sits inside a nested "user_auth_info" bundle in the
                            // result, and a null or empty token counts as a failed login.
                            final String token = result.getBundle("user_auth_info").getString("access_token");
                            if (TextUtils.isEmpty(token))
                            {
                                // Unlike the catch branches, a finishing activity skips
                                // onLoginFailed entirely here, so the stored tokenInfo setting is
                                // also kept.
                                if (!callingActivity.isFinishing())
                                {
                                    onLoginFailed(callingActivity);
                                }
                            }
                            else
                            {
                                final String method = result.getString("auth_method");
                                // The system-account sign-in runs off the main thread;
                                // onLoginCompleted then runs back on it, so the toast and
                                // broadcast come only after the sign-in call returns.
                                new AsyncTask<Void, Void, Void>()
                                {
                                    @Override
                                    protected Void doInBackground(Void... voids)
                                    {
                                        AuthenticationHelper.onLoginWithSystemAccount(token, method);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid)
                                    {
                                        super.onPostExecute(aVoid);
                                        onLoginCompleted(callingActivity);
                                    }
                                }.execute();
                            }
                        }
                        catch(OperationCanceledException e)
                        {
                            // A cancel from the authenticator screen is only logged, with no
                            // failure dialog.
                            CCLogger.verbose(TAG, "run: ", "login action canceled.");
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            onLoginFailed(callingActivity);
                        }
                        catch (AuthenticatorException e)
                        {
                            e.printStackTrace();
                            onLoginFailed(callingActivity);
                        }
                    }
                },
                null
        );
    }

    // --------------------------------------------------------------------------
    // Get Auth token and logout (remove account)
    // --------------------------------------------------------------------------

    public static String getAuthToken(Account account)
            throws AuthenticatorException, OperationCanceledException, IOException
    {
        AccountManager mgr = getAccountManager();
        // Blocks until the authenticator answers, so it must be called off the main thread; with
        // notifyAuthFailure true, AccountManager posts a notification and returns null when the
        // authenticator needs the user.
        return mgr.blockingGetAuthToken(account, "pelnenix_auth_token_type", true);
    }

    private static void confirmCredentials(final Account account, final FragmentActivity activity)
    {
        // Asks the authenticator to re-check the chosen account while the shared progress dialog
        // shows, then finishes login with the returned token in the background; success ends in
        // onLoginCompleted, and every other outcome ends in onLoginFailed.
        final AccountManager mgr = getAccountManager();
        Bundle confirmOptions = new Bundle();
        final BitmapDrawable drawable = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_default);

        dialog = SmallProgressDialog.showDialog(activity.getSupportFragmentManager());
        confirmOptions.putString("calling_app_name", activity.getString(R.string.app_display_name));
        mgr.confirmCredentials(account, confirmOptions, activity, new AccountManagerCallback<Bundle>()
        {
            @Override
            public void run(AccountManagerFuture<Bundle> bundle)
            {
                try
                {
                    Bundle result = bundle.getResult();
                    // A false KEY_BOOLEAN_RESULT means the credentials were not confirmed; a
                    // missing key also reads as false.
                    boolean flag = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    CCLogger.verbose(TAG, "confirmCredentials: ", "result=" + result);
                    if (flag)
                    {
                        // Here the token is read from the top level of the result, unlike the
                        // nested bundle in loginDirectly.
                        final String token = result.getString("access_token");
                        if (token != null)
                        {
                            new AsyncTask<Void, Void, Boolean>()
                            {
                                @Override
                                protected void onPreExecute()
                                {
                                    super.onPreExecute();
                                }

                                @Override
                                protected Boolean doInBackground(Void... voids)
                                {
                                    Boolean flag;
                                    try
                                    {
                                        // Runs on the background thread: a null bundle from
                                        // finishLoginWithToken counts as failure, and the user is
                                        // refreshed synchronously before the flag is set.
                                        Bundle extras =
                                                AuthenticationHelper.finishLoginWithToken(token,
                                                        ApplicationDelegate.getContext().getString(R.string.cc_environment),
                                                        activity, false);
                                        User.getInstance().updateSynchronously();
                                        flag = extras != null;
                                    }
                                    catch(IOException e)
                                    {
                                        CCLogger.error(TAG, "confirmCredentials: ", "login failed with message=" + e.getMessage());
                                        // Only an IOException whose message contains
                                        // "Unauthorized" removes the system account, so once
                                        // removal succeeds the picker no longer offers it; other
                                        // IO errors keep the account.
                                        if (e.getMessage() != null && e.getMessage().contains("Unauthorized"))
                                        {
                                            CCAccountManager.logout(account);
                                        }
                                        flag = false;
                                    }
                                    return flag;
                                }

                                @Override
                                protected void onPostExecute(Boolean result)
                                {
                                    super.onPostExecute(result);
                                    // Both branches above assign a Boolean, so unboxing result
                                    // here cannot meet null.
                                    if (result)
                                    {
                                        onLoginCompleted(activity);
                                    }
                                    else
                                    {
                                        onLoginFailed(activity);
                                    }
                                }
                            }.execute();
                        }
                        else
                        {
                            onLoginFailed(activity);
                        }
                    }
                    else
                    {
                        onLoginFailed(activity);
                    }
                }
                catch (OperationCanceledException | AuthenticatorException | IOException e)
                {
                    CCLogger.error(TAG, "run: ", e.getMessage());
                    // Any failure reading the confirm result, including a user cancel, shows the
                    // failure dialog.
                    onLoginFailed(activity);
                }
            }
        }, null);
    }

    protected static void logout(Account account)
    {
        AccountManager accountManager = getAccountManager();
        // Removal is asynchronous and its outcome is only logged; callers get no signal when it
        // finishes or fails.
        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>()
        {
            @Override
            public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture)
            {
                try
                {
                    boolean result = booleanAccountManagerFuture.getResult();
                    if (result)
                    {
                        if (DEBUG)
                        {
                            CCLogger.verbose(TAG, "run: ", "Logout: account successfully removed");
                        }
                    }
                    else
                    {
                        CCLogger.error(TAG, "run: ", "Logout: failed to remove account.");
                    }
                }
                catch(OperationCanceledException e)
                {
                    CCLogger.verbose(TAG, "run: ", "Logout: operation canceled");
                }
                catch (IOException e)
                {
                    CCLogger.error(TAG, "run: ", "Logout: ", e);
                }
                catch (AuthenticatorException e)
                {
                    CCLogger.error(TAG, "run: ", "Logout: ", e);
                }
            }
        }, null);
    }

    public static void logout(String ident)
    {
        // A null ident falls back to the signed-in user's ident inside getAccount; an unmatched
        // ident only logs a warning.
        Account userAccount = getAccount(ident);

        if (userAccount == null)
        {
            CCLogger.warn(TAG, "logout: ", "account not found");
        }
        else
        {
            logout(userAccount);
        }
    }

    // --------------------------------------------------------------------------
    // Account resolver
    //      - Finds account based on ident
    //        or default cached ident for login
    // --------------------------------------------------------------------------

    private static Account getAccount(String currentIdent)
    {
        AccountManager accountManager = getAccountManager();
        Account userAccount = null;
        // Scans all accounts of the type and returns the first whose "ident" user data equals the
        // ident, or null; for example ident "u1" with accounts A ("u0") and B ("u1") returns B.
        Account[] accounts = accountManager.getAccountsByType(getAccountType());

        if (currentIdent == null)
        {
            // Null means the current user; if that user has no ident, the empty check below
            // returns null without scanning.
            currentIdent = User.getInstance().getIdent();
        }

        if (TextUtils.isEmpty(currentIdent))
        {
            userAccount = null;
        }
        else if (accounts != null && accounts.length > 0)
        {
            // get account of current user
            for (Account account : accounts)
            {
                String ident = accountManager.getUserData(account, "ident");

                if (currentIdent.equals(ident))
                {
                    userAccount = account;
                    break;
                }
            }
        }

        return userAccount;
    }


    // --------------------------------------------------------------------------
    // UI and Cleanup
    // --------------------------------------------------------------------------

    private static void onLoginFailed(FragmentActivity context)
    {
        // Drops the stored "tokenInfo" setting and lets User reload its token info, so a failed
        // login keeps no stale token; this happens even when the activity is finishing.
        AppSetting setting = AppSetting.settingForName("tokenInfo");
        if (setting != null)
        {
            setting.delete();
            User.getInstance().updateAppAccessTokenInfo();
        }

        if (!context.isFinishing())
        {
            // The shared progress dialog is dismissed only while the activity is live, and the
            // static reference is left set either way.
            if (dialog != null)
            {
                dialog.dismissAllowingStateLoss();
            }
            AuthenticationFailedDialogFragment dialogFragment = new AuthenticationFailedDialogFragment();
            dialogFragment.show(context.getSupportFragmentManager(), "authenticationFailedDialog");
        }
    }

    public static void onLoginCompleted(Context context)
    {
        // Must run on the main thread because it shows a toast; the callers here reach it from
        // onPostExecute.
        Toast.makeText(context, R.string.login_complete, Toast.LENGTH_LONG).show();

        // Order matters: token info is reloaded before the user-changed broadcast goes out.
        User.getInstance().updateAppAccessTokenInfo();

        User.broadcastUserChanged();

        if(dialog != null)
        {
            // A dialog without a fragment manager is no longer attached, so it is left alone; the
            // static reference is not cleared.
            if (dialog.getFragmentManager() != null)
            {
                dialog.dismissAllowingStateLoss();
            }
        }
    }


    // --------------------------------------------------------------------------
    // Account support checker by environment
    // --------------------------------------------------------------------------

    private static Bundle getNewAccountSupportedFeatures(String enviroment)
    {
        Bundle bundle = new Bundle();
        // Stores the environment name as a key with the string "true"; for example "staging"
        // becomes {staging="true"}.
        bundle.putString(enviroment, Boolean.toString(true));
        return bundle;
    }


    // --------------------------------------------------------------------------
    // Account manager explicit setup
    // --------------------------------------------------------------------------

    static void addAccountExplicitly(StubUser stubUser, String token, Context context, String environment)
    {
        // The email becomes the account name shown in the picker, while the ident stored below is
        // what getAccount matches on.
        String username = stubUser.getEmail();
        String type = getAccountType();

        AccountManager mgr = AccountManager.get(context);
        Account account = new Account(username, type);
        Bundle userData = getNewAccountSupportedFeatures(environment);

        userData.putString("ident", stubUser.getIdent());
        userData.putString("user_displayable_name", stubUser.displayName());
        userData.putString("user_icon_url", stubUser.getUserIconUrl());
        userData.putString("environment", environment);

        // No password is stored, and if an account with this name and type already exists,
        // AccountManager adds nothing; the token is set under the same token type that
        // getAuthToken requests.
        mgr.addAccountExplicitly(account, null, userData);
        mgr.setAuthToken(account, "pelnenix_auth_token_type", token);

        // Records, as the string "true", that sign-in now uses a system account.
        AppSetting.saveSettingValueForName(Boolean.toString(true), "using_system_account");
    }


    // --------------------------------------------------------------------------
    // Account Verifer
    // --------------------------------------------------------------------------

    public static boolean validateLoginExists()
    {
        // Null resolves to the signed-in user's ident, so the result is false when that user has
        // no ident or no matching system account.
        Account userAccount = getAccount(null);
        boolean loginExists = true;

        if (userAccount == null)
        {
            CCLogger.warn(TAG, "validateLoginExists: ", "system account no longer found.  User will be logged out");
            loginExists = false;
        }

        return loginExists;
    }

    public static class AccountPickerDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            final Parcelable[] parcelables = getArguments().getParcelableArray("accountsKey");
            // Arrays.copyOf with Account[].class turns the parcelable arguments back into a typed
            // Account array.
            final Account[] accounts = Arrays.copyOf(parcelables, parcelables.length, Account[].class);
            // One extra slot holds the add-account entry; for example two accounts give items 0
            // and 1 as names and item 2 as add account, with item 0 preselected.
            String[] accountText = new String[accounts.length + 1];

            for (int i = 0; i < accounts.length; i++)
            {
                accountText[i] = accounts[i].name;
            }

            accountText[accounts.length] = ApplicationDelegate.getContext().getString(R.string.add_account);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_account);
            builder.setSingleChoiceItems(accountText, 0, null);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    if(!NetworkAvailabilityCheck.isNetworkAvailable())
                    {
                        // Without network the picker closes and a connectivity dialog shows
                        // instead, with no login started.
                        AccountPickerDialogFragment.this.dismiss();
                        SimpleAlertDialogBuilder.showCheckConnectivtyDialog(AccountPickerDialogFragment.this.getActivity());
                    }
                    else
                    {
                        // Item 0 is checked from the start, so pressing OK without a tap uses the
                        // first account.
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                        if(selectedPosition == accounts.length) //User chose "Add account"
                        {
                            loginDirectly(false, false, null, AccountPickerDialogFragment.this.getActivity());
                        }
                        else //User chose a valid account
                        {
                            Account account = accounts[selectedPosition];
                            confirmCredentials(account, AccountPickerDialogFragment.this.getActivity());
                        }
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    AccountPickerDialogFragment.this.dismiss();
                }
            });

            return builder.create();
        }
    }

    public static class AuthenticationFailedDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.account_authentication_failed_message);

            builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Try again always starts a fresh login rather than sign-up, through
                    // addAccount in from_authenticator mode with no event.
                    loginDirectly(false, false, null, getActivity());
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    AuthenticationFailedDialogFragment.this.dismiss();
                }
            });

            return builder.create();
        }
    }
}
