/*
 * Restores a gallery's table name, oid and list of photo assets, and saves them back in the same
 * shape. onCreate reads from the saved state when it is present and otherwise from the fragment
 * arguments. The photos come from the "allPhotos" list inside a nested extra-data bundle, which
 * onSaveInstanceState also writes, so a recreated fragment reads back its own saved list.
 * Subclasses reach the photos through getDetailImages.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;

public class BaseGalleryFragment extends Fragment {

    private static final String TAG = BaseGalleryFragment.class.getSimpleName();
    private final ArrayList<Asset> detailImages = new ArrayList<Asset>();

    /**
     * Returns the live list, not a copy, so changes made by subclasses are what gets saved.
     */
    protected ArrayList<Asset> getDetailImages() {
        return detailImages;
    }

    private String tableName;
    public String getTableName(){
        return tableName;
    }

    private String oid;
    public String getOid(){
        return oid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugConstants.DEBUG){
            CCLogger.log(TAG, "onCreate");
        }

        // Saved state takes precedence over arguments. With neither, oid and tableName stay null
        // and the photo list stays empty.
        Bundle oids = savedInstanceState;
        if (oids == null) {
            oids = getArguments();
        }


        if (oids != null) {
            oid = oids.getString("oid");
            tableName = oids.getString("tableName");
            // Photos sit in the nested "com.pelnenix.extraData" bundle, not at the top level.
            detailImages.addAll(extract(oids,"allPhotos"));

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The hosting activity must be an EventGuideController, or this cast throws
        // ClassCastException.
        super.onViewCreated(view, savedInstanceState);
        ((EventGuideController) this.getActivity()).stopBanners();
    }

    @Override public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.cc_gallery));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tableName", tableName);
        outState.putString("oid", oid);
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("allPhotos", detailImages);
        outState.putBundle("com.pelnenix.extraData",extras);
    }

    /**
     * Yields an empty list when the bundle, the nested bundle or the key is absent. For example,
     * arguments holding only oid and tableName give zero photos.
     */
    private ArrayList<Asset> extract(final Bundle parameters, final String key) {
        return parameters != null &&
                parameters.containsKey("com.pelnenix.extraData") &&
                parameters.getBundle("com.pelnenix.extraData") != null &&
                parameters.getBundle("com.pelnenix.extraData").
                        containsKey(key) ?
                parameters.getBundle("com.pelnenix.extraData").
                        getParcelableArrayList(key) :
                new ArrayList<Asset>();
    }
}
