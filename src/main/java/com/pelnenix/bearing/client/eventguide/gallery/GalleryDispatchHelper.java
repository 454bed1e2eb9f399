package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

/**
 * nx://gallery: reads the "galleryMode" argument, then replaces itself in the container with
 * GalleryGridFragment (mode GRID) or GalleryDetailFragment (any other mode, the slideshow). The new
 * fragment gets the same arguments (tableName, oid and the photos), which BaseGalleryFragment reads.
 */
public class GalleryDispatchHelper extends Fragment {
    private static final String TAG = GalleryDispatchHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_GALLERY;

    GalleryMode mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseParameters();

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        navigateWithoutBackstack(getFragmentManager(), args, mode);
    }

    protected void navigateWithoutBackstack(FragmentManager fm, Bundle args, GalleryMode mode) {

        // Pops this helper's own back-stack entry, so the gallery screen takes its place.
        fm.popBackStack();

        Fragment fragment;
        if (GalleryMode.GRID == mode) {
            fragment = new GalleryGridFragment();
        } else {
            fragment = new GalleryDetailFragment();
        }
        fragment.setArguments(args);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(com.pelnenix.appiZ6sQucn1b.R.id.container, fragment, "centerFragment");
        // The back-stack entry is named after the mode, "GRID" or "null" for the slideshow.
        ft.addToBackStack(String.valueOf(mode));
        ft.commit();

        ErrorTracker.leaveBreadcrumb("GalleryDispatchHelper routed to " + mode);
    }

    protected void parseParameters() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String modeName = args.getString("galleryMode");
        if (modeName != null) {
            try {
                mode = GalleryMode.valueOf(modeName);
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "parseParameters", "unknown gallery mode " + modeName);
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "parseParameters", String.format("mode = %s, args = %s", mode, args));
        }
    }
}
