package com.pelnenix.bearing.client.eventguide.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

/**
 * The map settings the app's Google maps share. An interactive map can be moved and zoomed with
 * gestures and the zoom buttons; a preview (as on a detail screen, where a tap opens the map
 * screen) stays where it was put.
 */
public class GoogleMapInitializer {

    private final boolean interactive;

    public GoogleMapInitializer(boolean interactive) {
        this.interactive = interactive;
    }

    public void init(GoogleMap map) {
        if (map == null) {
            return;
        }
        UiSettings settings = map.getUiSettings();
        settings.setAllGesturesEnabled(interactive);
        settings.setZoomControlsEnabled(interactive);
    }
}
