package com.pelnenix.bearing.client.maps.constants;

/** Constants of the event maps. */
public interface CCMapConstants {

    /**
     * An image map (floor plan) is laid on the Google map's world so that its pixels at full size
     * (100%) are the world's pixels at this zoom level (a world 256 * 2^zoom pixels wide).
     */
    int IMAGE_MAP_FULL_SIZE_ZOOM = 5;
}
