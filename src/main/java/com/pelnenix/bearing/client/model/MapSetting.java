/*
 * Keeps one named value of a map as text. Map.intSetting finds the row by map_oid and name, parses
 * value as a double and truncates it, so "512.9" gives 512; a missing row or non-number gives 0.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A named value of a map (for an image map: "width", "height", "tile_size" in pixels).
 */
@DatabaseTable(tableName = "map_settings")
public class MapSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("map_oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("value", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getMapOid() { return getAsString("map_oid"); }

    public String getName() { return getAsString("name"); }

    public String getValue() { return getAsString("value"); }
}
