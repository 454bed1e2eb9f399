package com.pelnenix.util;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A copy of a list of records, sorted by the text of one column (ignoring case; records without
 * a value go last), ascending or descending.
 */
public class SortedSyncObjectList extends ArrayList<SyncObject> {

    private static final long serialVersionUID = 1L;

    public SortedSyncObjectList(List<? extends SyncObject> objects, final String column, final boolean ascending) {
        super(objects);
        Collections.sort(this, new Comparator<SyncObject>() {
            @Override
            public int compare(SyncObject left, SyncObject right) {
                String a = left.getAsString(column);
                String b = right.getAsString(column);
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : 1) : -1;
                }
                int result = a.compareToIgnoreCase(b);
                return ascending ? result : -result;
            }
        });
    }
}
