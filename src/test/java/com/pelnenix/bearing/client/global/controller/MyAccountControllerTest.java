/*
 * Checks that the account and sharing-profile screens load the hub's web pages with the right
 * parameters and react to the page callbacks. setUp starts a HubServer on a free port, points the
 * hub base-URL preference at it, signs in with a token, clears the selected event and builds a
 * plain FragmentActivity host. Each test asks the Navigator to show a screen from that host,
 * builds MyAccountController from the Intent it started and reads the WebView's last loaded URL.
 * Robolectric's WebView loads no pages, so the tests fetch or post them over HttpURLConnection and
 * pass the URLs to the WebViewClient by hand.
 */
package com.pelnenix.bearing.client.global.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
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
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hub's account and sharing-profile pages in MyAccountController. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountControllerTest {

    /**
     * A new server for each test; stopped in tearDown.
     */
    private HubServer hub;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-ann")
                .put("user", new JSONObject().put("oid", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // Rebuilds the HTTP client after the base URL and token above have been written.
        CompassHttpClient.reinitialize();
        // outside an event (the directory's drawer)
        Event.setSelectedEvent((Event) null);
        // setup() takes the host through create, start and resume, so it can start activities.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /** Opens url from the host as the app does and starts the screen it asked for. */
    private MyAccountController open(Runnable navigation) {
        navigation.run();
        // The navigation must have started an activity from the host; this takes that Intent and
        // checks that it targets MyAccountController.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MyAccountController.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyAccountController.class, intent).setup().get();
    }

    @Test
    public void accountPageSavesAndClosesOnTheDoneCallback() throws Exception {
        MyAccountController screen = open(() -> Navigator.getInstance().showAccountSettings(host));
        assertEquals(screen.getString(com.pelnenix.bearing.R.string.cc_account_settings), screen.getTitle().toString());
        WebView view = (WebView) screen.findViewById(R.id.external_web_page);
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.startsWith(hub.url("account/edit")));
        assertEquals("nx://webViewDone", Uri.parse(page).getQueryParameter("redirect_uri"));

        String html = get(page);
        assertTrue(html.contains("value=\"Ann\""));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client's page hooks are called by hand; after the first page finishes, the
        // first-load flag must be false.
        client.onPageStarted(view, page, null);
        client.onPageFinished(view, page);
        assertFalse(PreferencesHelper.getIsFirstLoad());

        HttpURLConnection save = post(hub.url("account/edit"), "access_token=token-ann&redirect_uri=nx%3A%2F%2FwebViewDone&first_name=Annie&last_name=Archer");
        assertEquals(302, save.getResponseCode());
        // The client takes over the redirect to the callback (returns true) and closes the screen.
        assertTrue(client.shouldOverrideUrlLoading(view, save.getHeaderField("Location")));
        assertTrue(screen.isFinishing());
        // The hub's user for the token now holds the posted first name.
        assertEquals("Annie", hub.data().userForToken("token-ann").getString("first_name"));
    }

    @Test
    public void sharingProfilePageFromTheMenuAndFromALink() throws Exception {
        MyAccountController screen = open(() -> Navigator.getInstance().showProfileSettings(null, "Agenda", host));
        assertEquals(screen.getString(com.pelnenix.bearing.R.string.cc_sharing_settings), screen.getTitle().toString());
        String page = shadowOf((WebView) screen.findViewById(R.id.external_web_page)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(hub.url("account/profile")));
        // The passed section name "Agenda" arrives lower-cased as link_to.
        assertEquals("agenda", Uri.parse(page).getQueryParameter("link_to"));
        assertEquals("Android", Uri.parse(page).getQueryParameter("product"));
        assertTrue(get(page).contains("share_email"));

        screen = open(() -> Navigator.getInstance().openUrl("nx://compassProfile/?url=profile", host));
        page = shadowOf((WebView) screen.findViewById(R.id.external_web_page)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(hub.url("account/profile")));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Anything but 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        return read(connection.getInputStream());
    }

    private static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The connection is returned with its form already written; reading the response code
        // afterwards completes the request.
        return connection;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the bytes are then decoded as
            // UTF-8.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
