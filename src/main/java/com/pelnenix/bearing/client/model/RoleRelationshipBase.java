/*
 * Shared base for synced records that point at a role. It adds one String role_oid column to the
 * inherited column map and gets and sets it through the inherited key-value storage.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 *  Base class for classes representing Role relationships.
 *
 */

public abstract class RoleRelationshipBase  extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Subclasses that extend this map should start from super so that role_oid stays in their
        // column list.
        LinkedHashMap<String, Class<? extends Object>>  toReturn =  (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();
        toReturn.put("role_oid", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
       
    public String getRoleOid() {
        return getAsString("role_oid");
    }
    
    public void setRoleOid(String roleOid) {
        put("role_oid", roleOid);
    }
  
}
