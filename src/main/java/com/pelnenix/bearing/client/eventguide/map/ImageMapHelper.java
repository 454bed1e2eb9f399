/*
 * Turns an image map's pixel size into per-zoom sizes, tile counts and tile folder paths, checks
 * whether generated PNG tiles exist on disk, and helps keep a GoogleMap camera over the image. The
 * static helpers chain: a zoom level becomes a scale factor of 2^zoom, then a scaled width and
 * height, then tile counts. Folder paths embed the resolution percentage. The folder checks parse
 * that percentage and a map oid back out of the path to look up how many tiles to expect. The
 * inner listener needs initWithGoogleMap called first, because it fills the screen corners and
 * visible rect that the bounds checks read.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

public class ImageMapHelper  {

    private static final String TAG = ImageMapHelper.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_MAPS;


    /**
     * Stays null when the constructor receives null; getCenter and the inner listener read it
     * directly, so they need a non-null map.
     */
    protected Map _map;
    public ImageMapHelper(Map theMap) {
        if (theMap == null) {
            CCLogger.error("ImageMapHelper:init no map provided");
        } else {
            // A map that is not IMAGE is only logged; it is still stored and used.
            if(Map.MapType.IMAGE != theMap.getType()){
                CCLogger.warn("ImageMapHelper:init map " + theMap.getName() + " is NOT an IMAGE up");
            }
            _map = theMap;
        }

    }


    /**
     * Each zoom level, the tile resolution doubles in height/width: 25% 50% and 100%
     */
    public static int zoomLevelToResolution(int zoomLevel) {
        // Traced: zoom -2 gives 0.25, which becomes 25; -1 gives 50; 0 gives 100. This percentage
        // is the suffix used in the tile folder names.
        return (int) (scaleFactorForZoomLevel(zoomLevel) * 100);
    }

    /**
     * Each zoom level, the tile resolution doubles in height/width: 25% 50% and 100%
     */
    public static double scaleFactorForZoomLevel(int zoomLevel) {
        // 2 to the power of the zoom, so -2 gives 0.25, -1 gives 0.5 and 0 gives 1.0.
        return Math.pow(2, zoomLevel);
    }


    /**
     * zoom_level -2 is %25 scale.
     *  @param map
     * @param zoomLevel
     */
    public static int mapWidthAtZoomLevel(Map map, int zoomLevel) {
        // Rounds up so a partial pixel still counts: a width of 1001 at zoom -1 is 500.5, which
        // becomes 501. A null map gives 0.
        return map == null ? 0 : (int) Math.ceil(map.widthSetting() * scaleFactorForZoomLevel(zoomLevel));
    }

    /**
     * zoom_level -2 is %25 scale.
     *  @param map
     * @param zoomLevel
     */
    public static int mapHeightAtZoomLevel(Map map, int zoomLevel) {
        return map == null ? 0 : (int) Math.ceil(map.heightSetting() * scaleFactorForZoomLevel(zoomLevel));
    }





    /**
     * How many tiles are required to cover the map at a particular zoom level along the horizontal axis.
     * @param map the map to test.
     * @param zoomLevel -2,-1 or 0 (25% , 50% or 100%)
     * @return the number of tiles required to fill the width of the map at this zoom.
     */
    public static int mapTileWidthCountAtZoomLevel(Map map, int zoomLevel){

        final int n;
        if(map == null){
            n = 0;
        }
        else {
            double dWidth = mapWidthAtZoomLevel(map, zoomLevel);
            // Example: a scaled width of 1000 with a tile size of 256 gives 3.906.
            double dTileWidth = (double)dWidth/ map.tileSizeSetting() ;
            // The ceil makes a partly filled last tile count as a whole tile, so 3.906 becomes 4;
            // round only converts the already whole value to long.
            n =(int) Math.round(Math.ceil(dTileWidth));
        }

        return n;
    }



    /**
     * How many tiles are required to cover the map at a particular zoom level along the vertical axis.
     * @param map the map to test.
     * @param zoomLevel -2,-1 or 0 (25% , 50% or 100%)
     * @return the number of tiles required to fill the height of the map at this zoom.
     */
    public static int mapTileHeightCountAtZoomLevel(Map map, int zoomLevel){

        final int n;
        if(map == null){
            n = 0;
        }
        else {
            double dHeight = mapHeightAtZoomLevel(map, zoomLevel) * 1.0;
            // Same computation as the width count, applied to the scaled height.
            double dTileHeight  =  (1.0 * dHeight)/( map.tileSizeSetting() * 1.0);
            n =(int) Math.round(Math.ceil(dTileHeight));
        }

        return n;
    }




    /**
     * calculate the center point of the map in lat / lng.
     * @return The lat lng point at the center of the map.
     */
    protected LatLng getCenter(){

        // Center in image pixels, rounded up: a width of 1001 gives 501. The point is then
        // converted to lat/lng through LocationWrapperFactory.
        int mapCenterX = (int) Math.ceil(_map.widthSetting() / 2.0f);
        int mapCenterY = (int) Math.ceil(_map.heightSetting() / 2.0f);

        MapPoint centerPt = new MapPoint(mapCenterX, mapCenterY);

        return LocationWrapperFactory.mapPointToLatLng(centerPt);
    }



    /**
     * determine if the tiles for a particular image map have been generated and exist on device.
     * @return - true iff the tiles already exist.
     */
    protected boolean tilesExistLocally(String senderOid){
        // Delegates with this helper's own map.
        return tilesExistLocallyForMap(_map, senderOid);
    }


    protected static String absoluteFolderPathForZoomLevel(int zoom, Map map, String senderOid) {
        return map == null ? null : FilesystemUtil.getFullLocalPathFor(relativeFolderPathForZoomLevel(zoom, map, senderOid));
    }

    private static String relativeFolderPathForZoomLevel(int zoom, Map map, String senderOid) {
        // Produces the map's tile base directory followed by "/tiles" and the percentage, such as
        // "/tiles50" for zoom -1. extractZoomLevelFromFolder parses this suffix back.
        return map == null ? null :  map.getFullTileBaseDir(senderOid) + "/tiles" + zoomLevelToResolution(zoom);
    }



    /**
     * Does the directory contain the correct number of png map tiles?
     * We are a bit lenient here.
     * @param dir (in)
     * @return true iff there are enough (n tiles) png
     */
    protected static boolean mapTilesExistInDirectory(File dir){
        // Starts true and is cleared for a null, missing or non-directory path, a short file
        // count, or any unexpected file name.
        boolean result = true;
        if((dir == null) || (!dir.exists()) || (!dir.isDirectory())){
            result = false;
        }
        else {
            String[] children = dir.list();
            // Is 0 when the oid can't be parsed or the map isn't found; then the count check
            // passes for any number of entries.
            int minPngFilesCount = getRequiredTileCountsFromMapFolderName(dir);
            // Only a minimum is enforced, so extra PNG files still pass.
            if (children.length < minPngFilesCount) {
                result = false;
            } else {
                // Every entry must end in ".png" or start with "."; a single other file fails the
                // whole folder.
                for (String fileName : children) {
                    if(!fileName.endsWith(".png") && !fileName.startsWith("."))
                        result = false;
                }
            }
        }
        return result;
    }


    /**
     * Expected tiles are rows times columns at the zoom parsed from the folder name. Example: a
     * 1000x800 map with 256-pixel tiles in a "tiles100" folder needs 4 x 4 = 16.
     */
    protected static int getRequiredTileCountsFromMapFolderName(File dir){
        String mapOid = extractMapOidFromFolder(dir);
        int zoomLevel = extractZoomLevelFromFolder(dir);
        if(!TextUtils.isEmpty(mapOid)) {
            Map m = SyncObject.findFirstByOid(Map.class, mapOid);
            if( m != null) {
                return mapTileHeightCountAtZoomLevel(m, zoomLevel) * mapTileWidthCountAtZoomLevel(m,zoomLevel);
            }
        }
        return 0;
    }

    /**
     * Takes the text after the last "/map_tiles/" up to the next "/", so
     * ".../map_tiles/abc/tiles50" gives "abc". Returns null when the marker is absent, starts the
     * path, or ends it.
     */
    public static String extractMapOidFromFolder(File dir) {
        String mapOid = null;
        String mapOidString = null;
        String centralPathString = null;

        centralPathString = dir.getAbsolutePath();
        String centralPathToFind = "/map_tiles/";

        // The test is greater than 0, not -1, so a match at the very start of the path is ignored.
        if (!TextUtils.isEmpty(centralPathString) && centralPathString.lastIndexOf(centralPathToFind) > 0) {
            int indexOfMapOidString = centralPathString.lastIndexOf(centralPathToFind) + centralPathToFind.length();

            if (indexOfMapOidString < centralPathString.length()) {
                mapOidString = centralPathString.substring(indexOfMapOidString);
            }

            // Rejects a remainder that begins with "/", which would mean an empty oid segment such
            // as "map_tiles//".
            if (!TextUtils.isEmpty(mapOidString) && (mapOidString.indexOf("/") > 0 || mapOidString.indexOf("/") == -1)) {
                mapOid = mapOidString.substring(0, mapOidString.indexOf("/") != -1 ? mapOidString.indexOf("/") : mapOidString.length());
            }
        }

        return mapOid;
    }

    /**
     * Reads the number after the last "/tiles", divides it by 100 and takes log base 2: "tiles25"
     * gives -2, "tiles50" gives -1 and "tiles100" gives 0. The result is -2 when the suffix is
     * missing, unparseable (that case is logged) or zero.
     */
    public static int extractZoomLevelFromFolder(File dir) {
        int zoomLevel = -2;

        String zoomLevelString = null;
        String centralPathString = null;

        centralPathString = dir.getAbsolutePath();
        String centralPathToFind = "/tiles";

        if (!TextUtils.isEmpty(centralPathString) && centralPathString.lastIndexOf(centralPathToFind) != -1) {
            int indexOfZoomString = centralPathString.lastIndexOf(centralPathToFind) + centralPathToFind.length();

            if (indexOfZoomString < centralPathString.length()) {
                zoomLevelString = centralPathString.substring(indexOfZoomString);

                if (zoomLevelString.contains("/")) {
                    zoomLevelString = zoomLevelString.substring(0, zoomLevelString.indexOf("/"));
                }

                try {
                    double scalar = Double.parseDouble(zoomLevelString) / 100;
                    // The int cast truncates toward zero, so "tiles75" gives log2(0.75) = -0.415,
                    // which becomes 0.
                    zoomLevel = scalar != 0 ? (int)(Math.log(scalar) / Math.log(2)) : -2;
                } catch (NumberFormatException nfException) {
                    CCLogger.error(nfException.toString());
                }
            }
        }

        return zoomLevel;
    }




    /**
     * determine if the tiles for a particular image map have been generated and exist on device.
     * @return - true iff the tiles already exist.
     */
    protected static boolean tilesExistLocallyForMap(Map map, String senderOid){

        boolean tilesExist = false;
        if(map != null) {

            File dir25 = new File(absoluteFolderPathForZoomLevel(-2, map, senderOid));
            boolean exist25 =   mapTilesExistInDirectory(dir25);

            File dir50 = new File(absoluteFolderPathForZoomLevel(-1, map, senderOid));
            boolean exist50 = mapTilesExistInDirectory(dir50);

            File dir100 = new File(absoluteFolderPathForZoomLevel(0, map, senderOid));
            boolean exist100 = mapTilesExistInDirectory(dir100);



            // Tiles count as present if at least one of the three zoom folders passes; the others
            // may be missing or incomplete.
            tilesExist = exist25 || exist50 || exist100;
        }
        return tilesExist;
    }


    /**
     * Each call returns a fresh, empty listener, which needs initWithGoogleMap before its other
     * methods.
     */
    public MapOverScrollListener getOverscrollListener(){
        return new MapOverScrollListener();
    }


    /**
     * Holds the screen-pixel positions of the image's corners and of the viewport, taken from one
     * Projection. It uses them to decide whether the view center has left the image, and which
     * screen point to scroll back to.
     */
    class MapOverScrollListener{
        private Point mapUpperLeft;
        private Point mapLowerLeft;
        private Point mapUpperRight;
        private Point mapLowerRight;

        private Point viewBoundsNorthEast;
        private Point viewBoundsSouthWest;

        /**
         * The viewport in screen pixels, built from the visible region's corners.
         */
        private Rect visibleRect;


        /**
         * Turns the screen correction point back into a LatLng through the map's current
         * projection. Returns null under NONE, where no scroll is needed.
         */
        LatLng getScrollToMapPosition(GoogleMap gMap) {
            LatLng result = null;

            Point p = getNearestMapPoint();
            if(p != null) {
                result = gMap.getProjection().fromScreenLocation(p);
            }
            return result;
        }


        protected Point getNearestMapPoint(){
            Point result = null;
            OutOfBounds oob = getOutOfBoundsMode();
            // The screen center of the viewport is the point being tested and corrected.
            Point center = new Point(visibleRect.centerX(), visibleRect.centerY());

            switch (oob) {
                case BOTH:
                    // Under BOTH, the center is outside on both axes by the same comparisons
                    // closestCornerToPoint makes, so both coordinates are replaced by corner
                    // values.
                    result = closestCornerToPoint(mapUpperLeft, mapUpperRight, mapLowerLeft, center);
                    break;
                case NONE:
                    break;
                case LATITUDE:
                    result = closestPointVertical(center);
                    break;
                case LONGITUDE:
                    result = closestPointHorizontal(center);
                    break;
            }

            if(result != null){
                CCLogger.verbose(TAG, "getNearestMapPoint: ", String.format("scroll to (%s,%s)" , result.x,result.y));
            }

            return result;
        }



        /**
         * get the closest point on the map, within the vertical pixel bounds of the camera.
         * precondition: the point is verified to not be  fully on the map
         * @param camera the center of the screen or camera
         * @return the nearest map coordinate.
         */
        private Point closestPointVertical(Point camera){
            CCLogger.verbose(TAG, "closestPointVertical: ", String.format("camera=%s map_top=%s map_bottom=%s", camera.y, mapUpperLeft.y, mapLowerRight.y));

            // If the upper-right corner is above the screen top (negative y), the target is the
            // image's bottom edge; otherwise it is the top edge. The camera's x is kept.
            boolean rotationMode = mapUpperRight.y < 0;
            Point rtnPoint = (rotationMode) ? new Point(camera.x, mapLowerRight.y) : new Point(camera.x, mapUpperLeft.y);
            return rtnPoint;
        }

        private Point closestPointHorizontal(Point camera){
            CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format("camera=%s map_left=%s map_right=%s", camera.x, mapUpperLeft.x, mapUpperRight.x));

           // If the image's left edge is off the left of the screen, the target is the right
           // edge's x; otherwise it is the left edge's x. The camera's y is kept.
           boolean rotMode = mapUpperLeft.x < 0;
            Point rtnPoint  = (rotMode) ? new Point(mapUpperRight.x, camera.y) : new Point(mapUpperLeft.x, camera.y) ;

            return rtnPoint;
        }


        private Point closestCornerToPoint(Point upperLeft, Point upperRight, Point lowerLeft, Point camera){
            CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format("camera=%s map_left=%s map_right=%s", camera.x, mapUpperLeft.x, mapUpperRight.x));

            // Starts at (0,0); each axis takes the edge value on whichever side the camera passed.
            Point newPoint = new Point(0,0);
            if(camera.x < upperLeft.x){
                newPoint.x = upperLeft.x;
            } else if(camera.x > upperRight.x){
               newPoint.x = upperRight.x;
            }

            if(camera.y < upperLeft.y){
                newPoint.y = upperLeft.y;
            } else if(camera.y > lowerLeft.y){
              newPoint.y = lowerLeft.y;
            }




            return newPoint;
        }



        public void initWithGoogleMap(VisibleRegion visRegion, GoogleMap gMap){


            Projection proj = gMap.getProjection();


            // Image pixel corners (0,0), (w,0), (0,h) and (w,h) go through lat/lng to screen
            // points. They reflect the projection at the moment of this call, so camera moves need
            // another init.
            mapUpperLeft  = proj.toScreenLocation(latLngFromPoint(0, 0));
            mapUpperRight = proj.toScreenLocation(latLngFromPoint(_map.widthSetting(), 0));
            mapLowerLeft  = proj.toScreenLocation(latLngFromPoint(0, _map.heightSetting()));
            mapLowerRight = proj.toScreenLocation(latLngFromPoint(_map.widthSetting(), _map.heightSetting()));


            visibleRect = getVisibleRect(visRegion, proj);


        }

        protected boolean locationInsideMapBounds(){
            boolean result = true;
            if( (mapUpperLeft != null) &&
                (mapUpperRight != null) &&
                (mapLowerRight != null) &&
                (mapLowerLeft != null)){

                // unflattenFromString reads "left top right bottom", so the upper-left and
                // lower-right corners give the image's box.
                Rect mapBoundingRect = Rect.unflattenFromString(String.format("%s %s %s %s",mapUpperLeft.x, mapUpperLeft.y,mapLowerRight.x, mapLowerRight.y));

                // If the viewport fully contains the image, the result stays true; it is also true
                // while any corner is still null before init.
                if(visibleRect == null || !visibleRect.contains(mapBoundingRect)) {

                    // we cant go above OR go below
                    OutOfBounds mode = getOutOfBoundsMode();
                    CCLogger.verbose(TAG, "locationInsideMapBounds: ", "mode=" + mode.name());
                    result = (mode == OutOfBounds.NONE);
                }


            }
            return result;
        }


        private Rect getVisibleRect(VisibleRegion reg, Projection proj){

            viewBoundsNorthEast = proj.toScreenLocation(reg.latLngBounds.northeast);
            viewBoundsSouthWest = proj.toScreenLocation(reg.latLngBounds.southwest);

            // Screen y grows downward, so north gives the top (NE.y) and south gives the bottom
            // (SW.y). West gives the left (SW.x) and east gives the right (NE.x).
            Rect visibleRegionRect = Rect.unflattenFromString(String.format("%s %s %s %s",viewBoundsSouthWest.x, viewBoundsNorthEast.y, viewBoundsNorthEast.x,viewBoundsSouthWest.y));

            return visibleRegionRect;
        }

        /**
         * Determines whether or not the map is partially or fully out of screen bounds.
         * @return OutOfBounds
         */
        protected OutOfBounds getOutOfBoundsMode(){
            Point viewPointCenter = new Point(visibleRect.centerX(), visibleRect.centerY());
            boolean oobLongitude = false;
            boolean aboveCurrentView = false;
            boolean belowCurrentView = false;
            // True when both image edges lie strictly inside the viewport vertically, meaning the
            // whole image height is visible; then no vertical offset is flagged.
            boolean withinViewVertically = (visibleRect.top < mapUpperLeft.y && visibleRect.bottom > mapLowerLeft.y);

            /*
              Are we oob horizontally?
             */
            if(viewPointCenter.x < mapUpperLeft.x) {
                oobLongitude = true;
            } else if(viewPointCenter.x > mapUpperRight.x) {
                oobLongitude = true;
            }

            /*
            Are we oob vertically?
            Only checked when the map does not fully span the view vertically
             */
            if (!withinViewVertically) {

                // do we need to scroll up or down? Are we above or below  the current view?
               if (viewPointCenter.y < mapUpperLeft.y) {
                    // Either vertical flag only feeds an OR in fromValues, so which one is set
                    // does not change the resulting mode.
                    belowCurrentView = true;
                } else if (viewPointCenter.y > mapLowerLeft.y) {
                    aboveCurrentView = true;
                }
            }

            // One horizontal flag is passed as both left and right; fromValues ORs them.
            OutOfBounds out = OutOfBounds.fromValues(
                oobLongitude,
                oobLongitude,
                aboveCurrentView,
                belowCurrentView);

            return out;

        }



        private LatLng latLngFromPoint(int x, int y){
            MapPoint centerPt = new MapPoint(x, y);
            return LocationWrapperFactory.mapPointToLatLng(centerPt);
        }


        /**
         * Builds the smallest LatLngBounds that contains all four image corners.
         */
        protected LatLngBounds getBounds(){

            LatLngBounds.Builder builder  = LatLngBounds.builder();

            LatLng pointUpperLeft = latLngFromPoint(0,0);
            LatLng pointUpperRight = latLngFromPoint(_map.widthSetting(), 0);
            LatLng pointLowerLeft = latLngFromPoint(0, _map.heightSetting());
            LatLng pointLowerRight = latLngFromPoint(_map.widthSetting(), _map.heightSetting());


            builder.include(pointUpperLeft);
            builder.include(pointUpperRight);
            builder.include(pointLowerLeft);
            builder.include(pointLowerRight);

            return builder.build();
        }
    }

    /**
     * Which axes the view center has left the image on.
     */
    enum OutOfBounds{
        NONE, LATITUDE, LONGITUDE, BOTH;

        public static OutOfBounds fromValues(boolean oobLeft, boolean oobRight, boolean oobTop, boolean oobBottom){
            OutOfBounds fromValues;

            // Example: vertical only gives LATITUDE, horizontal only gives LONGITUDE, both give
            // BOTH and neither gives NONE.
            if( oobTop || oobBottom) {
                fromValues = (oobLeft || oobRight) ? BOTH : LATITUDE;
            }
            else {
                fromValues = (oobLeft || oobRight) ? LONGITUDE : NONE;
            }

            return fromValues;
        }
    }

}
