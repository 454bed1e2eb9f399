/*
 * Pages visible attendees out of the local event database into a list of section headers and rows.
 * Each page is a raw SQL query built by findByOrder from a SearchByCriteria and an offset, sorted
 * by sort_index. loadWithMore appends the resulting cursor to a MutableMergeCursor, and
 * initPositionTracker maps list positions onto those rows and onto headers derived from the sort
 * order. getNextPage clones the model one page further on, while cleanDuplicate makes a fresh copy
 * whose first query can cover every row already shown. getItem turns rows into JSON objects for
 * the adapter and keeps a few of them in a small cache.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.IndexedQueue;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeListModel extends CursorModel<JSONListAdapter>
        implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {

    private static final String TAG = AttendeeListModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    // number of records loaded per page
    private static final int DEFAULT_LOAD_LIMIT = 1000;

    /**
     * Capacity of activeCache, which holds the JSON objects built by getItem, keyed by list
     * position.
     */
    private static final int CACHE_SIZE = 10;

    /**
     * Mutable holder for the page offset, so it can be replaced as a unit (cleanDuplicate) or
     * reset in place (closeCursor).
     */
    class Offset {
        public long value;
    }

    private Offset offset = new Offset();

    protected MutableMergeCursor mergeCursor = new MutableMergeCursor(null);

    /**
     * Count of visible attendees; -1 means it has not been queried yet, see getTotalRecords.
     */
    private long total = -1;
    private IndexedQueue activeCache = new IndexedQueue(CACHE_SIZE);
    private AttendeeSync attendeeSync = null;
    private long refetchNumbersOfRecord = -1;  // Set in cleanDuplicate, the number of records to load on the next query.
    /**
     * Maps regex patterns to the header text that replaces any computed header matching them;
     * filled by replaceHeader.
     */
    private Map<String, String> replacementHeaderMap = new HashMap<String, String>();
    /**
     * Set on copies made by cleanDuplicate so that their next loadWithMore recounts total before
     * querying.
     */
    private boolean updateTotalRecords;

    private SearchByCriteria searchByCriteria = new SearchByCriteria();

    private Attendee.AttendeeDisplayOrder displayOrder = Attendee.AttendeeDisplayOrder.get();

    public long getOffset() {
        return offset.value;
    }

    protected long getTotalRecords() {
        // The count is cached after the first query; the visible flag may be stored as '1', 't' or
        // 'true', so all three are matched.
        if (total < 0) {
            total = SyncObject.getCount(Attendee.class,
                String.format("%1$s = '1' OR %1$s = 't' OR %1$s = 'true'", "visible_on_attendee_list"));
        }
        return total;
    }

    /**
     * Holds the search text and the SQL expressions it is matched against; every stored condition
     * after the first already starts with OR, so getLikeWhereClause can join them with nothing in
     * between.
     */
    public static class SearchByCriteria {

        private String search;
        List<String> whereConditions = new ArrayList<String>();

        public SearchByCriteria() {
        }

        /**
         * Copies the condition list into a new ArrayList, so the copy can gain conditions without
         * changing the source list.
         */
        public SearchByCriteria(final SearchByCriteria searchCriteria) {
            this.search = searchCriteria.search;
            this.whereConditions = new ArrayList<String>(searchCriteria.whereConditions);
        }

        public SearchByCriteria(final String query) {
            this.search = query;
        }

        public boolean isSearching() {
            return (!TextUtils.isEmpty(search));
        }

        /**
         * Adds an expression that yields field when it is non-empty, and otherwise the concat
         * fields joined by spaces. For display_name with first_name and last_name it builds
         * coalesce(nullif(a.display_name,''),coalesce(coalesce(nullif(a.first_name,''),'') || ' '
         * || coalesce(nullif(a.last_name,''),''),' '),''), so an attendee with no display name is
         * matched as 'Ann Lee'.
         */
        public void addOrCoalescedFields(String field, String[] concatFields) {
            StringBuilder orCoalescedField = new StringBuilder();
            if (whereConditions.size() > 0) {
                orCoalescedField.append(" OR ");
            }
            orCoalescedField.append("coalesce(nullif(a.").append(field).append(",''),");
            orCoalescedField.append("coalesce(");

            for (int i = 0; i < concatFields.length; i++) {
                orCoalescedField.append("coalesce(");
                orCoalescedField.append("nullif(a.").append(concatFields[i]).append(",'')");
                orCoalescedField.append(",'')");
                if (i < concatFields.length - 1) {
                    orCoalescedField.append(" || ' ' || ");
                }
            }

            if (concatFields.length > 0) {
                orCoalescedField.append(",' '),'')");
            }

            whereConditions.add(orCoalescedField.toString());
        }

        /**
         * Adds a plain column of alias a as one more OR alternative.
         */
        public void addOrField(String field) {
            StringBuilder orField = new StringBuilder();
            if (whereConditions.size() > 0) {
                orField.append(" OR ");
            }
            orField.append("a.").append(field);
            whereConditions.add(orField.toString());
        }

        /**
         * Each condition gets its own LIKE '%text%' test, and the group is ANDed with the
         * visibility filter; with no conditions only the visibility filter remains and search is
         * never read.
         */
        public String getLikeWhereClause() {
            StringBuilder whereClause = new StringBuilder(" WHERE ");
            if (!(whereConditions.isEmpty())) {
                // The escape character | is doubled first so the escapes added next are not
                // doubled again; % and _ are then escaped to match literally, and quotes are
                // doubled for the SQL literal. Example: 5%_O'Neil becomes 5|%|_O''Neil.
                String escaped = search.replace("|", "||");
                escaped = escaped.replace("%", "|%");
                escaped = escaped.replace("_", "|_");
                escaped = escaped.replace("'", "''");

                whereClause.append("(");
                for (String whereCondition : whereConditions) {
                    whereClause.append(whereCondition);
                    whereClause.append(" LIKE '%").append(escaped).append("%' ESCAPE '|'");
                }
                whereClause.append(") AND ");
            }

            whereClause.append(
                String.format("(%1$s = '1' or %1$s = 't' or %1$s = 'true')", "visible_on_attendee_list"));

            return whereClause.toString();
        }
    }

    /**
     * Null or empty text gives criteria with no conditions, so the query lists every visible
     * attendee; other text is matched against the display name (or first and last name) and the
     * organization name.
     */
    public void setQuery(String search) {
        if (StringUtility.isNullOrEmpty(search)) {
            this.searchByCriteria = new SearchByCriteria();
        } else {
            this.searchByCriteria = new SearchByCriteria(search);
            this.searchByCriteria.addOrCoalescedFields("display_name", new String[] {"first_name", "last_name"});
            this.searchByCriteria.addOrField("organization_name");
        }
    }

    public boolean isSearching() {
        return searchByCriteria.isSearching();
    }

    /**
     * -1 when no AttendeeSync is set.
     */
    public int getStatusCode() {
        return (attendeeSync != null) ? attendeeSync.getStatusCode() : -1;
    }

    @Override
    public void loadWithMore(boolean append) {
        if (DEBUG) {
            CCLogger.log(TAG, "loadWithMore",
                String.format("more = %s, getState() = %s, getRecordCount() = %s", append, getState(), getRecordCount()));
        }

        // Does nothing while a load is running. A pending recount from cleanDuplicate runs first,
        // so that loadLocalData compares against a fresh total.
        if (!isLoading()) {
            if (updateTotalRecords) {
                total = -1;
                getTotalRecords();
                updateTotalRecords = false;
            }

            Cursor cursor = loadLocalData();

            // loadLocalData returns null once every record is loaded; initPositionTracker skips a
            // null cursor, and the state still becomes loaded.
            if (mergeCursor.add(cursor)) {
                if (DEBUG) {
                    CCLogger.log(TAG, "loadWithMore", "added cursor, offset = " + getOffset());
                }
            } else {
                if (DEBUG) {
                    CCLogger.log(TAG, "loadWithMore", "cursor already exists");
                }
            }

            initPositionTracker(cursor);
            setState(Model.ModelState.loaded);
        }
    }

    /**
     * Returns a cloned model for the next page, or null when there is nothing more to load.
     */
    @Override
    public PagedListLoader.PagedModel getNextPage() {
        if (DEBUG) {
            CCLogger
                .log(TAG, "getNextPage",
                    String.format("records=%s total=%s", getRecordCount(), getTotalRecords()));
        }

        PagedListLoader.PagedModel clonedModel = null;
        if (!hasMore()) {
            return null;//reached the end
        }
        // The copy starts one page past this model's offset; see clone.
        try {
            clonedModel = (PagedListLoader.PagedModel) clone();
        } catch (CloneNotSupportedException cns) {
            CCLogger.error(TAG, "getNextPage", "this should never be reached for this class", cns);
        }

        return clonedModel;
    }

    @Override
    public void broadcastPageLoad() {
        // The broadcast action com.pelnenix.listPageFired carries the attendee URI of the selected
        // event.
        if (getState().equals(Model.ModelState.loading)) {
            CCLogger.warn(TAG, "broadcastPageLoad", "already loading.");
            return;
        }

        Intent mIntent = new Intent("com.pelnenix.listPageFired");
        mIntent.setData(getDetailListUri());
        ApplicationDelegate.getContext().sendBroadcast(mIntent);
    }

    /**
     * Builds the name as ordered by displayOrder and adds ', suffix' when a suffix is present.
     */
    protected String getOrderedDisplayNameAndSuffix(Attendee attendee) {
        StringBuilder name = new StringBuilder();
        name.append(attendee.getOrderedDisplayName(displayOrder));
        String suffix = attendee.getSuffix();
        if (!TextUtils.isEmpty(suffix)) {
            name.append(", ").append(suffix);
        }
        return name.toString();
    }

    @Override
    public Object getItem(int position) {
        // List positions include headers, so position is checked against the tracker size rather
        // than the record count.
        if (tracker == null || tracker.size() <= position) {
            return null;
        }

        Object object;

        synchronized (tracker.getMutex()) {
            // pos depends on the entry kind: for a data position it is a row of mergeCursor, and
            // for a header position it is an index into the section headers.
            int pos = tracker.get(position);
            if (tracker.isData(position)) {
                if (mergeCursor != null && getRecordCount() > pos) {
                    // The cache is keyed by list position, not row index; closeCursor and
                    // cleanDuplicate start it empty again.
                    object = activeCache.get(position);
                    if (object == null) {
                        if (mergeCursor.moveToPosition(pos)) {
                            Attendee attendee = SyncObject.newItem(Attendee.class, mergeCursor);
                            JSONObject json = attendee.toJSON();
                            // The extra keys give the adapter display-ready values; if a put
                            // fails, the JSON is still returned but not cached, so it is built
                            // again on the next call.
                            try {
                                json.put("ordered_display_name", getOrderedDisplayNameAndSuffix(attendee));
                                json.put("job_title", attendee.getJobTitle());
                                json.put("organization_name", attendee.getOrganizationName());
                                json.put("is_linkedin_connection",attendee.isLinkedInConnection());
                                activeCache.add(position, json);
                            } catch (JSONException e) {
                                CCLogger.error(TAG, "getItem", "failed to insert display name key", e);
                            }
                            object = json;
                        } else {
                            CCLogger.error(TAG, "getItem", "failed to move to position " + position + " count=" + getCount());
                            object = null;
                        }
                    }
                } else {
                    object = null;
                }
            } else if (tracker.isObject(position)) {
                object = tracker.getObjectAt(position);
            } else if (getSectionHeaderCount() > pos) {
                object = getSectionHeaders().get(pos);
            } else {
                object = null;
            }
        }
        return object;
    }

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

    // CursorModel Implementation
    @Override
    public boolean hasCursor() {
        // Counts the rows in every merged page; an empty merge cursor also counts as closed.
        return mergeCursor.getCount() > 0;
    }

    @Override
    public boolean isClosed() {
        return !hasCursor() || mergeCursor.isClosed();
    }

    @Override
    public void closeCursor() {
        // Resets paging to the start: offset 0, empty cache, headers and tracker, and state
        // needsReload so the next load begins again.
        if (mergeCursor != null) {
            mergeCursor.close();
        }

        if (offset != null) {
            offset.value = 0;
        }

        activeCache = new IndexedQueue(CACHE_SIZE);

        if (sectionHeaders != null) {
            sectionHeaders.clear();
        }

        if (tracker != null) {
            tracker.clear();
        }

        setState(Model.ModelState.needsReload);
    }

    @Override
    public synchronized Object cleanDuplicate() throws CloneNotSupportedException {
        // Under 1000 rows the default page already covers them, so no re-fetch size is kept. The
        // value is set on this model before the clone is taken; for example, with 2500 rows
        // loaded, the next query loads 2500 rows at once.
        refetchNumbersOfRecord = getRecordCount();
        if (refetchNumbersOfRecord < DEFAULT_LOAD_LIMIT) {
            refetchNumbersOfRecord = -1;
        }

        AttendeeListModel clone = (AttendeeListModel) super.clone();
        // The copy gets its own empty cursor, criteria, tracker, offset, headers and cache, so
        // loading it does not touch these objects of this model.
        clone.mergeCursor = new MutableMergeCursor(null);
        clone.searchByCriteria = new SearchByCriteria(searchByCriteria);

        clone.setState(Model.ModelState.needsReload);
        clone.tracker = null;
        clone.offset = new Offset();
        clone.sectionHeaders = new ArrayList<String>();
        clone.activeCache = new IndexedQueue(CACHE_SIZE);

        // The copy recounts total on its first loadWithMore.
        clone.updateTotalRecords = true;
        return clone;
    }

    @Override
    public Uri getContentUri() {
        return getDetailListUri();
    }

    @Override
    public Uri getDetailListUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
    }

    protected Cursor loadLocalData() {
        // Returns null without querying once the loaded rows reach total.
        if (getRecordCount() >= getTotalRecords()) {
            CCLogger.warn(TAG, "loadLocalData", "record limit reached");
            return null;
        }

        Cursor cursor = loadDataForQuery();
        return cursor;
    }

    protected Cursor loadDataForQuery() {
        long limit = DEFAULT_LOAD_LIMIT;
        long start = getOffset();
        // The re-fetch size is used for a single query only, then the default limit applies again.
        // The offset is moved to the last full page it covers, so the next page follows it.
        if (refetchNumbersOfRecord != -1) {
            limit = refetchNumbersOfRecord;
            refetchNumbersOfRecord = -1;
            // Example: a re-fetch of 3000 from offset 0 leaves the offset at 2000, so the next
            // clone step of 1000 starts at 3000.
            offset.value = start + limit - DEFAULT_LOAD_LIMIT;
        }
        return findByOrder(searchByCriteria, start, limit);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Advances the copy's offset by one page under the tracker lock. The offset may equal
        // total but not exceed it: with a total of 2500, an offset of 2000 would become 3000 and
        // is put back to 2000.
        synchronized (getPositionTracker().getMutex()) {
            AttendeeListModel clone = (AttendeeListModel) (super.clone());

            clone.offset.value += DEFAULT_LOAD_LIMIT;

            //limit paging
            if (clone.getOffset() > getTotalRecords()) {
                CCLogger.warn(TAG, "clone", "offset larger than permitted value");
                clone.offset.value -= DEFAULT_LOAD_LIMIT;//put it back
            }

            return clone;
        }
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        // Rows are numbered from the tracker's existing data count, so the rows of a later page
        // continue after those of earlier pages in the merge cursor.
        if (cursor != null) {
            synchronized (getPositionTracker().getMutex()) {
                List<String> headers = getSectionHeaders();
                //get the current position of the tracker for data
                //a new data position may have a duplicate section header
                int k = getPositionTracker().getDataCount();

                if (DEBUG) {
                    CCLogger.log(TAG, "initPositionTracker", "k=" + k);
                }
                if (DEBUG) {
                    CCLogger.log(TAG, "initPositionTracker", "columns=" + Arrays.toString(cursor.getColumnNames()));
                }
                int count = cursor.getCount();
                if (DEBUG) {
                    CCLogger.log(TAG, "initPositionTracker", String.format("cursor count=%s (with offset of %s)", count, getOffset()));
                }

                if (cursor.moveToFirst()) {

                    do {
                        Attendee attendee = SyncObject.newItem(Attendee.class, cursor);
                        String sectionHeader = getSectionHeaderForAttendee(attendee);

                        // A header is added only for the first row that yields it, so a header
                        // already seen on an earlier page is not repeated; the tracker stores the
                        // header's index in the list, which is headers.size() before the text is
                        // added.
                        if (!headers.contains(sectionHeader)) {
                            getPositionTracker().addHeader(headers.size());//add before the header or list gets out of alignment
                            headers.add(sectionHeader);
                            if (DEBUG) {
                                CCLogger.log(TAG, "initPositionTracker", "added header at position " + headers.size());

                            }
                        }

                        getPositionTracker().addData(k++);
                    } while (cursor.moveToNext());
                }
            }

            if (DEBUG) {
                CCLogger.log(TAG, "initPositionTracker", "final count=" + getCount());
            }
        }
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        String headerString = null;
        if (tracker != null) {
            // The tracker maps a list position to the index of its section header, or -1 when
            // there is none; an index past the header list gives null.
            int sPos = tracker.getHeaderPositionAt(position);
            if (sPos != -1) {
                List<String> headers = getSectionHeaders();
                if (headers.size() > sPos) {
                    headerString = headers.get(sPos);
                }
            }
        }

        return headerString;
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = false;
        // More pages are reported only while loading or awaiting reload, or when not searching and
        // fewer rows are loaded than total; even then the next page must start below total.
        // Example: with a total of 2500, offset 1000 gives 2000 < 2500 (true), and offset 2000
        // gives 3000 (false).
        if ((getState() != Model.ModelState.error && (getState() == Model.ModelState.loading || getState() == Model.ModelState.needsReload))
            || (!isSearching() && getRecordCount() < getTotalRecords())) {

            hasMore = (getOffset() + DEFAULT_LOAD_LIMIT < getTotalRecords());
        }

        return (hasMore);
    }

    /**
     * Replaces the header string (if it's "" then the pattern describes the empty case) with the expected name for sort
     * orders like arbitrary field (STATE, COMPANY)
     */
    public void replaceHeader(String pattern, String replace) {
        replacementHeaderMap.put(pattern, replace);
    }

    /**
     * Computes the section header (first letter of name or empty string if no name or some or other strategy) for the
     * given attendee
     */
    protected String getSectionHeaderForAttendee(Attendee attendee) {
        // Starts from the upper-cased first character of the display name.
        String name = "";
        if (!TextUtils.isEmpty(attendee.getDisplayName())) {
            name = attendee.getDisplayName().toUpperCase(Locale.US).substring(0, 1);
        }

        Attendee.AttendeeSortOrder sortOrder = Attendee.AttendeeSortOrder.get();
        // LNAME and FNAME use that letter and fall back to the first letter of the last or first
        // name only when there is no display name; STATE and COMPANY use the whole field value;
        // any other order keeps the display-name letter.
        switch (sortOrder) {
            case LNAME: {
                if (!TextUtils.isEmpty(name)) {
                    return getReplacementHeader(name);
                }

                if (TextUtils.isEmpty(attendee.getLastName())) {
                    name = "";
                } else {
                    name = attendee.getLastName().toUpperCase(Locale.US).substring(0, 1);
                }
            }
            break;
            case FNAME: {
                if (!TextUtils.isEmpty(name)) {
                    return getReplacementHeader(name);

                }

                if (TextUtils.isEmpty(attendee.getFirstName())) {
                    name = "";
                } else {
                    name = attendee.getFirstName().toUpperCase(Locale.US).substring(0, 1);
                }
            }
            break;
            case STATE: {
                if (TextUtils.isEmpty(attendee.getState())) {
                    name = "";
                } else {
                    name = attendee.getState();
                }
            }
            break;
            case COMPANY: {
                if (TextUtils.isEmpty(attendee.getOrganizationName())) {
                    name = "";
                } else {
                    name = attendee.getOrganizationName();
                }
            }
            break;
        }

        return getReplacementHeader(name);
    }

    protected String getReplacementHeader(String name) {
        // Trims the header, then returns the value of the first pattern that the whole header
        // matches as a regular expression; HashMap order decides which one wins when several
        // match. Example: with [0-9] mapped to #, header 7 becomes #.
        String trimmedName = name.trim();
        for (String pattern : replacementHeaderMap.keySet()) {
            if (trimmedName.matches(pattern)) {
                return replacementHeaderMap.get(pattern);
            }
        }

        return trimmedName;
    }

    public Attendee getAttendee(int position) {
        Attendee attendee = null;
        // Uses the same position mapping as getItem, but builds the Attendee straight from the
        // merge cursor without the cache or the tracker lock; header and object positions give
        // null.
        if (tracker == null || tracker.size() <= position) {
            return null;
        }
        int pos = tracker.get(position);
        if (tracker.isData(position) && mergeCursor != null && getRecordCount() > pos) {
            if (mergeCursor.moveToPosition(pos)) {
                attendee = SyncObject.newItem(Attendee.class, mergeCursor);
                return attendee;
            }
        }

        return attendee;
    }

    public static Cursor findByOrder(SearchByCriteria searchBy, long offset, long limit) {
        // Builds SELECT columns FROM attendees a LEFT OUTER JOIN contacts c, then WHERE search and
        // visibility, ORDER BY sort_index and LIMIT, and runs it on the event database. A limit of
        // 0 or less drops LIMIT so that every match is returned; a DatabaseException is logged and
        // gives null.
        Cursor cursor = null;
        try {
            String[] columns = Attendee.COLUMNS;
            String select = selectClause(columns);
            String from = fromClause();
            String orderBy = orderBy("sort_index");
            String query = buildOrderedQuery(select, from, orderBy, searchBy.getLikeWhereClause());

            StringBuilder q = new StringBuilder();
            q.append(query);

            if (limit > 0) {
                String limitClause = limitClause(limit, offset);
                q.append(limitClause);
            }

            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(q.toString(), DBContext.DBContextType.EVENT);
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "findByOrder", String.format("SyncObject encountered error : %s", e.getLocalizedMessage()), e);
        }

        return cursor;
    }

    private static String limitClause(final long limit, final long offset) {
        // Uses the SQLite form LIMIT offset, count, so the offset comes first.
        return (limit < 0) ? "" : String.format(" LIMIT %s, %S", offset, limit);
    }

    private static String fromClause() {
        return String.format(" FROM %s a LEFT OUTER JOIN %s c ON a.oid = c.oid", "attendees", "contacts");
    }

    protected static String selectClause(String[] columns) {
        // Prefixes every column with the attendee alias, then adds sort_index and the contact's
        // is_linkedin_connection from the joined table.
        StringBuilder query = new StringBuilder();
        for (String column : columns) {
            query.append("a.").append(column);
            query.append(", ");

        }
        query.append("a.").append("sort_index,");
        query.append("c.").append("is_linkedin_connection");
        return query.toString();
    }

    protected static String orderBy(String field) {
        // Sorts into three groups: values starting with a character other than a letter a-z (such
        // as '3M') first, then values starting with a letter, then empty or NULL values; inside a
        // group it sorts by the field itself, ignoring case. Example order: '3M', 'adams',
        // 'Baker', ''.
        return String.format(" ORDER BY CASE   WHEN lower(substr(%1$s,1,1)) NOT IN      ('','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z') THEN 1   WHEN %1$s<>'' THEN 2   ELSE 3 END, %s COLLATE NOCASE ASC",
            field);
    }

    private static String buildOrderedQuery(String selectClause, String fromClause, String orderBy, String whereClause) {
        // Adds the visibility column after the given select list; whereClause already starts with
        // WHERE and orderBy with ORDER BY.
        return "SELECT " + selectClause + ", a.visible_on_attendee_list" + fromClause + whereClause + orderBy;

    }


}
