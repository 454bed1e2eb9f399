package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A row that opens a page when tapped; the page is its url column (nx:// or http(s)).
 */
public abstract class Navigable extends SyncObject implements INavigable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("url", String.class);
        return toReturn;
    }

    @Override
    public String getUrl() {
        return getAsUrl("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }
}
