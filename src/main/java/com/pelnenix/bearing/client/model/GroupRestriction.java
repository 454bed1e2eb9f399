package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Limits a record (entity_table_name / entity_record_oid) to the members of a group. A record
 * without restrictions is visible to everyone; a restricted one to members of any of its groups
 * (the user's groups are in user_groups).
 */
@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("group_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getGroupOid() { return getAsString("group_oid"); }

    public static boolean isUserAllowedToViewEntity(String tableName, String oid) {
        String[] args = new String[]{String.valueOf(tableName), String.valueOf(oid)};
        if (SyncObject.findFirstByCriteria(GroupRestriction.class, "entity_table_name = ? AND entity_record_oid = ?", args) == null) {
            return true;
        }
        return SyncObject.findFirstByCriteria(GroupRestriction.class,
                "entity_table_name = ? AND entity_record_oid = ? AND group_oid IN (SELECT oid FROM user_groups)", args) != null;
    }

    /**
     * "SELECT * FROM &lt;table&gt;" limited to the rows the user may see. The table name must be a
     * model table name (it is written into the query).
     */
    public static String getRawQueryForEntity(String tableName) {
        return "SELECT t.* FROM " + tableName + " t"
                + " WHERE NOT EXISTS (SELECT 1 FROM group_restrictions gr WHERE gr.entity_table_name = '" + tableName + "' AND gr.entity_record_oid = t.oid)"
                + " OR EXISTS (SELECT 1 FROM group_restrictions gr JOIN user_groups g ON gr.group_oid = g.oid"
                + " WHERE gr.entity_table_name = '" + tableName + "' AND gr.entity_record_oid = t.oid)";
    }
}
