/*
 * Checks the event content provider against an event database built from the schema script. The
 * first test selects an event, saves an activity and queries it through the provider with a
 * selection argument. It then shows that another event's URI gives null. The second test lets two
 * threads create the same schedule view at the same instant, twenty times over.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

/** PROVIDER: the event content provider answers a query for the activities of the selected event. */
@RunWith(RobolectricTestRunner.class)
public class EventContentProviderTest {

    @Test
    public void answersActivitiesOfTheSelectedEventOnly() throws Exception {
        // The database file must exist before the event row and the activity are saved.
        EventDatabases.create("ev-provider");
        Event event = EventDatabases.downloadedEvent("ev-provider", "Provider");
        // The event is selected before the activity is saved. The query below expects to find that
        // activity through this event's URI.
        Event.setSelectedEvent("ev-provider");
        Activity activity = new Activity();
        activity.setName("Opening");
        activity.save();

        // URI of the event's "activities" list. Selection "name = ?" with "Opening" narrows the
        // result to the one saved row.
        Uri uri = EventContentProvider.buildListUri(event, "activities").build();
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(uri, null, "name = ?", new String[]{"Opening"}, null);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The row's oid column matches the oid the saved model got.
            assertEquals(activity.getOid(), cursor.getString(cursor.getColumnIndex("oid")));
        } finally {
            cursor.close();
        }

        // another event's activities are not served while it is not the selected one
        Uri other = Uri.parse("content://" + EventContentProvider.AUTHORITY + "/ev-other/activities");
        // A URI for an event that is not selected gives null, not an empty cursor.
        assertNull(ApplicationDelegate.getContext().getContentResolver().query(other, null, null, null, null));
    }

    /** The schedule's view, asked for by the day spinner's model and the list's loader at once, is made once. */
    @Test
    public void scheduleViewAskedForByTwoThreadsAtOnceIsMadeOnce() throws Exception {
        EventDatabases.create("ev-provider");
        EventDatabases.downloadedEvent("ev-provider", "Provider");
        Event.setSelectedEvent("ev-provider");
        // Twenty rounds give more chances for the two calls to overlap.
        for (int round = 0; round < 20; round++) {
            // Dropping the view each round means both threads find it missing and try to create
            // it.
            new DatabaseQueryHelper().execSQL("DROP VIEW IF EXISTS v_schedule_activity_tracks");
            // With two parties, the barrier releases both threads together.
            final CyclicBarrier start = new CyclicBarrier(2);
            // A list that is safe for concurrent adds, since both threads may add a failure.
            final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
            Thread[] askers = new Thread[2];
            for (int i = 0; i < 2; i++) {
                askers[i] = new Thread(() -> {
                    try {
                        start.await();
                        ViewValidator.assertOrCreateView("v_schedule_activity_tracks", "ev-provider");
                    } catch (Throwable t) {
                        thrown.add(t);
                    }
                });
                askers[i].start();
            }
            for (Thread asker : askers) {
                // Each join waits at most 10 s.
                asker.join(10000);
            }
            // The message prints the collected throwables if there are any.
            assertEquals(String.valueOf(thrown), 0, thrown.size());
        }
    }
}
