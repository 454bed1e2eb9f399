/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (no served Maps SDK has the
 * MapView.getMap() the app calls; see ../shared/BUILD.md): a camera move to a given position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
