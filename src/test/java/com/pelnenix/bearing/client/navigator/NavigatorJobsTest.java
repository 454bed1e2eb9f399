/*
 * Drives Navigator.getInstance().openUrl from a Robolectric FragmentActivity and reads back the
 * intents it starts through ShadowActivity. setUp starts a HubServer, stores its base URL in the
 * hub preference and rebuilds CompassHttpClient before creating the activity, so downloads go to
 * that server; tearDown stops it. One test covers app screens, mail and web links, and a URL that
 * openUrl refuses. The other polls the main looper until a downloaded PDF is handed to a viewer.
 */
package com.pelnenix.bearing.client.navigator;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NAV and PDF: Navigator.openUrl opens app screens by UrlMap, outside links in other apps, PDFs in a viewer. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorJobsTest {

    private HubServer hub;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    @Test
    public void nxUrlOpensTheMappedScreenAndOutsideUrlsGoToOtherApps() {
        // getNextStartedActivity removes intents in the order they were started, so each check
        // reads the intent from the openUrl call just before it.
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Navigator.getInstance().openUrl("nx://beaconHistory", activity));
        assertEquals(BeaconHistoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The mailto link becomes ACTION_SENDTO. The address is kept as the data's scheme-specific
        // part, and the subject query is percent-decoded into EXTRA_SUBJECT ("Hello%20there" gives
        // "Hello there").
        assertTrue(Navigator.getInstance().openUrl("mailto:ann@example.org?subject=Hello%20there", activity));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("ann@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(Navigator.getInstance().openUrl("HTTP://example.org/schedule", activity));
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/schedule", web.getDataString());

        // "HTTP" inside the path is left as written; only the scheme is affected.
        assertTrue(Navigator.getInstance().openUrl("https://example.org/guide/HTTP-basics", activity));
        assertEquals("https://example.org/guide/HTTP-basics", shadow.getNextStartedActivity().getDataString());

        // This survey URL makes openUrl report false.
        assertFalse(Navigator.getInstance().openUrl("nx://survey?external_id=42", activity));
    }

    @Test
    public void pdfIsDownloadedAndHandedToAViewer() throws Exception {
        // The file is requested from the running hub, so the download goes through
        // CompassHttpClient.
        String url = hub.baseUrl() + "api/v3/events/ev-harbour/files/agenda.pdf";
        Navigator.getInstance().openUrl(url, activity);
        Intent viewer = null;
        // Polls up to 750 times at 20 ms, about 15 seconds, idling the main looper each round so
        // the completion posted after the download can start the viewer. If no intent arrives,
        // viewer stays null and the checks below fail.
        for (int i = 0; i < 750 && viewer == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer intent's data path points at a local file, so the test opens that file
        // directly.
        File file = new File(viewer.getData().getPath());
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(5, in.read(head));
        }
        // The first five bytes must be the PDF signature "%PDF-", read as ISO-8859-1 so each byte
        // maps to one character.
        assertEquals("%PDF-", new String(head, "ISO-8859-1"));
    }
}
