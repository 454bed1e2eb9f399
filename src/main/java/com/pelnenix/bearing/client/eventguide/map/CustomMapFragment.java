package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * An IMAGE map (a floor plan): the map's image, cut into tiles on the device (MapInflateManager),
 * laid over an empty Google map, with the locations' markers at their pixels. The image's pixels
 * at full size are the world's pixels at {@link CCMapConstants#IMAGE_MAP_FULL_SIZE_ZOOM}; the
 * tiles at 25%, 50% and 100% serve the two zoom levels below it and that one. When the view's
 * centre leaves the image, the camera is brought back to its nearest edge.
 */
public class CustomMapFragment extends GeoMapFragment {

    private static final String TAG = CustomMapFragment.class.getSimpleName();

    /** Google map tiles are 256 pixels square. */
    private static final int TILE_SIZE = 256;

    /** The zoom the whole floor plan is first shown at (its 25% tiles). */
    private static final int START_ZOOM = CCMapConstants.IMAGE_MAP_FULL_SIZE_ZOOM - 2;

    private ImageMapHelper helper;
    private boolean snappingBack;

    @Override
    protected void setUpMap(final GoogleMap map, boolean restored) {
        final Map theMap = getTheMap();
        helper = new ImageMapHelper(theMap);
        if (!helper.tilesExistLocally(null)) {
            // The tiles are read when drawn, so they show up once made.
            MapInflateManager.getInstance(getActivity()).startMapUnpack();
        }

        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        map.addTileOverlay(new TileOverlayOptions().tileProvider(new LocalTileProvider(theMap)));
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                snapBack(map, position);
            }
        });
        if (!restored) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.fromLatLngZoom(helper.getCenter(), START_ZOOM)));
        }
    }

    @Override
    protected boolean isImageMap() {
        return true;
    }

    private void snapBack(GoogleMap map, CameraPosition position) {
        // The move back changes the camera too; it is not checked again.
        if (snappingBack) {
            return;
        }
        ImageMapHelper.MapOverScrollListener overscroll = helper.getOverscrollListener();
        overscroll.initWithGoogleMap(map.getProjection().getVisibleRegion(), map);
        if (!overscroll.locationInsideMapBounds()) {
            LatLng target = overscroll.getScrollToMapPosition(map);
            if (target != null) {
                snappingBack = true;
                try {
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(target, position.zoom)));
                } finally {
                    snappingBack = false;
                }
            }
        }
    }

    /**
     * Serves the Google map's tiles from the map's local tile folders: the tile (x, y) at a zoom
     * is the square of 256 pixels at (256x, 256y) of the image scaled to that zoom, drawn from the
     * local tiles ("column_row.png", of the map's tile size) that cover it.
     */
    static class LocalTileProvider implements TileProvider {

        private final Map map;

        LocalTileProvider(Map map) {
            this.map = map;
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            int zoomLevel = zoom - CCMapConstants.IMAGE_MAP_FULL_SIZE_ZOOM;
            int tileSize = map.tileSizeSetting();
            if (zoomLevel < -2 || zoomLevel > 0 || tileSize <= 0) {
                return NO_TILE;
            }
            String folder = ImageMapHelper.absoluteFolderPathForZoomLevel(zoomLevel, map, null);
            if (folder == null) {
                return NO_TILE;
            }
            int left = x * TILE_SIZE;
            int top = y * TILE_SIZE;
            Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tile);
            boolean drawn = false;
            for (int column = left / tileSize; column <= (left + TILE_SIZE - 1) / tileSize; column++) {
                for (int row = top / tileSize; row <= (top + TILE_SIZE - 1) / tileSize; row++) {
                    File file = new File(folder, column + "_" + row + ".png");
                    Bitmap part = file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
                    if (part != null) {
                        canvas.drawBitmap(part, column * tileSize - left, row * tileSize - top, null);
                        part.recycle();
                        drawn = true;
                    }
                }
            }
            if (!drawn) {
                tile.recycle();
                return NO_TILE;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            tile.compress(Bitmap.CompressFormat.PNG, 100, png);
            tile.recycle();
            CCLogger.verbose(TAG, "getTile", x + "," + y + " at zoom " + zoom);
            return new Tile(TILE_SIZE, TILE_SIZE, png.toByteArray());
        }
    }
}
