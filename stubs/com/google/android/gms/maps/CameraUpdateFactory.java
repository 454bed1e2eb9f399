/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (see CameraUpdate).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * This works with no map set up first, unlike Google Maps, whose factory throws until the Maps
     * SDK is initialized.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
