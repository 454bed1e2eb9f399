package com.pelnenix.bearing.client.maps.model;

/** Which locations a map shows: all, those with a bookmarked item, or those with a reminder. */
public enum MapFilterMode {
    ALL,
    BOOKMARKS,
    REMINDERS
}
