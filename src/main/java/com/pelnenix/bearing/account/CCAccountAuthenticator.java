/*
 * Answers the system AccountManager's calls for this account type. addAccount and
 * confirmCredentials do not answer directly: each returns a bundle holding an intent, built by
 * intentResult, and passes the AccountAuthenticatorResponse along so the opened screen can answer
 * the waiting caller later. getAuthToken and hasFeatures answer at once from data AccountManager
 * already keeps with the account: the token stored under TOKEN_TYPE and the user-data entries.
 * Editing properties and updating credentials throw instead.
 */
package com.pelnenix.bearing.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.ConfirmActivity;

/**
 * The authenticator of the device-wide account (type com.pelnenix.login.android) that
 * CCAccountManager works with. Adding an account opens the hub's login in AuthenticationController
 * (MODE from_authenticator), which answers the request with the token; confirming an account asks
 * the user in ConfirmActivity to let the calling app use it; the token is the one stored with the
 * account; an account has the features (environments) stored as "true" in its user data.
 */
public class CCAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Tokens are read back under this one type whatever authTokenType a caller asks for, so every
     * stored token must use it.
     */
    static final String TOKEN_TYPE = "pelnenix_auth_token_type";

    private final Context context;

    public CCAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, AuthenticationController.class);
        if (options != null) {
            // auth_action, MODE, event_oid and environment, as CCAccountManager sends them
            intent.putExtras(options);
        }
        // The opened activity answers the caller through this response; the bundle returned here
        // carries only the intent.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intentResult(intent);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Intent intent = new Intent(context, ConfirmActivity.class);
        intent.putExtra("account", account);
        // AccountManager returns null when the account has no stored icon url, so the extra may be
        // null.
        intent.putExtra("user_icon_url", AccountManager.get(context).getUserData(account, "user_icon_url"));
        intent.putExtra("confirmation_options", options);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intentResult(intent);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        // Only the cached token is read; the hub is never asked. A missing or empty token gives
        // ERROR_CODE_BAD_AUTHENTICATION rather than a login intent.
        String token = AccountManager.get(context).peekAuthToken(account, TOKEN_TYPE);
        if (TextUtils.isEmpty(token)) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "no token stored for " + account.name);
        } else {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
        }
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        AccountManager manager = AccountManager.get(context);
        boolean hasAll = true;
        for (String feature : features) {
            // A feature counts only when its user data is exactly "true"; "TRUE", "yes" or no
            // entry makes hasAll false. With an empty features array the loop never runs and the
            // answer is true.
            hasAll &= Boolean.toString(true).equals(manager.getUserData(account, feature));
        }
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasAll);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    /**
     * The intent goes back under KEY_INTENT, so the caller's result comes from the activity it
     * starts, not from this bundle.
     */
    private static Bundle intentResult(Intent intent) {
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
