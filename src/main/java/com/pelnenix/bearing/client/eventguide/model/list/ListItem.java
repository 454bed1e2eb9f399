package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * One row of a sectioned list: a section header or an item, with the header text it belongs to.
 *
 * @param <T> the row's data (null for a header)
 */
public class ListItem<T> {

    public enum ListItemType {
        SECTION_HEADER, LIST_ITEM
    }

    private final ListItemType listItemType;
    private final String sectionHeader;
    private final T data;

    public ListItem(ListItemType listItemType, String sectionHeader, T data) {
        this.listItemType = listItemType;
        this.sectionHeader = sectionHeader;
        this.data = data;
    }

    public ListItemType getListItemType() {
        return listItemType;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public T getData() {
        return data;
    }
}
