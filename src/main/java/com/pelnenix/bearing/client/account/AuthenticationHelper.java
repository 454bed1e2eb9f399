package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.StubUser;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The user's sign-in: whether there is one, its access token, and the flows that make and end it.
 * The hub's login and sign-up pages (shown by AuthenticationController) send the app back to the
 * nx callback URL with a one-time code; the code is exchanged with the hub for an access token,
 * and the token with the user it belongs to is kept in the app setting "tokenInfo"
 * ({"access_token", "user"}) that User reads. A login made through the device-wide account also
 * adds that account (CCAccountManager).
 */
public class AuthenticationHelper {
    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /** Where the hub's login and sign-up pages send the app back (the web view catches "nx"). */
    static final String CALLBACK_URL = "nx://authentication/callback";
    static final String AUTHORIZE_PATH = "oauth/authorize";
    static final String SIGN_UP_PATH = "oauth/sign_up";
    static final String TOKEN_PATH = "oauth/token";
    static final String LOGOUT_PATH = "api/v3/logout";
    static final String USER_PATH = "api/v3/user";
    private static final String TOKEN_INFO_SETTING = "tokenInfo";

    private AuthenticationHelper() {
    }

    // ---- state

    /** Signed in with an app account, or joined the selected event with a profile. */
    public static boolean isAuthenticated() {
        return User.getInstance().isAuthenticated();
    }

    /** The access token of the signed-in user, or null when signed out. */
    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    /** Forgets the access token (the user is no longer signed in with an app account). */
    public static void clearAccessToken() {
        AppSetting.deleteSettingForName(TOKEN_INFO_SETTING);
        User.getInstance().updateAppAccessTokenInfo();
    }

    // ---- login pages

    public static void redirectToLoginPage(Context context, String url, Bundle arguments) {
        redirectToLoginPage(context, url, arguments, false, false);
    }

    /**
     * Opens the login page (AuthenticationController). After a good login the app opens url (the
     * page that needed the login) again; switchAccount asks the hub for a fresh login instead of
     * the account it remembers. The url's arguments go along as the extra "arguments".
     */
    public static void redirectToLoginPage(Context context, String url, Bundle arguments, boolean switchAccount, boolean fromDeeplink) {
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        if (DEBUG) {
            CCLogger.log(TAG, "redirectToLoginPage", String.format("url = %s, switchAccount = %s, fromDeeplink = %s", url, switchAccount, fromDeeplink));
        }
        Intent intent = new Intent(context, AuthenticationController.class);
        intent.putExtra("auth_action", "login");
        intent.putExtra("MODE", "from_event");
        intent.putExtra("environment", context.getString(R.string.cc_environment));
        if (url != null) {
            intent.putExtra("source", url);
        }
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            intent.putExtra("event_oid", eventOid);
        }
        if (switchAccount) {
            intent.putExtra("choice", "switch_account");
        }
        if (arguments != null) {
            intent.putExtra("arguments", arguments);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The hub's login page; it sends the app to CALLBACK_URL with a code. */
    public static String buildAuthorizationUrl(String choice, String eventOid, String environment) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL)
                .appendEncodedPath(AUTHORIZE_PATH)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", CALLBACK_URL);
        if (environment != null) {
            builder.appendQueryParameter("environment", environment);
        }
        if (eventOid != null) {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        if (choice != null) {
            builder.appendQueryParameter("choice", choice);
        }
        return builder.toString();
    }

