/*
 * Maps a row of the roles table onto the key-value storage inherited from SyncObject. It adds
 * name, display name and description columns, with typed getters and setters that read and write
 * those keys.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The class that represents the roles table.
 */
@DatabaseTable(tableName="roles")
public class Role extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Starts from the parent's column map and appends this table's three String columns. The
        // LinkedHashMap keeps the parent's columns first, in insertion order.
        LinkedHashMap<String, Class<? extends Object>>  toReturn =  (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("display_name", String.class);
        toReturn.put("role_description", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames() {
        // The keys come from the typed map, so a column added there is listed here too.
        return propertyNamesAndTypes().keySet();
    }
    
    public String getName() {
        return getAsString("name");
    }
    
    public void setName(String name) {
        put("name", name);
    }
    
    public String getDisplayName() {
        return getAsString("display_name");
    }
    
    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }
    
    public String getRoleDescription() {
        return getAsString("role_description");
    }
    
    public void setRoleDescription(String roleDescription) {
        put("role_description", roleDescription);
    }
    
    @Override
    public String toString() {
        // The display name is not included in this text.
        StringBuffer returnString = new StringBuffer();
        returnString.append(" oid="+getOid());
        returnString.append(" name="+getName());
        returnString.append(" role description ="+getRoleDescription());
        return returnString.toString();
 
    }
}
