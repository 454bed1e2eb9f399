/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.TileOverlay (see LatLng): a tile
 * overlay laid on a GoogleMap; its tiles come from the provider of its options.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {
    final TileOverlayOptions options;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }
}
