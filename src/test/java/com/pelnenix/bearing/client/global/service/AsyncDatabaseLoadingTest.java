/*
 * Tests that AsyncDatabaseLoading downloads an event database from a local HubServer and reports
 * its progress as sync states through a SyncHandler's observable. Each test gets a fresh hub and
 * runs the task through load. load records every state the observable announces, drives the main
 * looper until the task finishes, and checks the task's success flag. The tests then compare the
 * recorded states in order and inspect the event's database file on disk.
 */
package com.pelnenix.bearing.client.global.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The event database download from the hub: downloaded, unpacked, put in place of the event's file. */
@RunWith(RobolectricTestRunner.class)
public class AsyncDatabaseLoadingTest {

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        // Port 0 lets the system choose a free port; hub.url then builds request addresses on
        // whichever port was picked, so tests never clash over a fixed one.
        hub = new HubServer(0).start();
    }

    @After
    public void stopHub() {
        // Stopping the hub after every test releases its port before the next test starts another
        // hub.
        hub.stop();
    }

    @Test
    public void downloadsTheEventDatabaseAndReportsItsStates() throws Exception {
        List<Integer> states = load("ev-summit", hub.url("api/v3/events/ev-summit/database"), true);
        // Comparing toString checks the order and the count of states together, so an extra or
        // repeated notification also fails the test.
        assertEquals("[2, 3, 4]", states.toString());
        File db = new File(DatabaseHelper.getEventDBFullPathForOid("ev-summit"));
        // These row counts come from the hub's sample database for ev-summit, read from the file
        // the task put at the event's path.
        assertEquals(5, EventDatabases.count(db, "activities"));
        assertEquals(3, EventDatabases.count(db, "people"));
        assertEquals(2, EventDatabases.count(db, "organizations"));
        assertEquals(4, EventDatabases.count(db, "attendees"));
    }

    /** A private event's database needs its event_secret: the hub refuses, the load fails. */
    @Test
    public void refusedDownloadFailsAndKeepsNoFile() throws Exception {
        List<Integer> states = load("ev-members", hub.url("api/v3/events/ev-members/database"), false);
        // A refused download goes from state 2 straight to 5, with neither 3 nor 4 in between.
        assertEquals("[2, 5]", states.toString());
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid("ev-members")).exists());
    }

    /**
     * Runs one AsyncDatabaseLoading for the event and URL, asserts that it finished and that
     * isSuccess equals success, and returns the states observed along the way.
     */
    private static List<Integer> load(String eventOid, String url, boolean success) throws InterruptedException {
        final List<Integer> states = new ArrayList<>();
        SyncHandler handler = new SyncHandler();
        handler.getObservable().addObserver(new Observer() {
            @Override public void update(Observable o, Object arg) {
                // The cast assumes the notifying observable is a SyncObservable; the state is read
                // at the moment of each notification, so each call adds exactly one entry.
                states.add(((com.pelnenix.bearing.client.eventguide.sync.SyncObservable) o).getSyncState());
            }
        });
        AsyncDatabaseLoading task = new AsyncDatabaseLoading(handler, eventOid);
        task.execute(url);
        // Waits at most 500 rounds of 20 ms, about 10 seconds, idling the main looper each round
        // so that callbacks the task posts there, such as AsyncTask's onPostExecute, actually run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle delivers anything posted after the final status check, before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(success, task.isSuccess());
        // If the loop ran out before the task finished, this assertion fails instead of the test
        // hanging.
        assertTrue(task.getStatus() == AsyncTask.Status.FINISHED);
        return states;
    }
}
