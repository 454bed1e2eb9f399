package com.pelnenix.bearing.client.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.account.CCAccountAuthenticatorService;
import com.pelnenix.bearing.account.CCAccountLogoutService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The hub stand-in's login page in AuthenticationWebViewController,
 * the nx callback back into AuthenticationController, and the device-wide account of
 * CCAccountManager through its authenticator service.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * A new server is started before each test and stopped after it; tests seed or change what it
     * returns through hub.data().
     */
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        // commit() writes synchronously, so the base URL is stored before CompassHttpClient is
        // reinitialized on the next line.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        // Reloads the singleton from storage so it does not keep the sign-in a previous test left
        // in memory.
        User.getInstance().reload();
        // Clears the selected event so no test starts inside an event's context.
        Event.setSelectedEvent((Event) null);
        // the system's AccountManager holds this permission when it binds the authenticator
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    // ---- sign-in

    @Test
    public void goodLoginComesBackThroughTheCallbackAndReturnsWhereItWas() throws Exception {
        // A bare FragmentActivity is the screen the login is launched from; its shadow records
        // what it starts.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AuthenticationHelper.redirectToLoginPage(host, "nx://userEdit/?url=account", null);
        Intent login = shadowOf(host).getNextStartedActivity();
        // The recorded intent is replayed into a real AuthenticationController, whose setup starts
        // the web page for a result.
        ActivityController<AuthenticationController> auth = Robolectric.buildActivity(AuthenticationController.class, login).setup();

        Intent callback = logInOnThePage(auth.get(), "ann@example.org", "ann-password");
        // peekNextStartedActivityForResult leaves the request in place, and receiveResult delivers
        // the callback to the controller's onActivityResult as if the page had finished.
        shadowOf(auth.get()).receiveResult(shadowOf(auth.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, callback);
        // The code exchange runs off the main thread, so the test polls until the controller
        // finishes instead of asserting at once.
        await(() -> auth.get().isFinishing());

        // The server issues token-ann for this user, and the controller stores it as the local
        // access token.
        assertEquals("token-ann", AuthenticationHelper.getLocalAccessToken());
        assertTrue(AuthenticationHelper.isAuthenticated());
        // After finishing, the controller starts the screen the login came from; it reads like the
        // next started activity.
        Intent back = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(MyAccountController.class.getName(), back.getComponent().getClassName());
        assertEquals("account", back.getStringExtra("url"));
    }

    @Test
    public void wrongPasswordStaysOnThePageWithTheError() throws Exception {
        // With these arguments the login screen is started on the application rather than on the
        // passed activity, so its intent is read from the application's shadow.
        CCAccountManager.login(false, false, true, null, Robolectric.buildActivity(FragmentActivity.class).setup().get());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("from_event", login.getStringExtra("MODE"));
        AuthenticationController auth = Robolectric.buildActivity(AuthenticationController.class, login).setup().get();
        AuthenticationWebViewController web = webController(auth);
        WebView view = (WebView) web.findViewById(R.id.external_web_page);
        String page = shadowOf(view).getLastLoadedUrl();

        // The server answers a bad password with 401 and an error page instead of the 302 to the
        // callback.
        HttpURLConnection post = postForm(page, "ann@example.org", "wrong-password");
        assertEquals(401, post.getResponseCode());
        assertTrue(read(post.getErrorStream()).contains("Wrong e-mail or password."));
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, post.getURL().toString()));
        // Page start and finish are replayed by hand, so any handling the controller hangs on them
        // runs. The controller must still be open afterwards.
        client.onPageStarted(view, post.getURL().toString(), null);
        client.onPageFinished(view, post.getURL().toString());

        assertFalse(web.isFinishing());
        assertNull(AuthenticationHelper.getLocalAccessToken());
    }

    @Test
    public void signUpComesBackSignedInWithTheNewAccount() throws Exception {
        // a link of the guide's content
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // openUrl returns true once the navigator handled the link; auth_action=signup makes the
        // controller load the sign-up page, not the login page.
        assertTrue(Navigator.getInstance().openUrl("nx://authentication/?auth_action=signup", host));
        ActivityController<AuthenticationController> auth = Robolectric.buildActivity(AuthenticationController.class,
                shadowOf(host).getNextStartedActivity()).setup();
        AuthenticationWebViewController web = webController(auth.get());
        WebView view = (WebView) web.findViewById(R.id.external_web_page);
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.startsWith(hub.url("oauth/sign_up")));

        // The fields overload takes an already encoded body, so @ is written as %40.
        HttpURLConnection post = postForm(page, "first_name=Cleo&last_name=Moreira&email=cleo%40example.org&password=cleo-password");
        assertEquals(302, post.getResponseCode());
        // A true result means the client intercepted the callback redirect, and the web controller
        // finishes with it as its result.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, post.getHeaderField("Location")));
        shadowOf(auth.get()).receiveResult(shadowOf(auth.get()).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(web).getResultIntent());
        await(() -> auth.get().isFinishing());

        assertTrue(AuthenticationHelper.isAuthenticated());
        // The user's e-mail comes from the account just created on the server, not from any
        // earlier sign-in.
        assertEquals("cleo@example.org", User.getInstance().getEmail());
    }

    @Test
    public void codeTheHubRefusesEndsWithTheFailureNotASpinner() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AuthenticationHelper.redirectToLoginPage(host, null, null);
        ActivityController<AuthenticationController> auth =
                Robolectric.buildActivity(AuthenticationController.class, shadowOf(host).getNextStartedActivity()).setup();
        // The request intent is kept before the lifecycle calls, because receiveResult needs the
        // intent the controller started.
        Intent page = shadowOf(auth.get()).peekNextStartedActivityForResult().intent;
        // the login page covers the controller; its callback brings a code the hub never issued
        auth.pause().stop();
        // The result arrives while the controller is stopped, with a code the server rejects, so
        // the exchange fails after the controller resumes.
        shadowOf(auth.get()).receiveResult(page, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("nx://authentication/callback?code=code-stale&auth_method=pelnenix")));
        auth.restart().resume();
        // The failure is reported as a toast; the test then checks that no progress dialog is left
        // behind.
        await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);

        assertEquals(auth.get().getString(com.pelnenix.bearing.R.string.cc_authentication_failed),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Idles once more so a pending fragment removal has run before the lookup by tag.
        shadowOf(getMainLooper()).idle();
        assertNull(auth.get().getSupportFragmentManager().findFragmentByTag("progress_indicator"));
        assertFalse(AuthenticationHelper.isAuthenticated());
    }

    // ---- the device-wide account

    /** "Add account" in the phone's settings: the authenticator's login screen, opened for the answer. */
    private ActivityController<AuthenticationController> addDeviceAccount(Answer answer) throws Exception {
        // These are the options the authenticator gets when an account is added from the phone's
        // settings.
        Bundle options = new Bundle();
        options.putString("auth_action", "login");
        options.putString("MODE", "from_authenticator");
        options.putString("environment", "production");
        // Calling addAccount through the binder runs it in this thread. The authenticator answers
        // with KEY_INTENT for its login screen, not with an account.
        authenticator().addAccount(answer, "com.pelnenix.login.android", "pelnenix_auth_token_type", new String[]{"production"}, options);
        // The bundle is read right after the call, so the authenticator has already answered
        // through onResult by then.
        Intent login = answer.result.getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AuthenticationController.class, login).setup();
    }

    @Test
    public void addingTheDeviceAccountSignsInAndLaterStartsUseIt() throws Exception {
        // Robolectric's AccountManager takes no null user data (the platform's does)
        hub.data().userForToken("token-bob").put("avatar_url", hub.url("api/v3/user/avatar/bob.jpg"));
        Answer answer = new Answer();
        ActivityController<AuthenticationController> auth = addDeviceAccount(answer);
        Intent callback = logInOnThePage(auth.get(), "bob@example.org", "bob-password");
        shadowOf(auth.get()).receiveResult(shadowOf(auth.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, callback);
        await(() -> auth.get().isFinishing());

        // Once the login screen finishes, it answers the same response object, replacing the
        // intent bundle with the sign-in result.
        Bundle info = answer.result.getBundle("user_auth_info");
        assertEquals("token-bob", info.getString("access_token"));
        assertEquals("pelnenix", answer.result.getString("auth_method"));
        AccountManager manager = AccountManager.get(ApplicationDelegate.getContext());
        // Each test starts with no accounts, so index 0 is the account this sign-in created.
        Account account = manager.getAccountsByType("com.pelnenix.login.android")[0];
        assertEquals("bob@example.org", account.name);
        // The account's user data has a key named after the environment from the options, set to
        // "true".
        assertEquals("true", manager.getUserData(account, "production"));
        assertEquals("token-bob", CCAccountManager.getAuthToken(account));
        assertEquals("token-bob", AuthenticationHelper.getLocalAccessToken());

        // a later start keeps the sign-in while the account is there ...
        FragmentActivity later = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // validateSystemLogin compares the app's sign-in against the device account; while the
        // account exists, the user stays signed in.
        AuthenticationHelper.validateSystemLogin(later);
        assertTrue(User.getInstance().isAuthenticatedAsAppUser());

        // ... and ends it once another app signed the account out
        Intent remove = new Intent().putExtra("ident", User.getInstance().getIdent());
        // The logout service receives the user's ident in its start intent; startCommand calls
        // onStartCommand directly.
        Robolectric.buildService(CCAccountLogoutService.class, remove).create().startCommand(0, 1);
        // Idles so work the service posted to the main looper runs before the account count is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, manager.getAccountsByType("com.pelnenix.login.android").length);
        AuthenticationHelper.validateSystemLogin(later);
        // The sign-out after the account is gone happens asynchronously, hence the polling.
        await(() -> !AuthenticationHelper.isAuthenticated());
    }

    @Test
    public void deviceAccountSignInWithACodeTheHubRefusesEndsInAnError() throws Exception {
        Answer answer = new Answer();
        ActivityController<AuthenticationController> auth = addDeviceAccount(answer);

        // Skips the web page and hands the controller a callback whose code the server rejects.
        shadowOf(auth.get()).receiveResult(shadowOf(auth.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("nx://authentication/callback?code=code-stale&auth_method=pelnenix")));
        await(() -> auth.get().isFinishing());

        // The failure reaches the response through onError; Answer keeps only the error code, so
        // no user info is present.
        assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, answer.result.getInt(AccountManager.KEY_ERROR_CODE));
        assertFalse(answer.result.containsKey("user_auth_info"));
    }

    @Test
    public void confirmHandsTheTokenToTheCallingApp() throws Exception {
        AccountManager manager = AccountManager.get(ApplicationDelegate.getContext());
        Account account = new Account("ann@example.org", "com.pelnenix.login.android");
        // The account is added directly with no password and no user data, and gets its token
        // next.
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "pelnenix_auth_token_type", "token-ann");
        Bundle options = new Bundle();
        // The calling app's name is shown in ConfirmActivity's header, as the first assertion
        // below checks.
        options.putString("calling_app_name", "Expo Guide");

        Answer refused = new Answer();
        // confirmCredentials answers with an intent for ConfirmActivity rather than a decision.
        authenticator().confirmCredentials(refused, account, options);
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class,
                (Intent) refused.result.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        assertTrue(((TextView) confirm.findViewById(R.id.cc_confirm_header)).getText().toString().contains("Expo Guide"));
        assertEquals("ann@example.org", ((TextView) confirm.findViewById(R.id.cc_account_email)).getText().toString());
        // Cancel answers false right away, so this is checked without waiting.
        confirm.findViewById(R.id.cc_confirm_cancel).performClick();
        assertFalse(refused.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        Answer allowed = new Answer();
        authenticator().confirmCredentials(allowed, account, options);
        confirm = Robolectric.buildActivity(ConfirmActivity.class,
                (Intent) allowed.result.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        confirm.findViewById(R.id.cc_confirm_allow).performClick();
        // Allow answers later, with the account's token as access_token, so the test polls until
        // the boolean key shows up.
        await(() -> allowed.result.containsKey(AccountManager.KEY_BOOLEAN_RESULT));
        assertTrue(allowed.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("token-ann", allowed.result.getString("access_token"));
    }

    @Test
    public void deviceAccountTokenIsRefusedOnceExpiredAndRenewsTheUserWhileValid() throws Exception {
        // the app still holds the account's old token; the hub no longer takes it
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-expired")
                .put("user", new JSONObject().put("oid", "user-bob")).toString(), "tokenInfo");
        User.getInstance().reload();
        assertTrue(AuthenticationHelper.isAuthenticated());
        // the device-wide account's token is used off the main thread (CCAccountManager's login callback)
        Thread expired = new Thread(() -> AuthenticationHelper.onLoginWithSystemAccount("token-expired", "pelnenix"));
        expired.start();
        expired.join(20000);
        // The server rejects token-expired, so the sign-in ends and the stored tokenInfo is
        // removed.
        assertFalse(AuthenticationHelper.isAuthenticated());
        assertNull(AppSetting.settingForName("tokenInfo"));

        // After a sign-in with a valid token, the user is refreshed from the server, so the
        // changed first name appears in displayName.
        hub.data().userForToken("token-bob").put("first_name", "Robert");
        Thread valid = new Thread(() -> AuthenticationHelper.onLoginWithSystemAccount("token-bob", "pelnenix"));
        valid.start();
        valid.join(20000);
        assertEquals("token-bob", AuthenticationHelper.getLocalAccessToken());
        assertTrue(User.getInstance().displayName(), User.getInstance().displayName().startsWith("Robert"));
    }

    // ---- helpers

    /** The authenticator as the system's AccountManager reaches it: bound through its service. */
    private static IAccountAuthenticator authenticator() {
        // The service is created and bound with the authenticator action, as the system binds it.
        // asInterface on an in-process binder returns the local object, so calls run
        // synchronously.
        CCAccountAuthenticatorService service = Robolectric.buildService(CCAccountAuthenticatorService.class).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /** What the authenticator (or the screen it started) answered the AccountManager. */
    private static final class Answer extends IAccountAuthenticatorResponse.Stub {
        /**
         * Volatile because the answer may be written by a background thread while the test thread
         * polls it. It starts as an empty bundle, so containsKey checks work before any answer.
         */
        volatile Bundle result = new Bundle();

        @Override
        public void onResult(Bundle value) {
            // The bundle is replaced, not merged, so keys from an earlier answer such as
            // KEY_INTENT are gone.
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // An error becomes a fresh bundle with only KEY_ERROR_CODE; the message is dropped.
            result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, code);
        }
    }

    private static AuthenticationWebViewController webController(AuthenticationController auth) {
        // Peeking leaves the request in place, so a later receiveResult can use the same intent.
        // The assertion pins the request code the controller starts the page with.
        ShadowActivity.IntentForResult page = shadowOf(auth).peekNextStartedActivityForResult();
        assertEquals(20, page.requestCode);
        // Setting up the web controller from that intent makes it load the page into its WebView.
        return Robolectric.buildActivity(AuthenticationWebViewController.class, page.intent).setup().get();
    }

    /**
     * Signs in on the stand-in's login page the web controller loaded (its form posted over HTTP)
     * and hands the page's redirect to the controller's WebViewClient; returns the result it
     * finished with.
     */
    private static Intent logInOnThePage(AuthenticationController auth, String email, String password) throws Exception {
        AuthenticationWebViewController web = webController(auth);
        WebView view = (WebView) web.findViewById(R.id.external_web_page);
        String page = shadowOf(view).getLastLoadedUrl();
        // A null URL means the web controller loaded nothing, and the form could not be found.
        assertNotNull(page);
        HttpURLConnection post = postForm(page, email, password);
        assertEquals(302, post.getResponseCode());
        String location = post.getHeaderField("Location");
        // A correct login redirects to the nx callback with a one-time code in the query.
        assertTrue(location, location.startsWith("nx://authentication/callback?code="));

        // Handing the Location to the client is what a WebView would do on the redirect. The
        // client must intercept it and finish the controller with RESULT_OK.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        return shadowOf(web).getResultIntent();
    }

    /** Fetches the login page and posts its form (redirect_uri from the page) without following the redirect. */
    private static HttpURLConnection postForm(String page, String email, String password) throws Exception {
        return postForm(page, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
    }

    private static HttpURLConnection postForm(String page, String fields) throws Exception {
        // Fetches the page with a GET to read its form; the POST below is a separate request.
        String html = read(new URL(page).openStream());
        // The patterns expect the attribute order and double quotes the server writes; the page
        // must contain both.
        Matcher redirect = Pattern.compile("name=\"redirect_uri\" value=\"([^\"]*)\"").matcher(html);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
        // The && short-circuits, so if redirect_uri is missing the action is never searched; the
        // assertion fails either way.
        assertTrue(redirect.find() && action.find());
        // The action is resolved against the page URL, so a relative action such as "session" on
        // .../oauth/login posts to .../oauth/session.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(page), action.group(1)).openConnection();
        // Not following the redirect leaves the 302 and its Location header for the caller to
        // read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The value comes from an HTML attribute, so &amp; is turned back into &. For example,
        // a?x=1&amp;y=2 becomes a?x=1&y=2 before it is encoded again.
        String form = "redirect_uri=" + URLEncoder.encode(redirect.group(1).replace("&amp;", "&"), "UTF-8") + "&" + fields;
        // Closing the output stream sends the body; the response is read lazily when the caller
        // asks for the code.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // With a non-empty buffer, read returns at least one byte or -1 at the end, so the
            // loop stops only at the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Turns the main looper until the condition holds (background tasks reply there). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 1000 times, with a 10 ms sleep and a looper idle each time, roughly ten
        // seconds. It stops early once the condition holds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the last round, so a timeout fails with this message.
        assertTrue("condition reached", condition.call());
    }
}
