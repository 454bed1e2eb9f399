/*
 * Exercises SyncObject persistence against the selected event's database file, and the broadcast
 * sent when the selection changes. Two events are created and downloaded, and a receiver records
 * the selected oid at every eventDidChange broadcast. A Track is saved, found, updated and later
 * deleted while ev-data-1 is selected. The row counts read straight from both files show which
 * database received the writes. Switching to ev-data-2 must hide the track.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DATA: records saved through SyncObject are found by oid and by criteria, updated and deleted in
 * the database their DBContext names; selecting another event switches the event database and
 * is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    @Test
    public void recordsLiveInTheirDatabaseAndEventSelectionSwitchesIt() throws Exception {
        File first = EventDatabases.create("ev-data-1");
        File second = EventDatabases.create("ev-data-2");
        EventDatabases.downloadedEvent("ev-data-1", "First");
        EventDatabases.downloadedEvent("ev-data-2", "Second");
        final List<String> broadcasts = new ArrayList<>();
        // The receiver records the selection as it is when each broadcast arrives, so a null entry
        // would mean a broadcast came before the oid was set.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(Event.getSelectedEventOid());
            }
        }, new IntentFilter("com.pelnenix.eventDidChange"));

        Event.setSelectedEvent("ev-data-1");
        // LocalBroadcastManager delivers through the main looper, so the idle runs the receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ev-data-1", StorageManager.getEventDatabaseOid());

        Track track = new Track();
        track.setName("Keynotes");
        // A first save of a new record returns a positive value, while saving an existing record
        // returns 1, the count of rows it updated.
        assertTrue(track.save() > 0);
        Track found = SyncObject.findFirstByOid(Track.class, track.getOid());
        assertEquals("Keynotes", found.getName());
        assertEquals(1, SyncObject.findByCriteria(Track.class, "name = ?", new String[]{"Keynotes"}).size());
        found.setName("Main stage");
        assertEquals(1, found.save());
        assertEquals("Main stage", SyncObject.findFirstByOid(Track.class, track.getOid()).getName());
        // the event's record is in the event's file, the events directory in the app database
        assertEquals(1, EventDatabases.count(first, "tracks"));
        assertEquals(0, EventDatabases.count(second, "tracks"));
        // Both downloaded events are listed in the app database's events table, whichever event is
        // selected.
        assertEquals(2, EventDatabases.count(ApplicationDelegate.getContext().getDatabasePath("app.db"), "events"));

        Event.setSelectedEvent("ev-data-2");
        shadowOf(Looper.getMainLooper()).idle();
        // After the switch the queries read ev-data-2's file, where no track was ever saved.
        assertTrue(SyncObject.allObjectsOfClass(Track.class).isEmpty());

        // Switching back without idling leaves this third broadcast pending until the idle further
        // down.
        Event.setSelectedEvent("ev-data-1");
        assertEquals(1, SyncObject.findFirstByOid(Track.class, track.getOid()).delete());
        assertNull(SyncObject.findFirstByOid(Track.class, track.getOid()));
        assertEquals(0, EventDatabases.count(first, "tracks"));
        shadowOf(Looper.getMainLooper()).idle();
        // Three selections give three broadcasts, none of them seeing a null selected oid.
        assertEquals(3, broadcasts.size());
        assertFalse(broadcasts.contains(null));
    }
}
