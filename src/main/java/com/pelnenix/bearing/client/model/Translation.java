/*
 * Holds one row of the "translations" table: a locale string and a translations string, added to
 * the inherited synced columns. It exposes read accessors only; values are written through the
 * generic store.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "translations")
public class Translation extends SyncObject {

    /**
     * The two columns follow the inherited ones in insertion order.
     */
    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = 
            (LinkedHashMap<String, Class<? extends Object>>) 
            super.propertyNamesAndTypes();
        toReturn.put("locale", String.class);
        toReturn.put("translations", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getLocale() {
        return getAsString("locale");
    }

    public String getTranslations() {
        return getAsString("translations");
    }

}
