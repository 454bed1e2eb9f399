/*
 * Routes a map request to the matching map fragment. onCreate reads "oid" or "locationOids" from
 * the arguments and resolves a Map, either directly or through the first location's map. It writes
 * the resolved oid back into the argument bundle, then replaces the container with GeoMapFragment
 * or CustomMapFragment. A failed lookup, or a type other than IMAGE or GEO, shows a toast and pops
 * the back stack instead.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class MapDispatchHelper extends Fragment {
    // State constants
    static final Map.MapType DEFAULT_MODE = Map.MapType.GEO;
    private static final String TAG = MapDispatchHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    /**
     * Read from the arguments; when absent, it is filled from the first location's map.
     */
    String oid;
    String[] locationOids;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseParameters();

        Map map;
        try {
            if (oid == null) {
                // Without an oid, the first location's map is used and its oid copied, so the
                // target fragment always receives "oid".
                map = getMapForLocation(locationOids[0]);
                oid = map.getOid();
            } else {
                map = getMapForOid(oid);
            }
        } catch (NoLocationException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.no_locations_no_map));
            return;
        } catch (NoMapException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.map_not_found));
            return;
        }

        Bundle args = getArguments();
        // This is the same bundle object as this fragment's arguments, and it is handed on to the
        // target fragment.
        args.putString("oid", oid);

        Map.MapType mode = map.getType();
        if (Map.MapType.IMAGE == mode) {
            TrackedParameterContext.ACTION_CONTEXT_IMAGE_MAP.toString();

        } else if (Map.MapType.GEO == mode) {
            TrackedParameterContext.ACTION_CONTEXT_GEO_MAP.toString();

        } else {
            // Types other than IMAGE and GEO are rejected. dismissWithErrorMessage shows a
            // toast and pops this fragment's back-stack entry.
            dismissWithErrorMessage(getString(R.string.map_not_found));
            return;
        }

        getLocationNameByOid(locationOids==null?null:locationOids[0]);
        navigateWithoutBackstack(getFragmentManager(), args, mode);
    }



    protected void navigateWithoutBackstack(FragmentManager fm, Bundle args, Map.MapType mode) {

        // popBackStack is asynchronous, so this pop is queued ahead of the transaction committed
        // below.
        fm.popBackStack();


        // A null mode falls back to GEO.
        if (mode == null) {
            mode = DEFAULT_MODE;
        }

        Fragment fragment;
        FragmentTransaction ft = fm.beginTransaction();
        // Any mode other than GEO, including IMAGE, opens CustomMapFragment.
        if (Map.MapType.GEO == mode) {
            fragment = new GeoMapFragment();
        } else {
            fragment = new CustomMapFragment();
        }
        fragment.setArguments(args);
        ft.replace(com.pelnenix.appiZ6sQucn1b.R.id.container, fragment, "centerFragment");
        // The back-stack entry is named after the mode, such as "GEO".
        ft.addToBackStack(String.valueOf(mode));
        ft.commit();

        ErrorTracker.leaveBreadcrumb("GalleryDispatchHelper routed to " + mode);
    }


    /**
     * Throws rather than returning null, so callers need no null check.
     */
    public static Map getMapForOid(String oid) throws NoMapException {
        Map map = Map.findFirstByOid(Map.class, oid);
        if (map == null) {
            throw new NoMapException(oid);
        }
        return map;
    }


    /**
     * A two-step lookup: the location, then its map oid. Each missing record raises its own
     * exception, and onCreate shows a different message for each.
     */
    public static Map getMapForLocation(String oid) throws NoLocationException, NoMapException {
        Location loc = Location.findFirstByOid(Location.class, oid);
        if (loc == null) {
            throw new NoLocationException(oid);
        }

        return getMapForOid(loc.getMapOid());
    }

    private String getLocationNameByOid(String oid){
        if(oid == null) return null;
        Location loc = Location.findFirstByOid(Location.class, oid);

        return (loc != null) ? loc.getName(): null;
    }


   protected void parseParameters() {
        Bundle args = getArguments();
       // Accepts an array or a single string under this key. Bundle.getStringArray returns null
       // when the value is a plain String, so "abc" becomes {"abc"}.
       if (args.containsKey("locationOids")) {
            if (DEBUG) {
                CCLogger.log(TAG, "doSearch", String.format("Getting location oids from intent %s. ", args));
            }
            locationOids = args.getStringArray("locationOids");

            if (locationOids == null) {
                locationOids = new String[]{args.getString("locationOids")};
            }
        }

        // Read on its own; when both keys are present, onCreate prefers this oid.
        oid = args.getString("oid");
    }


    protected void dismissWithErrorMessage(final String message) {
        String err = "onCreate " + message;
        CCLogger.error(TAG, err);
        Toast userMessage = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        // Places the toast at the top of the screen, 20 pixels down.
        userMessage.setGravity(Gravity.TOP, 0, 20);
        userMessage.show();
        getFragmentManager().popBackStack();
    }



    static class NoMapException extends Exception {
        NoMapException(String oid) {
            super(String.format("No map with oid = %s found", oid));
        }
    }


    static class NoLocationException extends Exception {
      NoLocationException(String oid) {
        super(String.format("No location with oid = %s found", oid));
    }
  }
}