    /** The hub's sign-up page; it sends the app to CALLBACK_URL like the login page. */
    public static String buildSignUpUrl() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL)
                .appendEncodedPath(SIGN_UP_PATH)
                .appendQueryParameter("redirect_uri", CALLBACK_URL)
                .toString();
    }

    /**
     * The event a page of the app belongs to: the URL's eventOid (or event_oid) parameter, else
     * the selected event for a page inside an event; null for the app's own pages.
     */
    public static String getEventOidToSelect(String nxUrl) {
        if (TextUtils.isEmpty(nxUrl)) {
            return null;
        }
        Uri uri = Uri.parse(nxUrl);
        String eventOid = uri.isHierarchical() ? uri.getQueryParameter("eventOid") : null;
        if (eventOid == null && uri.isHierarchical()) {
            eventOid = uri.getQueryParameter("event_oid");
        }
        if (eventOid == null && !isAppPage(nxUrl)) {
            eventOid = Event.getSelectedEventOid();
        }
        return eventOid;
    }

    private static boolean isAppPage(String nxUrl) {
        return !nxUrl.startsWith("nx://") || nxUrl.startsWith("nx://eventDirectory") || nxUrl.startsWith("nx://authentication")
                || nxUrl.startsWith("nx://userEdit") || nxUrl.startsWith("nx://compassProfile");
    }

    // ---- token

    /**
     * Ends a login on the hub's page inside the app: the callback URL carries the code to
     * exchange (or, for a sign-up done elsewhere, the access_token itself). Blocking.
     */
    public static boolean authenticateWithHubResponseUri(Uri data, String environment) {
        String token = data.getQueryParameter("access_token");
        String code = data.getQueryParameter("code");
        try {
            if (token == null && code != null) {
                token = exchangeCode(code, environment).optString("access_token", null);
            }
            if (TextUtils.isEmpty(token)) {
                CCLogger.warn(TAG, "authenticateWithHubResponseUri", "no code or token in " + data);
                return false;
            }
            keepToken(token);
            User.getInstance().updateSynchronously();
            AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_IN, data.getQueryParameter("auth_method"));
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "authenticateWithHubResponseUri", "login failed", e);
            return false;
        }
    }

    /**
     * Ends a login made for the device-wide account: exchanges the code, keeps the token and adds
     * the account. The bundle (access_token, ident, email, environment) is what the account
     * authenticator reports back. An IOException whose message holds "Unauthorized" means the hub
     * refused the code or the token.
     */
    public static Bundle authenticateWithSystem(String code, String environment, FragmentActivity activity) throws IOException {
        if (code == null) {
            throw new IOException("Unauthorized: no code");
        }
        String token = exchangeCode(code, environment).optString("access_token", null);
        if (TextUtils.isEmpty(token)) {
            throw new IOException("Unauthorized: no access token");
        }
        return finishLoginWithToken(token, environment, activity, true);
    }

    /**
     * Signs in with the token of the device-wide account: keeps it (keepToken), marks the sign-in
     * as the account's and, with addAccount, adds the account. Blocking.
     */
    public static Bundle finishLoginWithToken(String token, String environment, FragmentActivity activity, boolean addAccount) throws IOException {
        StubUser stubUser = keepToken(token);
        if (addAccount) {
            Context context = activity != null ? activity : ApplicationDelegate.getContext();
            CCAccountManager.addAccountExplicitly(stubUser, token, context, environment);
        }
        AppSetting.saveSettingValueForName(Boolean.toString(true), "using_system_account");

        Bundle result = new Bundle();
        result.putString("access_token", token);
        result.putString("ident", stubUser.getIdent());
        result.putString("email", stubUser.getEmail());
        result.putString("environment", environment);
        return result;
    }

    /** Fetches the token's user from the hub and keeps both as the sign-in. Blocking. */
    private static StubUser keepToken(String token) throws IOException {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).appendEncodedPath(USER_PATH)
                .appendQueryParameter("access_token", token).toString();
        JSONObject body = checked(CompassHttpClient.getInstance().synchronousGet(url));
        JSONObject user = body.optJSONObject("user");
        if (user == null) {
            throw new IOException("no user in the hub's reply");
        }
        try {
            JSONObject tokenInfo = new JSONObject().put("access_token", token).put("user", user);
            AppSetting.saveSettingValueForName(tokenInfo.toString(), TOKEN_INFO_SETTING, true);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        User.getInstance().updateAppAccessTokenInfo();
        // the shared client sends the token it was built with
        CompassHttpClient.reinitialize();
        return new StubUser(user);
    }

    /** A login through the device-wide account's token (off the main thread). */
    public static void onLoginWithSystemAccount(String token, String method) {
        String environment = ApplicationDelegate.getContext().getString(R.string.cc_environment);
        try {
            finishLoginWithToken(token, environment, null, false);
            User.getInstance().updateSynchronously();
            AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_IN, method);
        } catch (IOException e) {
            CCLogger.error(TAG, "onLoginWithSystemAccount", "login with the system account failed", e);
            if (e.getMessage() != null && e.getMessage().contains("Unauthorized")) {
                clearAccessToken();
            }
        }
    }

    /**
     * A sign-in made through the device-wide account ends when that account is gone (removed in
     * the system settings or by another app): the user is then signed out here too.
     */
    public static void validateSystemLogin(final FragmentActivity activity) {
        if (!AppSetting.settingEnabledForKey("using_system_account") || !User.getInstance().isAuthenticatedAsAppUser()) {
            return;
        }
        if (!CCAccountManager.validateLoginExists()) {
            // once: onStart and onResume both check
            AppSetting.deleteSettingForName("using_system_account");
            new CleanupLogoutTask(activity, null).execute();
        }
    }

    private static JSONObject exchangeCode(String code, String environment) throws IOException {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).appendEncodedPath(TOKEN_PATH).toString();
        JSONObject post = new JSONObject();
        try {
            post.put("grant_type", "authorization_code").put("code", code).put("redirect_uri", CALLBACK_URL);
            if (environment != null) {
                post.put("environment", environment);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return checked(CompassHttpClient.getInstance().synchronousPost(url, post));
    }

    /** The JSON body of a hub reply; an IOException ("Unauthorized ..." for 401/403) otherwise. */
    private static JSONObject checked(CompassHttpResult result) throws IOException {
        if (result == null) {
            throw new IOException("no reply from the hub");
        }
        HubError error = result.getError();
        if (error != null) {
            if (error.getStatusCode() == HubError.HubErrorCode.UNAUTHORIZED_REQUEST) {
                throw new IOException("Unauthorized: " + error.getMessage());
            }
            throw new IOException(error.getHubErrorMessage());
        }
        Object body = result.getResult() == null ? null : result.getResult().getObject();
        if (!(body instanceof JSONObject)) {
            throw new IOException("unreadable reply from the hub");
        }
        return (JSONObject) body;
    }

    // ---- logout

    /** Tells the hub the user signs out; the callback then runs the local cleanup (CleanupLogoutTask). */
    public static void logOut(HttpClientResultCallback callback) {
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_LOGOUT, null);
        JSONObject post = new JSONObject();
        try {
            post.put("access_token", getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "logOut", "cannot build the logout request", e);
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).appendEncodedPath(LOGOUT_PATH).toString();
        CompassHttpClient.getInstance().post(url, post, callback);
    }

    /** Wipes the personal data of the signed-in user (blocking; CleanupLogoutTask runs it). */
    public static void cleanupLogout() {
        new LogOutCleanupManager().clean();
    }
}
