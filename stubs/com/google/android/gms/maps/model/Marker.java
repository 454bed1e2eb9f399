/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (see LatLng): a marker put on
 * a GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
