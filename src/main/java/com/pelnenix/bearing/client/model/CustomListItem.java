/*
 * Stores one entry of a named custom list, adding a list name, item name, sort index and platform
 * to the properties inherited from Navigable. Each is read and written through its getter and
 * setter pair under the matching key.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Item within a custom list
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "custom_list_items")
public class CustomListItem extends Navigable {

    public CustomListItem() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // New keys go after the inherited ones, keeping the map's insertion order.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("list_name", String.class);
        toReturn.put("list_item_name", String.class);
        toReturn.put("sort_index", Integer.class);
        toReturn.put("platform", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Derived from propertyNamesAndTypes, so adding a key there also adds it here.
        return propertyNamesAndTypes().keySet();
    }

    public String getListName() {
        return getAsString("list_name");
    }
    
    public void setListName(String listName) {
        put("list_name", listName);
    }

    public String getListItemName() {
        return getAsString("list_item_name");
    }
    
    public void setListItemName(String listItemName) {
        put("list_item_name", listItemName);
    }

    public Integer getSortIndex() {
        return getAsInteger("sort_index");
    }
    
    public void setSortIndex(Integer sortIndex) {
        put("sort_index", sortIndex);
    }

    public String getPlatform() {
        return getAsString("platform");
    }

    public void setPlatform(String value) {
        put("platform", value);
    }

    @Override
    public String toString() {
        // Returns only the item name, not the list name.
        return getListItemName();
    }
}
