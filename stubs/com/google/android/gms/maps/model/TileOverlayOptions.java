/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.TileOverlayOptions (see LatLng): the
 * tile provider of a tile overlay to be laid on a map.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.tileProvider = provider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
