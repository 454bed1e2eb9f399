package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One level of a multi-level list of the event guide (for example tracks, then their sessions):
 * the list it belongs to, its level, the table its rows come from, and the JavaScript list query
 * that selects them (see JavaScriptListQueryCursorModel).
 */
@DatabaseTable(tableName = "list_templates")
public class ListTemplate extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("list_name", String.class);
        toReturn.put("list_level", Integer.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("title", String.class);
        toReturn.put("query", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getListName() { return getAsString("list_name"); }

    public int getListLevel() { return getAsIntPrimitive("list_level"); }

    public String getEntityTableName() { return getAsString("entity_table_name"); }

    public String getTitle() { return getAsString("title"); }

    public String getQuery() { return getAsString("query"); }
}
