package com.pelnenix.bearing.client.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The user's bookmark of a record (entity_table_name / entity_record_oid).
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject {

    /** Counts bookmark changes; each screen remembers the count it last saw. */
    private static final AtomicInteger changeCount = new AtomicInteger();
    private static final HashMap<String, Integer> seenChangeCounts = new HashMap<String, Integer>();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getEntityTableName() { return getAsString("entity_table_name"); }

    public String getEntityRecordOid() { return getAsString("entity_record_oid"); }

    private static Bookmark bookmarkFor(String tableName, String oid) {
        return SyncObject.findFirstByCriteria(Bookmark.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{String.valueOf(tableName), String.valueOf(oid)});
    }

    public static boolean isBookmark(String tableName, String oid) {
        return bookmarkFor(tableName, oid) != null;
    }

    /** Adds the bookmark when missing, removes it otherwise; returns whether it is now set. */
    public static boolean toggleBookmark(String tableName, String oid) {
        Bookmark bookmark = bookmarkFor(tableName, oid);
        boolean bookmarked;
        if (bookmark != null) {
            bookmark.delete();
            bookmarked = false;
        } else {
            bookmark = new Bookmark();
            bookmark.put("entity_table_name", tableName);
            bookmark.put("entity_record_oid", oid);
            bookmarked = bookmark.save() > 0;
        }
        changeCount.incrementAndGet();
        return bookmarked;
    }

    /**
     * True when bookmarks changed since the last call with this key (the first call for a key
     * counts as unchanged).
     */
    public static boolean hasChanged(String key) {
        int current = changeCount.get();
        synchronized (seenChangeCounts) {
            Integer seen = seenChangeCounts.put(key, current);
            return seen != null && seen != current;
        }
    }
}
