/*
 * Exposes the events table of the app database read-only through a content provider, with one URI
 * for the whole table and one URI per event oid. query matches the URI to pick the selection,
 * builds the SQL from the caller's projection and sort order, and runs it on the APP database from
 * StorageManager. Insert, delete and update always throw.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;

/**
 * Read access to the app database's events (content://...app.provider/events[/oid]). Screens watch
 * these URIs to reload when an event row changes.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelnenix.appiZ6sQucn1b.app.provider";

    private static final int MATCH_EVENTS = 1;
    private static final int MATCH_EVENT = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "events", MATCH_EVENTS);
        // The * wildcard matches exactly one path segment, so events/abc is MATCH_EVENT, while
        // events/abc/x matches nothing and query throws.
        uriMatcher.addURI(AUTHORITY, "events/*", MATCH_EVENT);
    }

    public static Uri getEventsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events").build();
    }

    public static Uri getEventUri(Event event) {
        return getEventsUri().buildUpon().appendPath(event == null ? "" : String.valueOf(event.getOid())).build();
    }

    @Override
    public boolean onCreate() {
        // No database work happens here; the database is reached only when query runs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case MATCH_EVENTS:
                break;
            case MATCH_EVENT:
                // For a single event the caller's selection and arguments are replaced rather than
                // combined, so the last path segment is the only filter, bound as an argument
                // instead of being pasted into the SQL.
                selection = "oid = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Not distinct, with no grouping or limit; a null projection selects every column.
        String sql = SQLiteQueryBuilder.buildQueryString(false, "events", projection, selection, null, null, sortOrder, null);
        return StorageManager.getInstance()
                .getWritableDatabaseForDBContext(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP)
                .rawQuery(sql, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Any URI other than MATCH_EVENT, an unknown one included, reports the directory type.
        return uriMatcher.match(uri) == MATCH_EVENT
                ? "vnd.android.cursor.item/vnd.pelnenix.event" : "vnd.android.cursor.dir/vnd.pelnenix.event";
    }

    /** Events are written through SyncObject; this provider only reads. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }
}
