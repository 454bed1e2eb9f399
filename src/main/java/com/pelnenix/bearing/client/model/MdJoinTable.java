package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata row of the event database: a many-to-many relation from table one to table two through
 * a join table. A row of table one is joined on table_one_join_column_name = its
 * table_one_key_column_name value; table two's table_two_key_column_name matches the join
 * table's table_two_join_column_name. join_attribute_column_names lists extra join-table columns
 * to read along (comma separated, may be empty).
 */
@DatabaseTable(tableName = "md_join_tables")
public class MdJoinTable extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("join_table_name", String.class);
        toReturn.put("table_one_name", String.class);
        toReturn.put("table_two_name", String.class);
        toReturn.put("table_one_key_column_name", String.class);
        toReturn.put("table_one_join_column_name", String.class);
        toReturn.put("table_two_key_column_name", String.class);
        toReturn.put("table_two_join_column_name", String.class);
        toReturn.put("join_attribute_column_names", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getJoinTableName() {
        return getAsString("join_table_name");
    }

    public String getTableOneName() {
        return getAsString("table_one_name");
    }

    public String getTableTwoName() {
        return getAsString("table_two_name");
    }

    public String getTableOneKeyColumnName() {
        return getAsString("table_one_key_column_name");
    }

    public String getTableOneJoinColumnName() {
        return getAsString("table_one_join_column_name");
    }

    public String getTableTwoKeyColumnName() {
        return getAsString("table_two_key_column_name");
    }

    public String getTableTwoJoinColumnName() {
        return getAsString("table_two_join_column_name");
    }

    public String getJoinAttributeColumnNames() {
        return getAsString("join_attribute_column_names");
    }
}
