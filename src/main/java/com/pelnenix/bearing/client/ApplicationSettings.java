/*
 * Reports whether a named feature is switched on by looking it up in the enabled_features
 * string-array resource.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.res.Resources;

import com.pelnenix.appiZ6sQucn1b.R;

public class ApplicationSettings {

    /**
     * Each entry is trimmed and compared ignoring case, so an entry " Beacons " enables "beacons";
     * a null array or no match gives false.
     */
    static boolean isFeatureEnabled(String featureName, String[] features) {
        if (features != null) {
            for (String s : features) {
                if (s.trim().equalsIgnoreCase(featureName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isFeatureEnabled(String featureName) {
        Context context = ApplicationDelegate.getContext();
        Resources resources = context.getResources();
        String[] features = resources.getStringArray(R.array.enabled_features);
        return isFeatureEnabled(featureName, features);
    }
}
