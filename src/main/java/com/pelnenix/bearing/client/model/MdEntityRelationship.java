package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata row of the event database: a parent table whose rows own child rows in another table,
 * found by a column of the child that holds the parent's oid (for example activities and
 * presenters through presenters.activity_oid).
 */
@DatabaseTable(tableName = "md_entity_relationships")
public class MdEntityRelationship extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("parent_entity_name", String.class);
        toReturn.put("child_entity_name", String.class);
        toReturn.put("child_column_name", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getParentEntityName() {
        return getAsString("parent_entity_name");
    }

    public String getChildEntityName() {
        return getAsString("child_entity_name");
    }

    public String getChildColumnName() {
        return getAsString("child_column_name");
    }
}
