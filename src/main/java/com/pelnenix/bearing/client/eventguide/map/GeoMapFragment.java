package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;

/**
 * A GEO map (nx://geoMap, or from MapDispatchHelper): a Google map with a marker for each
 * location of the map that the footer's filter or the search picks.
 */
public class GeoMapFragment extends BaseMapFragment {

    private static final String TAG = GeoMapFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    /** The zoom a single found location is shown at. */
    private static final float LOCATION_ZOOM = 15f;

    private MapView mapView;
    private final HashMap<BaseLocation, Marker> markers = new HashMap<BaseLocation, Marker>();

    @Override
    protected int getLayoutId() {
        return getTheMap() != null ? R.layout.view_map : super.getLayoutId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.map);
        if (mapView != null) {
            MapsInitializer.initialize(getActivity());
            mapView.onCreate(savedInstanceState);
            GoogleMap map = mapView.getMap();
            new GoogleMapInitializer(true).init(map);
            if (map != null) {
                setUpMap(map, savedInstanceState != null);
            }
        }

        // Binds the footer and, on a fresh screen with nothing to look for, shows all locations.
        super.onViewCreated(view, savedInstanceState);

        if (getTheMap() == null) {
            return;
        }
        getMapMarkerManager().setPrimaryLocations(getPrimaryLocationOids());
        if (savedInstanceState != null) {
            // A new map view after a rotation: the manager still knows its filter or search.
            getMapMarkerManager().reload();
        } else if (!TextUtils.isEmpty(submittedSearchString)) {
            Bundle search = new Bundle();
            search.putString("search", submittedSearchString);
            doSearch(search);
        } else if (hasPrimaryLocation()) {
            doSearch(getArguments());
        }
    }

    /**
     * Sets up a new Google map before the markers come.
     *
     * @param restored whether the map view's camera was restored from a saved state
     */
    protected void setUpMap(GoogleMap map, boolean restored) {
    }

    protected GoogleMap getGoogleMap() {
        return mapView != null ? mapView.getMap() : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        markers.clear();
        super.onDestroyView();
    }

    @Override
    public void clearMarkers() {
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
    }

    @Override
    public void addMarkers(BaseLocation... locations) {
        GoogleMap map = getGoogleMap();
        if (map == null || locations == null) {
            return;
        }
        for (BaseLocation location : locations) {
            if (location != null && location.getPosition() != null && !markers.containsKey(location)) {
                markers.put(location, map.addMarker(new MarkerOptions()
                        .position(location.getPosition())
                        .title(location.getLocationName())));
            }
        }
    }

    @Override
    public void onMarkersLoaded(boolean isFromSearchQuery) {
        if (DEBUG) {
            CCLogger.log(TAG, "onMarkersLoaded", markers.size() + " markers, search " + isFromSearchQuery);
        }
        GoogleMap map = getGoogleMap();
        if (map == null || markers.isEmpty()) {
            return;
        }
        // Centre the camera on the markers found, keeping its zoom.
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Marker marker : markers.values()) {
            bounds.include(marker.getPosition());
        }
        LatLngBounds box = bounds.build();
        LatLng centre = new LatLng((box.southwest.latitude + box.northeast.latitude) / 2,
                (box.southwest.longitude + box.northeast.longitude) / 2);
        float zoom = markers.size() == 1 && !isImageMap() ? LOCATION_ZOOM : map.getCameraPosition().zoom;
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(centre, zoom)));
    }

    /** Whether the map is an image map (its zoom levels are those of its tiles). */
    protected boolean isImageMap() {
        return false;
    }

    @Override
    public void showCallout(BaseLocation location) {
        Marker marker = markers.get(location);
        if (marker != null) {
            marker.showInfoWindow();
        }
    }

    @Override
    public void onNoMarkersFound() {
        if (getActivity() != null) {
            Toast message = Toast.makeText(getActivity(), R.string.map_no_results, Toast.LENGTH_LONG);
            message.setGravity(Gravity.TOP, 0, 20);
            message.show();
        }
    }
}
