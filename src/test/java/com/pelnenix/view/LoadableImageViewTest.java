/*
 * Checks LoadableImageView with a ListBitmapHandler against a JDK HTTP server on the loopback
 * address that serves one 64 by 32 PNG at /avatar.png, answers 404 for any other path and counts
 * every request. Setup builds a plain activity, a handler whose default image is default_avatar,
 * and a view using that handler. Tests set a loadable and turn the main looper with awaitLoaded
 * until the view stops showing an IAsyncDrawable placeholder, then read the bitmap width to tell
 * which image arrived. The request count shows when a disk copy or cache served an image instead
 * of the server.
 */
package com.pelnenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A list image view shows a local and a remote image through the screen's list bitmap
 * handler, with the handler's placeholder while loading and when loading fails.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadableImageViewTest {

    /**
     * Holds the file for the local-image test and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private LoadableImageView view;
    private ListBitmapHandler handler;

    /**
     * Encodes a blank RGB image of the given size with ImageIO; the different widths, 64 served
     * and 40 local, tell the tests which image the view shows.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        final byte[] image = png(64, 32);
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/avatar.png");
            // A length of -1 sends no body, so a 404 carries headers only, while a 200 sends
            // exactly image.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(image);
                }
            }
            exchange.close();
        });
        server.start();

        // A plain FragmentActivity, which does not offer shared bitmap caches the way
        // CachingActivity does.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // default_avatar is what the handler's placeholder shows while an image loads and after a
        // failure.
        handler = new BitmapHandlerFactory(activity).setDefaultLoadable(R.drawable.default_avatar).getListBitmapHandler();
        view = new LoadableImageView(activity);
        view.setBitmapHandler(handler);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // Paths must start with a slash, since they are appended straight after the port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs main-thread work until the view no longer shows a placeholder (or 5 s pass). */
    private Drawable awaitLoaded() throws InterruptedException {
        // Stops early once the drawable is not a placeholder; on timeout the placeholder itself is
        // returned, and the caller's width cast or assertion then fails.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (!(view.getDrawable() instanceof IAsyncDrawable)) break;
            Thread.sleep(20);
        }
        return view.getDrawable();
    }

    private static int width(Drawable drawable) {
        // Throws ClassCastException when the drawable is not a BitmapDrawable, which also fails
        // the test.
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    @Test
    public void remoteImageIsDownloadedWithPlaceholderMeanwhile() throws Exception {
        ListLoadable avatar = new ListLoadable(url("/avatar.png"));
        // The asset path is where the download will be saved; it must not exist yet, so the first
        // show has to reach the server.
        assertFalse(new File(avatar.getAssetPath()).exists());

        view.setLoadable(avatar);
        // The placeholder is in place as soon as setLoadable returns, before any looper turn.
        assertTrue("placeholder while loading", view.getDrawable() instanceof IAsyncDrawable);

        Drawable shown = awaitLoaded();
        assertFalse(shown instanceof IAsyncDrawable);
        assertEquals(64, width(shown));
        assertTrue("kept on disk", new File(avatar.getAssetPath()).length() > 0);

        // Shown again from the local file, without asking the server.
        int before = requests.get();
        // A new view with the same handler and a fresh loadable for the same URL; it replaces the
        // field so awaitLoaded watches it.
        LoadableImageView again = new LoadableImageView(view.getContext());
        again.setBitmapHandler(handler);
        again.setLoadable(new ListLoadable(url("/avatar.png")));
        view = again;
        assertEquals(64, width(awaitLoaded()));
        assertEquals(before, requests.get());
    }

    @Test
    public void localImageAndBundledResourceAreShown() throws Exception {
        File local = folder.newFile("local.png");
        java.nio.file.Files.write(local.toPath(), png(40, 20));

        // The null is cast to String to pick that constructor overload.
        view.setLoadable(new ListLoadable(local.getAbsolutePath(), (String) null));
        assertEquals(40, width(awaitLoaded()));

        // A bundled resource shows at once with no placeholder, so no looper turn is needed before
        // the checks.
        view.setLoadable(new ResLoadable(R.drawable.ic_default));
        assertNotNull(view.getDrawable());
        assertFalse(view.getDrawable() instanceof IAsyncDrawable);
    }

    @Test
    public void failedDownloadKeepsPlaceholder() throws Exception {
        view.setLoadable(new ListLoadable(url("/missing.png")));
        // Waits up to 3 s for the one request to reach the server, then 200 ms and a looper turn
        // so the failure is handled.
        long end = System.currentTimeMillis() + 3000;
        while (requests.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Exactly one request: the failed download is not tried again in this time.
        assertEquals(1, requests.get());
        assertTrue(view.getDrawable() instanceof IAsyncDrawable);
        // After the failure the view still holds a bitmap drawable with the default image.
        assertNotNull("default bitmap shown", ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void pendingLoadableShowsItsFallbackUntilPrimaryArrives() throws Exception {
        // The primary is the remote avatar and the fallback a bundled banner; a 64-pixel width
        // after loading shows the primary replaced the fallback.
        PendingLoadable banner = new PendingLoadable(new ListLoadable(url("/avatar.png")),
                new ResLoadable(R.drawable.ic_default_banner));
        view.setLoadable(banner);
        assertTrue(view.getDrawable() instanceof IAsyncDrawable);
        assertEquals(64, width(awaitLoaded()));
    }

    /** A screen that keeps its bitmap caches in a retained fragment, as the app's screens do. */
    public static class CachingActivity extends FragmentActivity implements SharedBitmapsCacheInterface {
        /**
         * Created on the first call and kept in the field, so later calls return the same object.
         */
        private BitmapsCacheRetainFragment caches;

        @Override
        public BitmapsCacheRetainFragment getSharedBitmapsCache() {
            if (caches == null) {
                caches = BitmapsCacheRetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), "test");
            }
            return caches;
        }
    }

    @Test
    public void screenCacheServesAListImageAgainAtOnce() throws Exception {
        CachingActivity activity = Robolectric.buildActivity(CachingActivity.class).setup().get();
        // The handler is built from an activity implementing SharedBitmapsCacheInterface; the
        // looper is then turned once, which runs pending fragment transactions before the view is
        // used.
        handler = new BitmapHandlerFactory(activity).setDefaultLoadable(R.drawable.default_avatar).getListBitmapHandler();
        ShadowLooper.idleMainLooper();
        view = new LoadableImageView(activity);
        view.setBitmapHandler(handler);
        view.setLoadable(new ListLoadable(url("/avatar.png")));
        assertEquals(64, width(awaitLoaded()));
        long end = System.currentTimeMillis() + 3000;
        // The memory cache is keyed by the loadable's asset path; waits up to 3 s for the bitmap
        // to be stored under it.
        while (activity.getSharedBitmapsCache().getBitmapFromMemCache(new ListLoadable(url("/avatar.png")).getAssetPath()) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        LoadableImageView other = new LoadableImageView(activity);
        other.setBitmapHandler(handler);
        other.setLoadable(new ListLoadable(url("/avatar.png")));
        // Checked with no looper turn: on a cache hit the bitmap is set inside setLoadable.
        assertFalse("no placeholder on a cache hit", other.getDrawable() instanceof IAsyncDrawable);
        assertEquals(64, width(other.getDrawable()));
    }

    @Test
    public void pausedViewLoadsOnlyAfterResume() throws Exception {
        // Paused before the loadable is set: after 200 ms no request was made and the default
        // image shows; resuming starts the download.
        view.setPaused(true);
        view.setLoadable(new ListLoadable(url("/avatar.png")));
        Thread.sleep(200);
        assertEquals(0, requests.get());
        assertNotNull("the default shows meanwhile", view.getDrawable());
        view.setPaused(false);
        assertEquals(64, width(awaitLoaded()));
    }
}
