/*
 * Drives the event sync jobs end to end against a local HubServer, which SyncTestSupport.openEvent
 * starts, seeds with a downloaded event and signs into before each test. Each test changes the
 * hub's data through the SyncRoutes group, starts the work the way the app does, then reads the
 * local database. The work is started by startSync on the SynchronizationClient singleton, the
 * attendee service, a UserAggregateSync task or an UpSyncClientThread. Waiting goes through
 * SyncTestSupport, which keeps turning the Robolectric main looper so that replies delivered there
 * arrive.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport.EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubResponse;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync jobs of an open event against the hub stand-in, each from the app's own entry. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * A new server for each test, started on port 0 so the system picks a free port.
     */
    private HubServer hub;
    /**
     * Route group used to change rows, contacts, notifications and per-user aggregate items on the
     * hub before a sync reads them.
     */
    private SyncRoutes hubSync;

    @Before
    public void open() throws Exception {
        hub = SyncTestSupport.openEvent();
        hubSync = hub.group(SyncRoutes.class);
    }

    @After
    public void close() {
        // The client is a singleton whose cycles keep rescheduling, so its sync is halted before
        // the server it talks to goes away.
        SynchronizationClient.getInstance().stopSync();
        hub.stop();
    }

    /**
     * SYNC: one startSync cycle brings a changed session and a new attendee (and the other tasks'
     * parts: theme, user, contacts, event record, notifications), tells the observers which tables
     * changed and ends idle with a later down-sync basis.
     */
    @Test
    public void oneCycleBringsTheChangesAndTellsTheObservers() throws Exception {
        // The basis is stored as the last down-sync time; the 5 ms pause puts the hub changes
        // below strictly after it rather than in the same millisecond.
        Date basis = new Date();
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", basis);
        Thread.sleep(5);
        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act1").put("name", "Opening Keynote (Room A)"));
        hubSync.changeRow(EVENT, "attendees", new JSONObject().put("oid", EVENT + "-att5").put("first_name", "Eva")
                .put("last_name", "Lopes").put("display_name", "Eva Lopes"));
        hubSync.putContact(EVENT, "user-ann", new JSONObject().put("oid", "contact-bob").put("is_public", true)
                .put("status", "accepted").put("public_attributes", new JSONObject().put("first_name", "Bob").put("last_name", "Baker")));
        hubSync.addNotification(EVENT, new JSONObject().put("message", "Lunch is served"));
        hub.data().putEvent(hub.data().event(EVENT).put("venue", "New Congress Centre"));
        // Observed registers itself on the sync handler's observable in its constructor, so it
        // must exist before startSync or the first states are missed.
        SyncTestSupport.Observed observed = new SyncTestSupport.Observed();

        SynchronizationClient.getInstance().startSync(0);
        // A cycle counts as done when state 1 (small sync) is directly followed by state 0 (idle),
        // so this waits for one full cycle.
        observed.awaitCycles(1);

        assertEquals("Opening Keynote (Room A)", SyncObject.findFirstByOid(Activity.class, EVENT + "-act1").getName());
        assertEquals("Eva Lopes", SyncObject.findFirstByOid(Attendee.class, EVENT + "-att5").displayName());
        // The collected table list is the failure message, which shows what the observers actually
        // heard.
        assertTrue(observed.tables.toString(), observed.tables.contains("activities") && observed.tables.contains("attendees"));
        // Strictly after the old basis proves the cycle moved the down-sync basis forward.
        assertTrue(DownSyncHelper.fetchSyncEventSetting("lastDownSyncUTC").after(basis));
        // These values come from the hub's sample data via the cycle's other tasks: theme, user,
        // contacts and event record.
        assertEquals("Mobile Guide Summit", Theme.getThemeAsJson().getJSONObject("theme").getString("name"));
        assertEquals("ann@example.org", User.getInstance().getEmail());
        assertEquals("Bob Baker", SyncObject.findFirstByOid(Contact.class, "contact-bob").displayName());
        assertEquals("New Congress Centre", Event.getSelectedEvent().getAsString("venue"));
        assertEquals(1, new DatabaseQueryHelper().resultsForQuery("select * from notifications where message = 'Lunch is served'").size());
    }

    /** SYNC right after a download, signed out (the delta comes), then signed in as Ann: the cycle ends and the next one runs. */
    @Test
    public void cyclesRunRightAfterADownloadSignedOutAndIn() throws Exception {
        // Signed out and with the event database closed, the event is downloaded afresh, so the
        // cycle below runs directly after a download.
        AuthenticationHelper.clearAccessToken();
        StorageManager.getInstance().closeEventDatabase(EVENT);
        Event.setSelectedEvent(OpenedEvent.download(EVENT));
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date());
        Thread.sleep(5);
        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act1").put("name", "Keynote (Room A)"));
        SyncTestSupport.Observed observed = new SyncTestSupport.Observed();
        SynchronizationClient.getInstance().startSync(0);
        observed.awaitCycles(1);
        assertEquals("Keynote (Room A)", SyncObject.findFirstByOid(Activity.class, EVENT + "-act1").getName());
        // Halts the sync and drains the main looper, so the first cycle's pending messages are
        // handled before signing in.
        SynchronizationClient.getInstance().stopSync();
        shadowOf(Looper.getMainLooper()).idle();

        // Signs in the same way openEvent does: a tokenInfo setting, then a User reload.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN)
                .put("user", new JSONObject().put("oid", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        SynchronizationClient.getInstance().startSync(0);
        // The same observer keeps counting, so 2 means one more cycle after the signed-out one.
        observed.awaitCycles(2);
        // The next cycle brings attendeeOrder=company and sorts the attendees by company
        hubSync.changeRow(EVENT, "event_settings", new JSONObject().put("oid", "set-order").put("attribute_name", "attendeeOrder").put("attribute_value", "company"));
        // Advancing Robolectric's clock by 61 s passes the one-minute gap between cycles that
        // SyncRulesTest pins at 60 s, so the next cycle picks up the new setting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        observed.awaitCycles(3);
        // With the order set to company, the sort index is the company followed by the display
        // name, as the expected string shows.
        assertEquals("Adventure Works Ann Archer", SyncObject.findFirstByOid(Attendee.class, EVENT + "-att1").getSortIndex());
    }

    /**
     * The sync service's "attendees" task: each run of the service fills the attendee table with the next page
     * of the directory (the first page whole, then what changed since: a new and a removed one).
     */
    @Test
    public void serviceRunsForAttendeesFillTheAttendeeTablePageByPage() throws Exception {
        // The first run fetches the whole first page; the sample directory has four attendees.
        SyncTestSupport.runAttendeeService();
        assertEquals(4, SyncObject.getCount(Attendee.class));

        hubSync.changeRow(EVENT, "attendees", new JSONObject().put("oid", EVENT + "-att5").put("first_name", "Eva")
                .put("last_name", "Lopes").put("display_name", "Eva Lopes"));
        // One attendee is added and one removed, so the count stays 4 + 1 - 1 = 4 after the next
        // page.
        hubSync.deleteRow(EVENT, "attendees", EVENT + "-att2");
        SyncTestSupport.runAttendeeService();
        assertEquals("Eva Lopes", SyncObject.findFirstByOid(Attendee.class, EVENT + "-att5").displayName());
        assertNull(SyncObject.findFirstByOid(Attendee.class, EVENT + "-att2"));
        assertEquals(4, SyncObject.getCount(Attendee.class));
    }

    /** Bookmarks and schedule items arrive, a deleted item is removed. */
    @Test
    public void userAggregateBringsBookmarksAndScheduleItemsAndRemovesDeletedOnes() throws Exception {
        // A local row with this oid exists before the sync; the hub puts and then deletes the same
        // item, so the aggregate reports it as deleted and the sync must remove the local row.
        ScheduleItem gone = new ScheduleItem();
        gone.setOid("si-gone");
        gone.setName("Cancelled meeting");
        gone.save();
        hubSync.putAggregateItem(EVENT, "user-ann", "schedule_items", new JSONObject().put("oid", "si-gone").put("activity_name", "Cancelled meeting"));
        hubSync.deleteAggregateItem(EVENT, "user-ann", "schedule_items", "si-gone");
        hubSync.putAggregateItem(EVENT, "user-ann", "bookmarks", new JSONObject().put("entity_table_name", "activities").put("entity_record_oid", EVENT + "-act2"));
        hubSync.putAggregateItem(EVENT, "user-ann", "schedule_items", new JSONObject().put("activity_oid", EVENT + "-act1").put("activity_name", "Opening Keynote"));

        final SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        // Null means the task threw nothing; its reply is delivered on the main looper, so the
        // await below turns it until exactly one message is there.
        assertNull(SyncTestSupport.runTask(new UserAggregateSync(new AtomicBoolean()), replies));
        SyncTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.messages.size() == 1;
            }
        });

        assertEquals(1, SyncObject.getCount(Bookmark.class));
        // The hub item carried no oid of its own, so it is found by the activity it points to; the
        // test expects the entity table to be filled as activities from activity_oid.
        ScheduleItem kept = SyncObject.findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?", new String[]{EVENT + "-act1"});
        assertEquals("activities", kept.getEntityTableName());
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, "si-gone"));
    }

    /** A user aggregate stopped by a big-sync request still answers once, so the big sync and later cycles run. */
    @Test
    public void userAggregateStoppedForABigSyncStillAnswers() throws Exception {
        final SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        // The stop flag is set from the start, yet the task must still send its one reply.
        assertNull(SyncTestSupport.runTask(new UserAggregateSync(new AtomicBoolean(true)), replies));
        SyncTestSupport.await(() -> replies.messages.size() == 1);
    }

    /** UPSYNC: a queued new schedule item is sent, and the oid of the hub's reply is saved. */
    @Test
    public void queuedNewScheduleItemIsSentAndTheHubsOidSaved() throws Exception {
        final ScheduleItem item = new ScheduleItem();
        item.setName("Coffee with Bob");
        item.setLocation("Lobby");
        // Status added with a locally assigned oid; that oid is kept to show it was replaced by
        // the hub's.
        item.setStatus(ScheduleItem.Status.added);
        item.save();
        final String localOid = item.getOid();

        // The queue holds full URLs, so the access token is appended here rather than at send
        // time.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL).appendAccessToken().toString();
        final UpSyncClientThread thread = new UpSyncClientThread();
        // Queued before start, so the thread's first pass finds the item.
        thread.getUpSyncCache().enqueue(new QueuedShareItem(QueuedShareItem.Method.POST, url, item));
        thread.start();
        try {
            SyncTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Done only when the row under the local oid is gone (re-keyed to the hub's
                    // oid) and the queue is empty.
                    return SyncObject.findFirstByOid(ScheduleItem.class, localOid) == null
                            && thread.getUpSyncCache().size() == 0;
                }
            });
        } finally {
            // In finally, so the thread stops even when the wait fails.
            thread.interrupt();
        }

        // after Ann's sample schedule (HubSampleData.userItems)
        List<JSONObject> onHub = hubSync.scheduleItems(EVENT, "user-ann");
        // The sample schedule holds three items, so the new one is fourth, at index 3.
        assertEquals(4, onHub.size());
        String hubOid = onHub.get(3).getString("oid");
        assertNotEquals(localOid, hubOid);
        assertEquals("Coffee with Bob", onHub.get(3).getString("activity_name"));
        // The location exists only locally, so finding it under the hub's oid shows the local row
        // was kept and re-keyed.
        assertEquals("Lobby", SyncObject.findFirstByOid(ScheduleItem.class, hubOid).getLocation());
    }

    /** UPSYNC: an item that is sent while the user opens another event leaves its own event's queue. */
    @Test
    public void itemSentWhileAnotherEventOpensLeavesItsEventsQueue() throws Exception {
        // arrived signals that the POST reached the hub; answer holds the reply back for up to 10
        // s, so the event can be switched while the send is in flight.
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        hub.route("POST", "slow-sends", r -> {
            arrived.countDown();
            answer.await(10, TimeUnit.SECONDS);
            return HubResponse.ok(new JSONObject());
        });
        Event summit = Event.getSelectedEvent();
        // A second downloaded event to switch to in mid-send.
        EventDatabases.create("ev-other");
        Event other = EventDatabases.downloadedEvent("ev-other", "Other Fair");

        final UpSyncClientThread thread = new UpSyncClientThread();
        thread.getUpSyncCache().enqueue(new QueuedShareItem(QueuedShareItem.Method.POST, hub.url("slow-sends")));
        thread.start();
        try {
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            // The switch happens only after the request has arrived, and then the reply is
            // released.
            Event.setSelectedEvent(other);
            answer.countDown();
            SyncTestSupport.await(() -> !thread.isSyncing());
        } finally {
            thread.interrupt();
            // Joining after the interrupt makes sure the thread is gone before its queue is read.
            thread.join();
        }

        Event.setSelectedEvent(summit);
        // With the first event selected again, a new thread's cache reads that event's queue; 0
        // shows the sent item left the queue of the event it was queued in.
        assertEquals(0, new UpSyncClientThread().getUpSyncCache().size());
    }
}
