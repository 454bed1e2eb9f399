package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Makes the tiles of the event's image maps (floor plans) once the event is on the device: each
 * map's image from the event bundle is cut, at 25%, 50% and 100%, into square tiles of the map's
 * tile size, written as "column_row.png" in the map's tile folder of that zoom level (see
 * ImageMapHelper). Maps whose tiles exist are skipped; the work runs on a thread of its own.
 */
public class MapInflateManager {

    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final int[] ZOOM_LEVELS = {-2, -1, 0};

    private static MapInflateManager instance;

    private Thread unpackThread;

    /** The one manager of the app (the context is not needed to make tiles). */
    public static synchronized MapInflateManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapInflateManager();
        }
        return instance;
    }

    /** Starts making the missing tiles, unless a run is still going. */
    public synchronized void startMapUnpack() {
        if (unpackThread != null && unpackThread.isAlive()) {
            return;
        }
        unpackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                unpackMaps();
            }
        }, TAG);
        unpackThread.start();
    }

    void unpackMaps() {
        List<Map> maps = SyncObject.allObjectsOfClass(Map.class);
        if (maps == null) {
            return;
        }
        for (Map map : maps) {
            if (map.getType() == Map.MapType.IMAGE && !ImageMapHelper.tilesExistLocallyForMap(map, null)) {
                try {
                    makeTiles(map);
                } catch (IOException | RuntimeException e) {
                    CCLogger.error(TAG, "unpackMaps", "could not make the tiles of map " + map.getOid(), e);
                }
            }
        }
    }

    private void makeTiles(Map map) throws IOException {
        int tileSize = map.tileSizeSetting();
        String imagePath = map.getAssetPath() == null ? null : FilesystemUtil.getFullLocalPathFor(map.getAssetPath());
        Bitmap image = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (image == null || tileSize <= 0) {
            CCLogger.warn(TAG, "makeTiles", "map " + map.getOid() + " has no image or tile size");
            return;
        }
        for (int zoom : ZOOM_LEVELS) {
            int width = Math.max(1, ImageMapHelper.mapWidthAtZoomLevel(map, zoom));
            int height = Math.max(1, ImageMapHelper.mapHeightAtZoomLevel(map, zoom));
            Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
            File folder = new File(ImageMapHelper.absoluteFolderPathForZoomLevel(zoom, map, null));
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot make " + folder);
            }
            int columns = ImageMapHelper.mapTileWidthCountAtZoomLevel(map, zoom);
            int rows = ImageMapHelper.mapTileHeightCountAtZoomLevel(map, zoom);
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < rows; row++) {
                    Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
                    int left = column * tileSize;
                    int top = row * tileSize;
                    int w = Math.min(tileSize, width - left);
                    int h = Math.min(tileSize, height - top);
                    if (w > 0 && h > 0) {
                        int[] pixels = new int[w * h];
                        scaled.getPixels(pixels, 0, w, left, top, w, h);
                        tile.setPixels(pixels, 0, w, 0, 0, w, h);
                    }
                    OutputStream out = new FileOutputStream(new File(folder, column + "_" + row + ".png"));
                    try {
                        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    tile.recycle();
                }
            }
            if (scaled != image) {
                scaled.recycle();
            }
        }
        image.recycle();
    }
}
