/*
 * Checks ResourceProxy, a Resources built from the app's assets, metrics and configuration plus a
 * context type. setUp writes an event "theme-event" whose theme.json gives the list header colour
 * 10,20,30 and a 30x30 ic_default image, and selects it. The tests then check that: theme colours
 * and images win over bundled ones; bundled values fill the gaps; APP-type colours come from app
 * settings; switching events drops the cached values; and styled views follow a theme change.
 */
package com.pelnenix.bearing.client.util.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.graphics.drawable.Drawable;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.util.StyleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * A themed screen's Resources answer the event theme's colours and images before the
 * bundled ones, app colours from the app settings, and fall back to the bundled resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceProxyTest {

    /**
     * The application context, reset in setUp before each test.
     */
    private Context context;

    /**
     * The context type decides whether colours are read from the event theme or from the app
     * settings.
     */
    private ResourceProxy proxy(DBContextType type) {
        Resources res = context.getResources();
        return new ResourceProxy(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration(), context, type);
    }

    /**
     * Theme JSON with the list header colour as an "r,g,b" string and ic_default pointing at
     * theme/ic_default.png in the event's asset folder.
     */
    private static String theme(String headerRgb) {
        return "{\"theme\":{\"colors\":{\"list_header_background\":{\"rgb\":\"" + headerRgb + "\"}},"
                + "\"images\":{\"ic_default\":{\"asset_path\":\"theme/ic_default.png\"}}}}";
    }

    /** A downloaded event whose asset folder holds its theme.json and one theme image. */
    private static void themedEvent(String oid, String headerRgb) throws Exception {
        EventDatabases.create(oid);
        EventDatabases.downloadedEvent(oid, oid);
        File assets = new File(FileManager.getEventAssetAbsolutePath(oid));
        File image = new File(assets, "theme/ic_default.png");
        image.getParentFile().mkdirs();
        // 30 px wide, so the assertions can tell the theme image apart from the bundled one.
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        Files.write(new File(assets, "theme.json").toPath(), theme(headerRgb).getBytes(StandardCharsets.UTF_8));
    }

    private static void select(String oid) {
        Event.setSelectedEvent(oid);
        // Runs the work that selecting an event posts to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        themedEvent("theme-event", "10,20,30");
        select("theme-event");
    }

    @Test
    public void eventThemeColourAndImageComeBeforeBundledOnes() {
        ResourceProxy proxy = proxy(DBContextType.EVENT);

        assertEquals(Color.rgb(10, 20, 30), proxy.getColor(R.color.list_header_background));
        // list_header_text is not in the theme, so the bundled colour comes back.
        assertEquals(context.getResources().getColor(R.color.list_header_text), proxy.getColor(R.color.list_header_text));

        // With a null view, the theme image comes back as a BitmapDrawable.
        Drawable themed = proxy.getDrawable(R.drawable.ic_default, (android.view.View) null);
        assertEquals(30, ((BitmapDrawable) themed).getBitmap().getWidth());
    }

    @Test
    public void imageMissingFromThemeFallsBackToBundledThroughStyledView() throws Exception {
        final ResourceProxy proxy = proxy(DBContextType.EVENT);
        // The proxy alone gives null for an image missing from the theme. The bundled fallback
        // only appears through StyleManager on a view.
        assertNull(proxy.getDrawable(R.drawable.default_avatar, (android.view.View) null));

        // The view's context returns the proxy as its Resources, which is how StyleManager reaches
        // the theme.
        StyledImageView view = new StyledImageView(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return proxy;
            }
        });
        assertNotNull(StyleManager.getThemedDrawable(view, R.drawable.default_avatar));

        // A themed image for a view is read in the background and then put on the view.
        view.setImageDrawable(StyleManager.getThemedDrawable(view, R.drawable.ic_default));
        // Polls for up to 5 s, idling the main looper, until the view holds a BitmapDrawable with
        // a bitmap.
        long end = System.currentTimeMillis() + 5000;
        while (!(view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void appColoursComeFromAppSettings() {
        // App colours are "r,g,b" strings stored under setting names such as listHeaderBackground.
        AppSetting.saveSettingValueForName("200,100,50", "listHeaderBackground");
        ResourceProxy proxy = proxy(DBContextType.APP);

        assertEquals(Color.rgb(200, 100, 50), proxy.getColor(R.color.list_header_background));
        assertEquals(context.getResources().getColor(R.color.list_header_text), proxy.getColor(R.color.list_header_text));
    }

    @Test
    public void switchingEventsDropsTheCachedThemeValues() throws Exception {
        ResourceProxy proxy = proxy(DBContextType.EVENT);
        assertEquals(Color.rgb(10, 20, 30), proxy.getColor(R.color.list_header_background));

        // A second themed event with 1,2,3. The same proxy instance must give the new colour once
        // that event is selected.
        themedEvent("other-event", "1,2,3");
        select("other-event");

        assertEquals(Color.rgb(1, 2, 3), proxy.getColor(R.color.list_header_background));
        proxy.close();
    }

    @Test
    public void styledViewsShowThemeColoursAndFollowAThemeChange() throws Exception {
        final ResourceProxy proxy = proxy(DBContextType.EVENT);
        Context themed = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return proxy;
            }
        };
        // The inflater is cloned into the themed context, so the inflated views resolve their
        // resources through the proxy.
        View header = LayoutInflater.from(context).cloneInContext(themed).inflate(R.layout.list_header, null);
        TextView title = (TextView) header.findViewById(R.id.list_header_title);

        // The background comes from the theme, and the title colour from the bundled resources.
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(context.getResources().getColor(R.color.list_header_text), title.getCurrentTextColor());

        themedEvent("restyled-event", "1,2,3");
        select("restyled-event");
        // After the event switch, refreshColorValues reads the colours into the header again.
        StyleManager.refreshColorValues(header);

        assertEquals(Color.rgb(1, 2, 3), ((ColorDrawable) header.getBackground()).getColor());
    }
}
