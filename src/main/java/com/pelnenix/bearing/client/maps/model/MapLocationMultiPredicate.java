package com.pelnenix.bearing.client.maps.model;

import com.google.common.base.Predicate;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;

import java.util.Locale;

/**
 * Keeps the map locations that match the search: a location whose oid is one of the search words
 * (a map opened for locations), or one where each word is part of the location's name or of the
 * name of the item at it (case does not matter).
 */
public class MapLocationMultiPredicate implements Predicate<VMapLocation> {

    private final String[] words;

    public MapLocationMultiPredicate(String[] searchText) {
        this.words = searchText != null ? searchText : new String[0];
    }

    @Override
    public boolean apply(VMapLocation location) {
        if (location == null) {
            return false;
        }
        for (String word : words) {
            if (word != null && word.equals(location.getLocationOid())) {
                return true;
            }
        }
        String text = ((location.getLocationName() != null ? location.getLocationName() : "") + " "
                + (location.getEntityName() != null ? location.getEntityName() : "")).toLowerCase(Locale.getDefault());
        for (String word : words) {
            if (word != null && !word.trim().isEmpty() && !text.contains(word.trim().toLowerCase(Locale.getDefault()))) {
                return false;
            }
        }
        return true;
    }
}
