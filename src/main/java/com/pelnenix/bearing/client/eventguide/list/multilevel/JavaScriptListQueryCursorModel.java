package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one level of a multi-level list, selected by the JavaScript list query of its
 * template and read from the event database page by page (pageSize rows a page).
 * <p>
 * The query is a script run with the list's parameters (the string arguments of the list URL,
 * e.g. tag_oid or parent_oid) as the object <code>params</code>. It evaluates to the SQL of the
 * rows, either as a string or as an object <code>{sql: "...", args: [...]}</code> whose args
 * fill the SQL's ? in order. Each row is given as a JSON object of its columns; rows are expected
 * to carry oid, title and optionally subtitle and url. A "section" column groups the rows under
 * section headers (rows ordered by it).
 */
public class JavaScriptListQueryCursorModel extends CursorModel<JSONObject>
        implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {

    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    private static final String SECTION_COLUMN = "section";
    private static final int CACHE_SIZE = 20;

    /** The row query the script gave: its SQL and the values of its ?. */
    static class ListQuery {
        final String sql;
        final String[] args;

        ListQuery(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }

    /** Shared by the pages of one load, so a page clone moves on without moving the shown model. */
    private static class Offset {
        long value;
    }

    private final ListTemplate listTemplate;
    private final Bundle parameters;
    private final int pageSize;
    private final Event event;

    private ListQuery listQuery;
    private Offset offset = new Offset();
    private long total = -1;
    /** Rows the first page of a reload reads, so a reload shows as many rows as were shown. */
    private long firstPageSize = -1;
    private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
    private IndexedQueue activeCache = new IndexedQueue(CACHE_SIZE);

    public JavaScriptListQueryCursorModel(ListTemplate listTemplate, Bundle parameters, int pageSize) {
        this.listTemplate = listTemplate;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.pageSize = pageSize;
        this.event = Event.getSelectedEvent();
    }

    /**
     * Runs the template's script with the list parameters. Null (and logged) when there is no
     * script or it fails or gives no SQL.
     */
    static ListQuery evaluate(ListTemplate template, Bundle parameters) {
        String script = template == null ? null : template.getQuery();
        if (script == null || script.trim().length() == 0) {
            CCLogger.warn(TAG, "evaluate", "list template without query: "
                    + (template == null ? null : template.getListName()));
            return null;
        }
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // interpreted: Android cannot load the classes Rhino would generate
            cx.setOptimizationLevel(-1);
            ScriptableObject scope = cx.initSafeStandardObjects();
            Scriptable params = cx.newObject(scope);
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value instanceof String) {
                    ScriptableObject.putProperty(params, key, value);
                }
            }
            ScriptableObject.putProperty(scope, "params", params);

            Object result = cx.evaluateString(scope, script, template.getListName() + "#" + template.getListLevel(), 1, null);
            String sql;
            String[] args = new String[0];
            if (result instanceof Scriptable && ScriptableObject.hasProperty((Scriptable) result, "sql")) {
                Scriptable query = (Scriptable) result;
                sql = org.mozilla.javascript.Context.toString(ScriptableObject.getProperty(query, "sql"));
                Object jsArgs = ScriptableObject.getProperty(query, "args");
                if (jsArgs instanceof List) {
                    List<?> list = (List<?>) jsArgs;
                    args = new String[list.size()];
                    for (int i = 0; i < args.length; i++) {
                        Object arg = list.get(i);
                        args[i] = arg == null ? null : org.mozilla.javascript.Context.toString(arg);
                    }
                }
            } else if (result instanceof CharSequence) {
                sql = result.toString();
            } else {
                CCLogger.warn(TAG, "evaluate", "query of " + template.getListName() + " gave no SQL");
                return null;
            }
            return new ListQuery(sql, args);
        } catch (RhinoException e) {
            CCLogger.error(TAG, "evaluate", "query of " + template.getListName() + " failed", e);
            ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class, e);
            return null;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private ListQuery getListQuery() {
        if (listQuery == null) {
            listQuery = evaluate(listTemplate, parameters);
        }
        return listQuery;
    }

    public long getOffset() {
        return offset.value;
    }

    /** All rows of the query; 0 when it cannot be run. */
    protected long getTotalRecords() {
        if (total < 0) {
            ListQuery query = getListQuery();
            total = 0;
            if (query != null) {
                Cursor cursor = new DatabaseQueryHelper().cursorForRawQuery(
                        "SELECT count(*) FROM (" + query.sql + ")", query.args);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            total = cursor.getLong(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return total;
    }

    @Override
    public void loadWithMore(boolean more) {
        if (isLoading()) {
            return;
        }
        // Runs on the loader's thread: only the state is set, the adapter hears of the rows when
        // the loader delivers the model.
        setState(Model.ModelState.loading);
        ListQuery query = getListQuery();
        if (query == null) {
            setState(Model.ModelState.error);
            return;
        }
        Cursor cursor = null;
        if (getRecordCount() < getTotalRecords()) {
            long limit = pageSize;
            if (firstPageSize > limit) {
                limit = firstPageSize;
            }
            firstPageSize = -1;
            cursor = new DatabaseQueryHelper().cursorForRawQuery(
                    "SELECT * FROM (" + query.sql + ") LIMIT " + limit + " OFFSET " + getOffset(), query.args);
            if (cursor == null) {
                setState(Model.ModelState.error);
                return;
            }
            if (limit > pageSize) {
                // the larger first page counts as that many pages
                offset.value += limit - pageSize;
            }
        }
        if (cursor != null && mergeCursor.add(cursor)) {
            initPositionTracker(cursor);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "loadWithMore", String.format("offset=%s records=%s total=%s",
                    getOffset(), getRecordCount(), getTotalRecords()));
        }
        setState(Model.ModelState.loaded);
    }

    /** A model for the next page, sharing the rows loaded so far; null after the last page. */
    @Override
    public PagedListLoader.PagedModel getNextPage() {
        if (!hasMore()) {
            return null;
        }
        try {
            return (PagedListLoader.PagedModel) clone();
        } catch (CloneNotSupportedException e) {
            CCLogger.error(TAG, "getNextPage", "cannot page", e);
            return null;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        synchronized (getPositionTracker().getMutex()) {
            JavaScriptListQueryCursorModel clone = (JavaScriptListQueryCursorModel) super.clone();
            clone.offset.value += pageSize;
            clone.setState(Model.ModelState.needsReload);
            return clone;
        }
    }

    @Override
    public synchronized Object cleanDuplicate() throws CloneNotSupportedException {
        JavaScriptListQueryCursorModel copy = (JavaScriptListQueryCursorModel) super.cleanDuplicate();
        copy.firstPageSize = getRecordCount();
        copy.mergeCursor = new MutableMergeCursor(null);
        copy.offset = new Offset();
        copy.total = -1;
        copy.activeCache = new IndexedQueue(CACHE_SIZE);
        copy.sectionHeaders = new ArrayList<String>();
        return copy;
    }

    @Override
    public void broadcastPageLoad() {
        if (isLoading()) {
            return;
        }
        Intent intent = new Intent(PagedListLoader.ACTION_PAGE_FIRED);
        intent.setData(getDetailListUri());
        ApplicationDelegate.getContext().sendBroadcast(intent);
    }

    /** Adds the rows of a new page, each after its section header when its section is new. */
    @Override
    protected void initPositionTracker(Cursor cursor) {
        synchronized (getPositionTracker().getMutex()) {
            int sectionIndex = cursor.getColumnIndex(SECTION_COLUMN);
            List<String> headers = getSectionHeaders();
            int k = getPositionTracker().getDataCount();
            if (cursor.moveToFirst()) {
                do {
                    if (sectionIndex != -1) {
                        String section = cursor.isNull(sectionIndex) ? "" : cursor.getString(sectionIndex);
                        if (headers.isEmpty() || !headers.get(headers.size() - 1).equals(section)) {
                            getPositionTracker().addHeader(headers.size());
                            headers.add(section);
                        }
                    }
                    getPositionTracker().addData(k++);
                } while (cursor.moveToNext());
            }
        }
    }

    @Override
    public Object getItem(int position) {
        if (tracker == null || position < 0 || tracker.size() <= position) {
            return null;
        }
        synchronized (tracker.getMutex()) {
            int pos = tracker.get(position);
            if (tracker.isData(position)) {
                Object cached = activeCache.get(position);
                if (cached != null) {
                    return cached;
                }
                if (pos >= getRecordCount() || !mergeCursor.moveToPosition(pos)) {
                    return null;
                }
                JSONObject json = new JSONObject();
                try {
                    for (int i = 0; i < mergeCursor.getColumnCount(); i++) {
                        if (!mergeCursor.isNull(i)) {
                            json.put(mergeCursor.getColumnName(i), mergeCursor.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "getItem", "row " + position, e);
                }
                activeCache.add(position, json);
                return json;
            } else if (getSectionHeaderCount() > pos) {
                return getSectionHeaders().get(pos);
            }
            return null;
        }
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        if (tracker != null) {
            int section = tracker.getHeaderPositionAt(position);
            if (section != -1 && getSectionHeaderCount() > section) {
                return getSectionHeaders().get(section);
            }
        }
        return null;
    }

    @Override
    public boolean hasMore() {
        if (getState() == Model.ModelState.error) {
            return false;
        }
        return super.hasMore() || getRecordCount() < getTotalRecords();
    }

    @Override
    public boolean hasCursor() {
        return mergeCursor.getCount() > 0;
    }

    @Override
    public void closeCursor() {
        mergeCursor.close();
        offset.value = 0;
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
    public boolean isClosed() {
        return !hasCursor() || mergeCursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

    /** multi-level-lists/&lt;list name&gt;/&lt;level&gt; of the event. */
    @Override
    public Uri getContentUri() {
        Uri.Builder builder = EventContentProvider.buildListUri(event, "multi-level-lists");
        if (event != null && listTemplate != null) {
            builder.appendPath(listTemplate.getListName()).appendPath(String.valueOf(listTemplate.getListLevel()));
        }
        return builder.build();
    }
}
