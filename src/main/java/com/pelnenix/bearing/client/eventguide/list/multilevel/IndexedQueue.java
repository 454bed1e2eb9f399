package com.pelnenix.bearing.client.eventguide.list.multilevel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache of list rows by position: once full, adding a row drops the one added longest ago.
 */
public class IndexedQueue {

    private final Map<Integer, Object> rows;

    public IndexedQueue(final int capacity) {
        rows = new LinkedHashMap<Integer, Object>(capacity, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized Object get(int position) {
        return rows.get(position);
    }

    public synchronized void add(int position, Object row) {
        rows.put(position, row);
    }
}
