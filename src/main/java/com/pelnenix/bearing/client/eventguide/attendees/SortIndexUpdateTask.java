/*
 * Rebuilds the stored sort index of every attendee row for one sort order on a background thread,
 * then notifies observers of the event's attendee URI on the main thread. The constructor captures
 * the selected event, which is used only for that notification. The background pass reads all rows
 * with one raw query and rewrites each one inside a single event-database transaction, yielding
 * between rows.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.TimeUnit;

/**
 * Async task for updating the attendee sort index.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set only when DEBUG is on, in onPreExecute, so the elapsed time logged in onPostExecute
     * comes from the same nanoTime clock.
     */
    private long timestamp;
    private static final String TAG = SortIndexUpdateTask.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private final Event event;
    private final Attendee.AttendeeSortOrder attendeeSortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder attendeeSortOrder) {
        this.attendeeSortOrder = attendeeSortOrder;
        // Captured at construction on the caller's thread, so the change notification targets this
        // event even if a different event is selected before the task finishes.
        this.event = Event.getSelectedEvent();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (DEBUG) {
            this.timestamp = System.nanoTime();
            CCLogger.verbose(TAG, "onPreExecute: ", "starting sort index update task " + this.timestamp);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        SortIndexUpdateTask.generateIndices(attendeeSortOrder);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (DEBUG) {
            long stopTime = System.nanoTime();
            // toSeconds truncates, so a run shorter than one second logs 0.
            CCLogger.verbose(TAG, "onPostExecute: ", String.format("finished sort index update task. %s seconds",
                    TimeUnit.NANOSECONDS.toSeconds(stopTime - timestamp)));
        }
        // Runs after every completed background pass, whatever runWithDb returned, because
        // generateIndices reports no result.
        SortIndexUpdateTask.broadcastContentChanged(event);
    }

    private static void broadcastContentChanged(Event event) {
        Uri.Builder uriBuilder = EventContentProvider.buildEntityUri(event, "attendees");
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        if (contentResolver != null) {
            contentResolver.notifyChange(uriBuilder.build(), null);
        }
    }

    private static void generateIndices(final Attendee.AttendeeSortOrder attendeeSortOrder) {
        final DatabaseQueryHelper helper = new DatabaseQueryHelper();

        // fields needed to populate an attendee
        final String[] attendeeColumns = Attendee.COLUMNS;
        StringBuilder builder = new StringBuilder("SELECT ");
        for (String column : attendeeColumns) {
            builder.append(column).append(",");
        }
        // Each column is appended with a trailing comma and the last character is cut, e.g.
        // columns id and name give "SELECT id,name," and then "SELECT id,name".
        final String query = builder.toString().substring(0, builder.toString().length() - 1);


        // runWithDb returns false when the cursor is null, there are no rows, or no event is
        // selected; it returns true only after every row has been processed.
        StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(
            DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    Cursor cursor = null;
                    try {
                        cursor = helper.cursorForRawQuery(query + " FROM attendees");
                        // This shouldn't happen, but just in case so there aren't NPEs.
                        if (cursor == null) {
                            return false;
                        }
                        // An empty attendees table returns false without saving anything.
                        if (!cursor.moveToFirst()) {
                            return false;
                        }

                        // handle each Attendee
                        do {
                            // need this for save()
                            if (Event.getSelectedEvent() == null) {
                                CCLogger.error(TAG, "runWithDb: ", "no selected event");
                                return false;
                            }

                            ContentValues contentValues = new ContentValues();
                            // Copies the current row into ContentValues so the Attendee is built
                            // from exactly the columns listed in Attendee.COLUMNS.
                            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                            Attendee attendee = new Attendee(contentValues);
                            attendee.generateSortIndex(attendeeSortOrder);
                            attendee.save();


                            // Lets other threads waiting on the database run between rows, so a
                            // long pass over many attendees does not hold them off for the whole
                            // loop.
                            db.yieldIfContendedSafely();
                        } while (cursor.moveToNext());
                    } finally {
                        // The finally block closes the cursor on every exit, including the early
                        // false returns from inside the loop.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return true;
                }
        });
    }
}
