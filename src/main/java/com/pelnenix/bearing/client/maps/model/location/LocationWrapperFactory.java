package com.pelnenix.bearing.client.maps.model.location;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.model.Map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes the marker of a map location (BaseLocation) and places image-map pixels on the Google
 * map's world.
 */
public class LocationWrapperFactory {

    /**
     * One marker: a location and the other rows at the same place (merged into it), with the place
     * on the Google map.
     */
    public static class BaseLocation {
        private final VMapLocation location;
        private final LatLng position;
        private final List<VMapLocation> merged = new ArrayList<VMapLocation>();

        BaseLocation(VMapLocation location, LatLng position) {
            this.location = location;
            this.position = position;
        }

        public String getLocationOid() {
            return location.getLocationOid();
        }

        public String getLocationName() {
            return location.getLocationName();
        }

        public VMapLocation getLocation() {
            return location;
        }

        public LatLng getPosition() {
            return position;
        }

        public void addMergedLocation(VMapLocation other) {
            merged.add(other);
        }

        public List<VMapLocation> getMergedLocations() {
            return Collections.unmodifiableList(merged);
        }
    }

    /** The marker of a location row; on an image map it sits at the row's pixel. */
    public static BaseLocation initWithLocation(VMapLocation location, Map.MapType type) {
        LatLng position = null;
        if (type == Map.MapType.IMAGE) {
            MapPoint point = location.getPoint();
            position = point != null ? mapPointToLatLng(point) : null;
        } else if (location.getLatitude() != null && location.getLongitude() != null) {
            position = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return new BaseLocation(location, position);
    }

    /**
     * The place of an image-map pixel: the pixel is a Web Mercator world pixel at
     * IMAGE_MAP_FULL_SIZE_ZOOM, counted from the world's north-west corner.
     */
    public static LatLng mapPointToLatLng(MapPoint point) {
        double worldSize = 256.0 * Math.pow(2, CCMapConstants.IMAGE_MAP_FULL_SIZE_ZOOM);
        double longitude = point.x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * point.y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
