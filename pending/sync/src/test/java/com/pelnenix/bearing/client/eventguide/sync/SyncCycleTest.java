package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport.EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * WRITTEN BEFORE IT COULD RUN: SynchronizationClient, DownsyncManager, SynchronizationService and
 * UserAggregateSync wait on [core] (see README). Move this into src/test/java with them, run it, and
 * mend what it finds. Jobs SYNC (one startSync cycle), USER-SYNC, SYNC-SVC through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncCycleTest {

    private HubServer hub;
    private SyncRoutes hubSync;

    @Before
    public void open() throws Exception {
        hub = SyncTestSupport.openEvent();
        hubSync = hub.group(SyncRoutes.class);
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date());
        Thread.sleep(5);
    }

    @After
    public void close() {
        SynchronizationClient.getInstance().stopSync();
        hub.stop();
    }

    /** SYNC: one cycle brings a changed session and a new attendee, and names the changed tables. */
    @Test
    public void oneCycleBringsTheChangesAndTellsTheObservers() throws Exception {
        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act1").put("name", "Opening Keynote (Room A)"));
        hubSync.changeRow(EVENT, "attendees", new JSONObject().put("oid", EVENT + "-att5").put("first_name", "Eva")
                .put("last_name", "Lopes").put("display_name", "Eva Lopes"));
        final List<Integer> states = new ArrayList<>();
        final List<String> tables = new ArrayList<>();
        SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                SyncObservable sync = (SyncObservable) o;
                states.add(sync.getSyncState());
                if (sync.getTables() != null) {
                    tables.addAll(sync.getTables());
                }
            }
        });

        SynchronizationClient.getInstance().startSync(0);
        SyncTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.contains(1) && states.get(states.size() - 1) == 0;
            }
        });

        assertEquals("Opening Keynote (Room A)", SyncObject.findFirstByOid(Activity.class, EVENT + "-act1").getName());
        assertNotNull(SyncObject.findFirstByOid(Attendee.class, EVENT + "-att5"));
        assertTrue(tables.contains("activities"));
    }

    /** USER-SYNC: bookmarks and schedule items arrive, a deleted item is removed. */
    @Test
    public void userAggregateBringsBookmarksAndScheduleItemsAndRemovesDeletedOnes() throws Exception {
        ScheduleItem gone = new ScheduleItem();
        gone.setOid("si-gone");
        gone.setName("Cancelled meeting");
        gone.save();
        hubSync.putAggregateItem(EVENT, "user-ann", "schedule_items", new JSONObject().put("oid", "si-gone").put("activity_name", "Cancelled meeting"));
        hubSync.deleteAggregateItem(EVENT, "user-ann", "schedule_items", "si-gone");
        hubSync.putAggregateItem(EVENT, "user-ann", "bookmarks", new JSONObject().put("entity_table_name", "activities").put("entity_record_oid", EVENT + "-act2"));
        hubSync.putAggregateItem(EVENT, "user-ann", "schedule_items", new JSONObject().put("activity_oid", EVENT + "-act1").put("activity_name", "Opening Keynote"));

        final SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        assertNull(SyncTestSupport.runTask(new UserAggregateSync(new AtomicBoolean()), replies));
        SyncTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.messages.size() == 1;
            }
        });

        assertEquals(1, SyncObject.getCount(Bookmark.class));
        ScheduleItem kept = SyncObject.findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?", new String[]{EVENT + "-act1"});
        assertEquals("activities", kept.getEntityTableName());
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, "si-gone"));
    }

    /** SYNC-SVC: the service run for "attendees" fills the attendee table page by page. */
    @Test
    public void serviceRunForAttendeesFillsTheAttendeeTable() throws Exception {
        hubSync.setAttendeePageLimit(2);
        SynchronizationService.syncAttendees(ApplicationDelegate.getContext(), "test");
        Intent started = org.robolectric.Shadows.shadowOf(ApplicationDelegate.getContext()).getNextStartedService();
        Robolectric.buildService(SynchronizationService.class, started).create().startCommand(0, 1);
        SyncTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SyncObject.getCount(Attendee.class) == 4;
            }
        });
    }
}
