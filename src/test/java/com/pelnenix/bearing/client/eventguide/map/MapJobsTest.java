/*
 * Runs the map screens end to end under Robolectric. setUp rebuilds the event database with one
 * geo map, two located halls and a bookmarked session held in the second hall. Each test adds a
 * MapDispatchHelper to a container and takes the fragment it shows under the tag "centerFragment".
 * The geo test reads the Google map's markers as the location argument, the footer buttons and a
 * search change them. The image test writes two coloured PNG tiles into the full-size folder,
 * checks the booth marker's position and reads the tiles back through LocalTileProvider.
 */
package com.pelnenix.bearing.client.eventguide.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * MAP: a map opened for a location (as nx://map?locationOids=… does) shows that location's marker
 * with its callout on the Google map; the footer's filters and a search change the markers. An
 * image map shows its local tiles with the markers at their pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Event oid shared by both tests; setUp closes and recreates this event's database every time,
     * so each test begins from the rows inserted there.
     */
    private static final String EVENT = "ev-maps";

    @Before
    public void setUp() throws Exception {
        // The selection is cleared and the database closed before create, and the new event is
        // only selected afterwards; insert writes through the EVENT context, so every row below
        // lands in this new database.
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        EventDatabases.create(EVENT);
        Event.setSelectedEvent(EventDatabases.downloadedEvent(EVENT, "Map Summit"));
        ContentValues map = new ContentValues();
        map.put("oid", "m-geo");
        map.put("name", "Campus");
        map.put("map_type", "geo");
        insert("maps", map);
        // Hall A's latitude 52.52 is the camera target the first test expects once loc-a is
        // opened.
        location("loc-a", "Hall A", 52.52, 13.40);
        location("loc-b", "Hall B", 52.53, 13.41);
        ContentValues session = new ContentValues();
        session.put("oid", "s-1");
        session.put("name", "Keynote");
        // The session sits in Hall B, and the bookmark below points at it by table name and record
        // oid; both the bookmark filter and the search for "keynote" therefore narrow the map to
        // Hall B.
        session.put("location_oid", "loc-b");
        insert("activities", session);
        ContentValues bookmark = new ContentValues();
        bookmark.put("oid", "bm-1");
        bookmark.put("entity_table_name", "activities");
        bookmark.put("entity_record_oid", "s-1");
        insert("bookmarks", bookmark);
    }

    /**
     * Every fixture row goes through this helper into the selected event's database; no test
     * touches the tables any other way.
     */
    private static void insert(String table, ContentValues values) throws Exception {
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, table, null, values);
    }

    /**
     * Each location made here belongs to m-geo and has a latitude and longitude. The image test
     * inserts its booth by hand because it belongs to m-plan and has pixel coordinates instead.
     */
    private static void location(String oid, String name, double latitude, double longitude) throws Exception {
        ContentValues location = new ContentValues();
        location.put("oid", oid);
        location.put("name", name);
        location.put("map_oid", "m-geo");
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        insert("locations", location);
    }

    /** Lets the marker task run until the map shows the expected number of markers. */
    private static List<Marker> markers(GeoMapFragment fragment, int expected) throws Exception {
        List<Marker> markers = fragment.getGoogleMap().getMarkers();
        // Polls at most 300 times, idling the main looper and sleeping 10 ms each round. A timeout
        // does not fail here; the caller's assertEquals then reports the count actually reached.
        for (int i = 0; i < 300 && markers.size() != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            markers = fragment.getGoogleMap().getMarkers();
        }
        // A final idle lets main-thread work still pending settle before the list is read again
        // and returned.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getGoogleMap().getMarkers();
    }

    @Test
    public void mapForALocationShowsItsMarkerThenFiltersAndSearchChangeTheMarkers() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The dispatch fragment is added into this id, so the FrameLayout must carry it before the
        // transaction commits.
        container.setId(R.id.container);
        activity.setContentView(container);
        Bundle args = new Bundle();
        // Only loc-a is passed, so exactly one marker, Hall A's, with its info window open, is
        // expected.
        args.putString("locationOids", "loc-a");
        MapDispatchHelper dispatch = new MapDispatchHelper();
        dispatch.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, dispatch).commit();
        // Idling runs the commit and whatever main-thread work the dispatcher posts while choosing
        // its map fragment.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        // The assertion message prints whatever was found, so a wrong fragment or null shows in
        // the failure.
        assertTrue(String.valueOf(shown), shown instanceof GeoMapFragment);
        GeoMapFragment map = (GeoMapFragment) shown;
        List<Marker> markers = markers(map, 1);
        assertEquals(1, markers.size());
        assertEquals("Hall A", markers.get(0).getTitle());
        assertTrue(markers.get(0).isInfoWindowShown());
        assertEquals(52.52, map.getGoogleMap().getCameraPosition().target.latitude, 1e-6);

        // Bookmarks filter: Hall B is the only hall with a bookmarked session (s-1), and the
        // button is expected to stay selected.
        map.getView().findViewById(R.id.cc_event_map_footer_bookmarks).performClick();
        markers = markers(map, 1);
        assertEquals(1, markers.size());
        assertEquals("Hall B", markers.get(0).getTitle());
        assertTrue(map.getView().findViewById(R.id.cc_event_map_footer_bookmarks).isSelected());

        // The location filter brings back both halls of m-geo, so the poll waits for 2 markers.
        map.getView().findViewById(R.id.cc_event_map_footer_location).performClick();
        assertEquals(2, markers(map, 2).size());

        Bundle search = new Bundle();
        search.putString("search", "keynote");
        // The search term is lower case while the session is named "Keynote"; the test expects it
        // to match and leave only Hall B.
        map.doSearch(search);
        markers = markers(map, 1);
        assertEquals(1, markers.size());
        assertEquals("Hall B", markers.get(0).getTitle());
    }

    @Test
    public void imageMapShowsItsLocalTilesAndMarkersAtTheirPixels() throws Exception {
        ContentValues plan = new ContentValues();
        plan.put("oid", "m-plan");
        plan.put("name", "Floor plan");
        plan.put("map_type", "image");
        insert("maps", plan);
        // Worked numbers: a 512 by 256 image with 256-pixel tiles gives 2 columns and 1 row at
        // full size, the tiles 0_0 and 1_0 written below.
        String[][] settings = {{"width", "512"}, {"height", "256"}, {"tile_size", "256"}};
        for (String[] setting : settings) {
            ContentValues value = new ContentValues();
            value.put("oid", "ms-" + setting[0]);
            value.put("map_oid", "m-plan");
            value.put("name", setting[0]);
            value.put("value", setting[1]);
            insert("map_settings", value);
        }
        ContentValues booth = new ContentValues();
        booth.put("oid", "loc-booth");
        booth.put("name", "Booth 7");
        booth.put("map_oid", "m-plan");
        // Pixel 300,100 lies in column 1 (300 / 256 rounds down to 1) and row 0, the blue tile.
        booth.put("coordinates", "300,100");
        insert("locations", booth);
        Map map = Map.findFirstByOid(Map.class, "m-plan");
        // Zoom level 0 is the folder the test treats as full size; mkdirs creates it before the
        // tiles are written.
        File full = new File(ImageMapHelper.absoluteFolderPathForZoomLevel(0, map, null));
        full.mkdirs();
        for (int column = 0; column < 2; column++) {
            Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            // File names follow column_row, so the red tile is 0_0.png and the blue one 1_0.png.
            tile.eraseColor(column == 0 ? Color.RED : Color.BLUE);
            FileOutputStream out = new FileOutputStream(new File(full, column + "_0.png"));
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.container);
        activity.setContentView(container);
        Bundle args = new Bundle();
        // The map is chosen by its oid; as an image map it is expected to come up in a
        // CustomMapFragment.
        args.putString("oid", "m-plan");
        MapDispatchHelper dispatch = new MapDispatchHelper();
        dispatch.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, dispatch).commit();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(String.valueOf(shown), shown instanceof CustomMapFragment);
        CustomMapFragment fragment = (CustomMapFragment) shown;
        List<Marker> markers = markers(fragment, 1);
        assertEquals(1, markers.size());
        assertEquals("Booth 7", markers.get(0).getTitle());
        // The expected position is computed by the same pixel-to-LatLng converter, and only
        // latitude is compared, within 1e-9.
        LatLng booth7 = LocationWrapperFactory.mapPointToLatLng(new MapPoint(300, 100));
        assertEquals(booth7.latitude, markers.get(0).getPosition().latitude, 1e-9);

        CustomMapFragment.LocalTileProvider tiles = new CustomMapFragment.LocalTileProvider(map);
        // x = 1, y = 0 at the full-size zoom reads 1_0.png; PNG is lossless, so pixel 10,10
        // decodes to exactly Color.BLUE.
        Tile second = tiles.getTile(1, 0, CCMapConstants.IMAGE_MAP_FULL_SIZE_ZOOM);
        Bitmap image = BitmapFactory.decodeByteArray(second.data, 0, second.data.length);
        assertEquals(Color.BLUE, image.getPixel(10, 10));
        // Column 2 is past the last column (512 / 256 = 2 columns, 0 and 1). The provider is
        // expected to return the NO_TILE constant itself, hence the identity comparison.
        assertTrue(tiles.getTile(2, 0, CCMapConstants.IMAGE_MAP_FULL_SIZE_ZOOM) == TileProvider.NO_TILE);
    }
}
