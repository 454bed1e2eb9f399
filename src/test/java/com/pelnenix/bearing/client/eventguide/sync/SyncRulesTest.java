package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport.EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sync rests on: not-ready replies, big sync requests, done messages. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    private HubServer hub;
    private SyncRoutes hubSync;
    private final List<Object> told = new ArrayList<>();
    private final ISyncTaskCallback callback = new ISyncTaskCallback() {
        @Override
        public void sendMessage(Object obj) {
            told.add(obj);
        }
    };

    @Before
    public void open() throws Exception {
        hub = SyncTestSupport.openEvent();
        hubSync = hub.group(SyncRoutes.class);
    }

    @After
    public void close() {
        SynchronizationClient.getInstance().stopSync();
        hub.stop();
    }

    /**
     * A 202 (changes not ready) ends the task with its done message and changes nothing; a basis
     * older than the hub's change log asks the manager for a big sync instead of a done message.
     */
    @Test
    public void notReadyEndsTheTaskAndAnOldBasisAsksForABigSync() throws Exception {
        Date basis = new Date();
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", basis);
        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act9").put("name", "Late addition"));
        hubSync.setChangesReady(EVENT, false);

        SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        assertNull(SyncTestSupport.runTask(new DatabaseSync(callback, new AtomicBoolean()), replies));
        assertEquals(1, replies.messages.size());
        assertEquals(0, replies.messages.get(0).what);
        assertTrue(told.isEmpty());
        assertNull(SyncObject.findFirstByOid(Activity.class, EVENT + "-act9"));
        assertEquals(basis, DownSyncHelper.fetchSyncEventSetting("lastDownSyncUTC"));

        hubSync.setChangesReady(EVENT, true);
        hubSync.dropChangeLog(EVENT);
        replies = new SyncTestSupport.Replies();
        assertNull(SyncTestSupport.runTask(new DatabaseSync(callback, new AtomicBoolean()), replies));
        assertEquals(1, replies.messages.size());
        assertEquals(1, replies.messages.get(0).what);
        Bundle bigSync = replies.messages.get(0).getData();
        assertEquals(hub.url("api/v3/events/" + EVENT + "/database"), bigSync.getString("big_sync_url"));
        assertTrue(bigSync.getLong("lastDownSyncUTC") >= basis.getTime());
        assertTrue(told.isEmpty());
    }

    /** A 202 from the attendee directory saves nothing; the next run, once ready, fills the table. */
    @Test
    public void notReadyDirectoryIsAskedAgainOnTheNextRun() throws Exception {
        hubSync.setChangesReady(EVENT, false);
        SyncTestSupport.runAttendeeService();
        assertEquals(0, SyncObject.getCount(Attendee.class));

        hubSync.setChangesReady(EVENT, true);
        SyncTestSupport.runAttendeeService();
        assertEquals(4, SyncObject.getCount(Attendee.class));
    }

    /**
     * One attendee task run again and again, as the down-sync manager keeps it: after a 202 the
     * next run, once ready, fills the table, and a later 202 keeps the stored next page.
     */
    @Test
    public void attendeeTaskRunAgainAfterNotReadyReadsItsOwnReply() throws Exception {
        AttendeeSync task = new AttendeeSync(new AtomicBoolean());
        hubSync.setChangesReady(EVENT, false);
        assertNull(SyncTestSupport.runTask(task, new SyncTestSupport.Replies()));
        assertEquals(0, SyncObject.getCount(Attendee.class));

        hubSync.setChangesReady(EVENT, true);
        assertNull(SyncTestSupport.runTask(task, new SyncTestSupport.Replies()));
        assertEquals(4, SyncObject.getCount(Attendee.class));
        String nextPage = EventSetting.settingValueForName("attendeeNextSync");
        assertTrue(nextPage, nextPage.contains("since_generation="));

        hubSync.setChangesReady(EVENT, false);
        assertNull(SyncTestSupport.runTask(task, new SyncTestSupport.Replies()));
        assertEquals(nextPage, EventSetting.settingValueForName("attendeeNextSync"));
    }

    /** The done messages of a cycle end it idle and let the next cycle start a minute later. */
    @Test
    public void aFinishedCycleStartsTheNextAMinuteLater() throws Exception {
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date());
        SyncTestSupport.Observed observed = new SyncTestSupport.Observed();
        SynchronizationClient.getInstance().startSync(0);
        observed.awaitCycles(1);

        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act9").put("name", "Late addition"));
        DownsyncManager manager = SynchronizationClient.getInstance().getDownsyncManager();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(manager.isSyncing());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(manager.isSyncing());
        observed.awaitCycles(2);
        assertEquals("Late addition", SyncObject.findFirstByOid(Activity.class, EVENT + "-act9").getName());
    }

    /**
     * An interrupted task leaves by its exception without a done message of its own; the done
     * message the down-sync thread then sends is still the done message (what 0), with the code.
     */
    @Test
    public void interruptedTaskLeavesTheDoneMessageToTheThread() throws Exception {
        AtomicBoolean kill = new AtomicBoolean(true);
        ThemeSync task = new ThemeSync(kill);
        SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        assertTrue(SyncTestSupport.runTask(task, replies) instanceof InterruptedException);
        assertTrue(replies.messages.isEmpty());

        SyncTaskHelper.sendDoneMessage(task, replies.messenger, 3);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, replies.messages.size());
        assertEquals(0, replies.messages.get(0).what);
        assertEquals(3, replies.messages.get(0).arg1);
        assertEquals("ThemeSync", replies.messages.get(0).obj);
    }
}
