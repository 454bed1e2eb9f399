/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapView (no served Maps SDK has the
 * getMap() the app calls; see ../shared/BUILD.md). A plain view holding a GoogleMap stand-in from
 * onCreate to onDestroy; a click on it is a tap on the map at the view's centre.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String CAMERA = "com.google.android.gms.maps.MapView.camera";

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.onTap(getWidth() / 2, getHeight() / 2);
                }
            }
        });
    }

    /** The map once onCreate has run, null before and after onDestroy. */
    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA)) {
            double[] camera = savedInstanceState.getDoubleArray(CAMERA);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.fromLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2])));
        }
    }

    /** Nothing is drawn, so there is no rendering to resume or pause. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map = null;
    }

    /** Keeps the camera, which onCreate puts back. */
    public void onSaveInstanceState(Bundle outState) {
        if (map != null && outState != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(CAMERA, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom});
        }
    }
}
