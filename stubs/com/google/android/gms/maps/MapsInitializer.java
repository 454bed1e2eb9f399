/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer (see CameraUpdate). The
 * stand-in map needs no set-up, so initializing always succeeds (0, Play services' SUCCESS).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        initialized = context != null;
        return initialized ? 0 : 1;
    }
}
