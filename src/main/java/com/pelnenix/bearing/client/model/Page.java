/*
 * Holds a free-content page of the "pages" table. It adds a name and an HTML body column to the
 * base columns and reads each one back by name.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A page of free content of the event guide (title and HTML body).
 */
@DatabaseTable(tableName = "pages")
public class Page extends SyncObject {

    /**
     * The base columns come first, then name and page_content, because the map keeps insertion
     * order.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("page_content", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getName() { return getAsString("name"); }

    public String getPageContent() { return getAsString("page_content"); }
}
