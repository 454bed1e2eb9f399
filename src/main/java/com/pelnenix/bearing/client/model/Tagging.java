/*
 * Links a tag to a record of any other table, stored in "taggings". It keeps the target table's
 * name and the record oid beside tag_oid, so one tag can mark rows of different tables. Accessors
 * go through the inherited generic key store.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "taggings")
public class Tagging extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = 
            (LinkedHashMap<String, Class<? extends Object>>) 
            super.propertyNamesAndTypes();
        // The table name and record oid together identify the tagged row; neither is checked
        // against the named table here.
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("tag_oid", String.class);
        return toReturn;
    }
    
    /**
     * Built from propertyNamesAndTypes, so adding a column there also adds it here.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    
    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }
    
    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }
    
    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }
    
    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }    
    
    public String getTagOid() {
        return getAsString("tag_oid");
    }
    
    public void setTagOid(String tagOid) {
        put("tag_oid", tagOid);
    }

    /**
     * Lists the oid and all three link fields, which is enough to see what a tagging points to.
     */
    @Override
    public String toString() {
        StringBuffer returnString = new StringBuffer("Tagging");
        returnString.append(" oid=" + getOid());
        returnString.append(" entityTableName=" + getEntityTableName());
        returnString.append(" entityRecordOid=" + getEntityRecordOid());
        returnString.append(" tagOid=" + getTagOid());
        return returnString.toString();
    }
}
