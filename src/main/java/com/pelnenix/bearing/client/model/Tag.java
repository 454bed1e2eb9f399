/*
 * Holds a tag row in the "tags" table: a synced record that adds string name and tag_type columns
 * to the inherited schema. Its accessors read and write those keys through the generic getAsString
 * and put store.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject {

    /**
     * The two columns follow the inherited ones, and LinkedHashMap keeps that insertion order.
     * propertyNames derives from this map, so both lists agree.
     */
    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = 
            (LinkedHashMap<String, Class<? extends Object>>) 
            super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("tag_type", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    
    public String getName() {
        return getAsString("name");
    }
    
    public void setName(String name) {
        put("name", name);
    }
    
    public String getTagType() {
        return getAsString("tag_type");
    }
    
    public void setTagType(String tagType) {
        put("tag_type", tagType);
    }
    
    @Override
    public String toString() {
        StringBuffer returnString = new StringBuffer("Tag");
        returnString.append(" oid=" + getOid());
        returnString.append(" name=" + getName());
        returnString.append(" tagType=" + getTagType());
        return returnString.toString();
    }
}
