/*
 * Checks that an image map's floor plan is cut into zoom-level tile folders after its event is
 * downloaded from a local HubServer. Before each test the hub base URL preference points at that
 * server and the HTTP client is rebuilt; after each test the opened event is closed and the server
 * stopped. One test relies on opening the guide to start the unpacking. The other calls
 * MapInflateManager.unpackMaps itself to check that an incomplete folder is made again and that a
 * map with no tile_size setting gets no tiles.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Opening a downloaded event cuts its image map's floor plan (from the asset package) into the tile folders. */
@RunWith(RobolectricTestRunner.class)
public class MapUnpackTest {

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        // The preference is written first and the client reinitialised after it, so the client is
        // rebuilt once this server's base URL is stored.
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
    }

    @After
    public void stopHub() {
        // The opened event is closed before the hub stops.
        OpenedEvent.close();
        hub.stop();
    }

    @Test
    public void openingTheGuideUnpacksTheMapTiles() throws Exception {
        OpenedEvent.download("ev-garden");
        // Opening the guide is what this test relies on to start the unpacking; nothing else calls
        // unpackMaps here.
        OpenedEvent.openGuide("ev-garden");
        Map plan = SyncObject.findFirstByOid(Map.class, "ev-garden-map1");
        final File full = new File(ImageMapHelper.absoluteFolderPathForZoomLevel(0, plan, null));
        // The wait ends only when 1_0.png decodes to a bitmap, not merely when it exists, so a
        // file still being written does not end it.
        OpenedEvent.await(() -> BitmapFactory.decodeFile(new File(full, "1_0.png").getPath()) != null);
        // Prints the folder listing so a failing run shows which tiles were made.
        System.out.println("tiles at 100%: " + Arrays.toString(full.list()));
        // The asset's floor plan yields a red tile in column 0 and a blue one in column 1.
        assertEquals(Color.RED, BitmapFactory.decodeFile(new File(full, "0_0.png").getPath()).getPixel(10, 10));
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(new File(full, "1_0.png").getPath()).getPixel(10, 10));
        // The zoomed-out level -2 folder must hold at least its first tile as well.
        assertTrue(new File(ImageMapHelper.absoluteFolderPathForZoomLevel(-2, plan, null), "0_0.png").exists());
        assertTrue(EventSetting.settingEnabledForKey("maps_ready"));
    }

    /** A tile folder left incomplete counts as missing and is made again; a map without a tile size makes none. */
    @Test
    public void incompleteTilesAreMadeAgainAndAMapWithoutTileSizeIsSkipped() throws Exception {
        OpenedEvent.download("ev-garden");
        // The event is only selected, not opened, so no unpacking starts before the test calls
        // unpackMaps itself.
        Event.setSelectedEvent("ev-garden");
        Map plan = SyncObject.findFirstByOid(Map.class, "ev-garden-map1");
        File full = new File(ImageMapHelper.absoluteFolderPathForZoomLevel(0, plan, null));
        full.mkdirs();
        // An empty 0_0.png is enough to make the folder count as incomplete.
        new File(full, "0_0.png").createNewFile();
        assertFalse(ImageMapHelper.tilesExistLocallyForMap(plan, null));

        // With the map's tile_size setting gone, unpackMaps is expected to make no tiles, so the
        // folder still holds only the one empty file.
        SyncObject.findFirstByCriteria(MapSetting.class, "map_oid = ? AND name = ?", new String[]{plan.getOid(), "tile_size"}).delete();
        MapInflateManager.getInstance(ApplicationDelegate.getContext()).unpackMaps();
        assertEquals(1, full.list().length);

        // Downloading again brings the event's data back, tile_size included, and the next
        // unpackMaps replaces the empty file and writes the blue 1_0.png.
        OpenedEvent.download("ev-garden");
        MapInflateManager.getInstance(ApplicationDelegate.getContext()).unpackMaps();
        assertTrue(ImageMapHelper.tilesExistLocallyForMap(plan, null));
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(new File(full, "1_0.png").getPath()).getPixel(10, 10));
    }
}
