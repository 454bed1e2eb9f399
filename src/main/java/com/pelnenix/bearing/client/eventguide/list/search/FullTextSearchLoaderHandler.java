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
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.lang.ref.WeakReference;

/**
 * Runs the event's full-text search for a screen: the query is matched against the names of
 * activities, people, organizations and pages. Result rows are (_id, table_name, oid, title),
 * ordered by table and title, so a list can group them by table. Kept across re-creation (only
 * the query is saved).
 */
public class FullTextSearchLoaderHandler implements LoaderManager.LoaderCallbacks<Cursor>, Parcelable {

    /** Searchable tables and the column holding each row's title. */
    static final String[][] SEARCHED = {
            {"activities", "name"},
            {"people", "display_name"},
            {"organizations", "organization_name"},
            {"pages", "name"},
    };

    private String query;
    private WeakReference<Context> context;
    private WeakReference<FTSCallback> callback;

    public FullTextSearchLoaderHandler(FTSCallback callback) {
        setCallback(callback);
    }

    private FullTextSearchLoaderHandler(Parcel in) {
        query = in.readString();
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

    static String sql() {
        StringBuilder sql = new StringBuilder();
        for (String[] searched : SEARCHED) {
            if (sql.length() > 0) sql.append(" UNION ALL ");
            sql.append("SELECT rowid AS _id, '").append(searched[0]).append("' AS table_name, oid, ")
                    .append(searched[1]).append(" AS title FROM ").append(searched[0])
                    .append(" WHERE ").append(searched[1]).append(" LIKE ?");
        }
        return sql.append(" ORDER BY table_name, title COLLATE NOCASE").toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] selectionArgs = new String[SEARCHED.length];
        java.util.Arrays.fill(selectionArgs, "%" + (query == null ? "" : query.trim()) + "%");
        return new AsyncTaskLoader<Cursor>(context.get()) {
            private Cursor result;

            @Override
            public Cursor loadInBackground() {
                Cursor cursor = new DatabaseQueryHelper().cursorForRawQuery(sql(), selectionArgs);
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
