/*
 * Narrows the attendee list to one unpaged search whose rows all sit under a single empty section
 * header. loadDataForQuery replaces the parent's paged query with one SQL statement. It matches
 * the search text against each attendee's display name, or else first and last name, skips the
 * excluded oids and the current user, and sorts by that name.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Special logic for invitation list that constructs local SQL query to fetch the
 * attendee records and condense the records by displayName.
 */
public class InvitationListModel extends AttendeeListModel {
    private static final String TAG = InvitationListModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_INVITATION_LIST;

    // format arguments: search text, exclusion clause
    private static final String SEARCH_CRITERIA;

    static {
        // Built once: the column list plus sorted_name, which is the display name or else the
        // trimmed first and last name, and NULL when both are empty, so such rows never pass the
        // LIKE test. %%%s%% becomes %text% when formatted, and the second %s takes the exclusion
        // clause, which ends in AND when it is not empty.
        String query = "SELECT ";
        for (int i = 0; i < Attendee.COLUMNS.length; i++) {
            query += Attendee.COLUMNS[i];
            query += ",";
        }
        query += "visible_on_attendee_list";
        query += ", coalesce(nullif(display_name,''), ";
        query += "nullif(trim(ifnull(first_name,'') || ' ' || ";
        query += "ifnull(last_name,'')),'')) AS sorted_name";
        query += " FROM attendees";
        query += " WHERE sorted_name LIKE '%%%s%%' AND ";
        query += "%s";
        query += String.format("(%1$s = '1' OR %1$s = 't' OR %1$s = 'true')",
            "visible_on_attendee_list");
        query += " ORDER BY sorted_name COLLATE NOCASE ASC";
        SEARCH_CRITERIA = query;
    }

    private String search;
    private List<String> oids;

    /**
     * Matches the given search string against the condensed displayName to find the attendees for display.
     * {@inheritDoc}
     */
    @Override
    protected Cursor loadDataForQuery() {
        try {
            // A null search matches every named attendee. There is no LIMIT, so one call loads
            // every match, and the parent's loadLocalData skips the call once the loaded rows
            // reach the visible total.
            String escapedSearch = search == null ? "" : search.replace("'", "''");
            String query = String.format(SEARCH_CRITERIA, escapedSearch, buildExclusionsQuery());
            return StorageManager.getInstance().getDatabaseQueryHelper()
                    .cursorForRawQuery(query, DBContext.DBContextType.EVENT);
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "loadDataForQuery", "Unable to load invitation list", e);
            return null;
        }
    }

    @Override
    public void setQuery(String query) {
        search = query;
    }

    @Override
    public boolean isSearching() {
        // Always true, so hasMore reports more pages only while loading or awaiting reload.
        return true;
    }

    /**
     * Sets attendee oids to exclude from query
     */
    public void setExclusions(List<String> oids) {
        this.oids = oids;
    }

    @Override
    protected String getSectionHeaderForAttendee(Attendee attendee) {
        // Every attendee gets the header "" (or its replacement from replaceHeader), so
        // initPositionTracker adds exactly one header.
        return "";
    }

    @Override
    protected String getOrderedDisplayNameAndSuffix(Attendee attendee) {
        StringBuilder name = new StringBuilder();
        // Uses displayName() rather than the display-order name; the suffix follows a comma.
        name.append(attendee.displayName());
        String suffix = attendee.getSuffix();
        if (StringUtility.isNullOrEmpty(suffix)) {
            return name.toString();
        }
        name.append(", ").append(suffix);
        return name.toString();
    }

    /**
     * Returns string of exclusion oids to be used in WHERE clause as "oid NOT IN (...)"
     */
    private String buildExclusionsQuery() {
        // The caller's list is copied before the user's oid is added. Example: exclusions a1 and
        // a2 with user u give oid NOT IN ('a1','a2','u') AND ; with nothing to exclude, the clause
        // is empty.
        List<String> toRemove = new ArrayList<String>();
        if (oids != null) {
            toRemove.addAll(oids);
        }
        User user = User.getInstance();
        if (user != null) {
            toRemove.add(User.getInstance().getOid());
        }
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < toRemove.size(); i++) {
            if (i > 0) {
                query.append(",");
            }
            query.append("'" + toRemove.get(i) + "'");
        }
        String clause = toRemove.size() > 0 ? "oid NOT IN (" + query.toString() + ") AND " : "";
        return clause;
    }
}
