/*
 * Shows a single gallery image view inflated from view_gallery_image and sets the activity title
 * to the gallery string each time it starts.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;

public class FullScreenImageFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_image, container, false);
    }

    @Override public void onStart() {
        super.onStart();
        // The title comes from the bearing R class, while the layout comes from the app R class.
        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.cc_gallery));
    }
}
