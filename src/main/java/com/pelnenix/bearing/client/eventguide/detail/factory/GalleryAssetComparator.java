package com.pelnenix.bearing.client.eventguide.detail.factory;

import com.pelnenix.bearing.client.model.Asset;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders gallery photos newest first; photos without a date come last.
 */
public class GalleryAssetComparator implements Comparator<Asset> {

    @Override
    public int compare(Asset first, Asset second) {
        Date a = first.getCreatedAt();
        Date b = second.getCreatedAt();
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return b.compareTo(a);
    }
}
