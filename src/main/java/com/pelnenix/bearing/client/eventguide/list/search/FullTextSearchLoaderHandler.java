package com.pelnenix.bearing.client.eventguide.list.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the event's full-text search for a screen: the query is matched against the text the guide
 * shows of each content type the event's metadata lists (or of one table, for a list's search).
 * Result rows are (_id, table_name, oid, title), ordered by table and title, so a list can group
 * them by table. Kept across re-creation (the query and the table are saved).
 */
public class FullTextSearchLoaderHandler implements LoaderManager.LoaderCallbacks<Cursor>, Parcelable {

    /**
     * The content types a result opens the detail of: each table, the column holding a row's
     * title, then the other columns of the text its detail shows.
     */
    static final String[][] SEARCHED = {
            {"activities", "name", "activity_description", "location_name"},
            {"people", "display_name", "job_title", "organization_name", "bio"},
            {"organizations", "organization_name", "organization_description", "booth"},
            {"locations", "name", "location_description"},
            {"pages", "name", "page_content"},
            {"attendees", "display_name", "job_title", "organization_name", "bio"},
            {"contacts", "display_name", "job_title", "organization_name"},
    };

    /** Only the attendees the attendee list shows. */
    private static final String SHOWN_ATTENDEES = " AND visible_on_attendee_list IN ('1', 't', 'true')";

    private String query;
    private String tableName;
    private WeakReference<Context> context;
    private WeakReference<FTSCallback> callback;

    public FullTextSearchLoaderHandler(FTSCallback callback) {
        setCallback(callback);
    }

    private FullTextSearchLoaderHandler(Parcel in) {
        query = in.readString();
        tableName = in.readString();
    }

    /** Searches only this table (a list's); null searches every content type. */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setContext(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    public void setCallback(FTSCallback callback) {
        this.callback = new WeakReference<FTSCallback>(callback);
    }

    private FTSCallback getCallback() {
        return callback == null ? null : callback.get();
    }

    /** The detail URL of the result row the cursor is on. */
    public static String navigationUrlForCursor(Cursor cursor) {
        String table = cursor.getString(cursor.getColumnIndexOrThrow("table_name"));
        String oid = cursor.getString(cursor.getColumnIndexOrThrow("oid"));
        return String.format("nx://detail?tableName=%s&oid=%s", table, oid);
    }

    /** The searched types the event's metadata lists (of the table, when one is set). */
    List<String[]> searchedTypes() {
        List<String[]> types = new ArrayList<String[]>();
        for (String[] searched : SEARCHED) {
            if ((tableName == null || tableName.equals(searched[0]))
                    && EntityMetadata.pluralDisplayNameForTableName(searched[0]) != null) {
                types.add(searched);
            }
        }
        return types;
    }

    /** The search of the types: one "LIKE ?" a searched column. */
    static String sql(List<String[]> types) {
        StringBuilder sql = new StringBuilder();
        for (String[] searched : types) {
            if (sql.length() > 0) sql.append(" UNION ALL ");
            sql.append("SELECT rowid AS _id, '").append(searched[0]).append("' AS table_name, oid, ")
                    .append(searched[1]).append(" AS title FROM ").append(searched[0]).append(" WHERE (");
            for (int i = 1; i < searched.length; i++) {
                sql.append(i > 1 ? " OR " : "").append(searched[i]).append(" LIKE ?");
            }
            sql.append(')').append("attendees".equals(searched[0]) ? SHOWN_ATTENDEES : "");
        }
        return sql.append(" ORDER BY table_name, title COLLATE NOCASE").toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String like = "%" + (query == null ? "" : query.trim()) + "%";
        return new AsyncTaskLoader<Cursor>(context.get()) {
            private Cursor result;

            @Override
            public Cursor loadInBackground() {
                List<String[]> types = searchedTypes();
                List<String> selectionArgs = new ArrayList<String>();
                for (String[] searched : types) {
                    selectionArgs.addAll(Collections.nCopies(searched.length - 1, like));
                }
                Cursor cursor = types.isEmpty() ? null : new DatabaseQueryHelper().cursorForRawQuery(sql(types),
                        selectionArgs.toArray(new String[0]));
                if (cursor != null) cursor.getCount(); // run the query here, off the main thread
                return cursor;
            }

            @Override
            public void deliverResult(Cursor cursor) {
                Cursor old = result;
                result = cursor;
                if (isStarted()) super.deliverResult(cursor);
                if (old != null && old != cursor && !old.isClosed()) old.close();
            }

            @Override
            protected void onStartLoading() {
                if (result != null) deliverResult(result);
                if (takeContentChanged() || result == null) forceLoad();
            }

            @Override
            protected void onStopLoading() {
                cancelLoad();
            }

            @Override
            public void onCanceled(Cursor cursor) {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }

            @Override
            protected void onReset() {
                onStopLoading();
                if (result != null && !result.isClosed()) result.close();
                result = null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (getCallback() != null) getCallback().onLoaderResult(data, loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (getCallback() != null) getCallback().onLoaderReset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeString(tableName);
    }

    public static final Creator<FullTextSearchLoaderHandler> CREATOR = new Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };
}
