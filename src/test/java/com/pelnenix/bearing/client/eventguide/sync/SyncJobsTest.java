package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport.EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync jobs of an open event against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private HubServer hub;
    private SyncRoutes hubSync;

    @Before
    public void open() throws Exception {
        hub = SyncTestSupport.openEvent();
        hubSync = hub.group(SyncRoutes.class);
    }

    @After
    public void close() {
        hub.stop();
    }

    /** SYNC: the database delta brings a changed session and names the table that changed. */
    @Test
    public void databaseSyncBringsTheChangedSessionAndNamesItsTable() throws Exception {
        Date basis = new Date();
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", basis);
        Thread.sleep(5);
        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act1")
                .put("name", "Opening Keynote (moved to Room A)").put("location_oid", EVENT + "-loc2"));

        final List<Object> told = new ArrayList<>();
        SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        assertNull(SyncTestSupport.runTask(new DatabaseSync(new ISyncTaskCallback() {
            @Override
            public void sendMessage(Object obj) {
                told.add(obj);
            }
        }, new java.util.concurrent.atomic.AtomicBoolean()), replies));

        Activity session = SyncObject.findFirstByOid(Activity.class, EVENT + "-act1");
        assertEquals("Opening Keynote (moved to Room A)", session.getName());
        assertEquals(1, told.size());
        assertEquals("[activities]", told.get(0).toString());
        assertEquals(1, replies.messages.size());
        assertEquals(0, replies.messages.get(0).what);
        assertEquals("DatabaseSync", replies.messages.get(0).obj);
        assertTrue(DownSyncHelper.fetchSyncEventSetting("lastDownSyncUTC").after(basis));
    }

    /**
     * SYNC: the cycle's other tasks, run in the cycle's order on a down-sync thread, each bring
     * their part (theme, user record, contacts, event record, notifications) and each end with one
     * done message.
     */
    @Test
    public void cycleTasksBringTheirDataAndEachEndsWithOneDoneMessage() throws Exception {
        hubSync.putContact(EVENT, "user-ann", new JSONObject().put("oid", "contact-bob").put("is_public", true)
                .put("status", "accepted").put("public_attributes", new JSONObject().put("first_name", "Bob").put("last_name", "Baker")));
        hubSync.addNotification(EVENT, new JSONObject().put("message", "Lunch is served"));
        hub.data().putEvent(hub.data().event(EVENT).put("venue", "New Congress Centre"));

        AtomicBoolean kill = new AtomicBoolean();
        final ISyncTask[] cycle = {new ThemeSync(kill), new UserSync(kill), new ContactSync(null, kill),
                new EventSync(kill), new NotificationSync(null, kill)};
        final SyncTestSupport.Replies replies = new SyncTestSupport.Replies();
        assertNull(SyncTestSupport.runOffMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (ISyncTask task : cycle) {
                    task.sync(replies.messenger);
                }
                return null;
            }
        }));

        assertEquals(cycle.length, replies.messages.size());
        for (int i = 0; i < cycle.length; i++) {
            assertEquals(0, replies.messages.get(i).what);
            assertEquals(cycle[i].getClass().getSimpleName(), replies.messages.get(i).obj);
        }
        assertEquals("Mobile Guide Summit", Theme.getThemeAsJson().getJSONObject("theme").getString("name"));
        assertEquals("ann@example.org", User.getInstance().getEmail());
        assertEquals("Bob Baker", SyncObject.findFirstByOid(Contact.class, "contact-bob").displayName());
        assertEquals("New Congress Centre", Event.getSelectedEvent().getAsString("venue"));
        assertEquals(1, new DatabaseQueryHelper().resultsForQuery("select * from notifications where message = 'Lunch is served'").size());
    }

    /** SYNC-SVC "attendees": the attendee list arrives page by page into the attendee table. */
    @Test
    public void attendeeSyncFillsTheAttendeeTablePageByPage() throws Exception {
        hubSync.setAttendeePageLimit(2);
        hubSync.changeRow(EVENT, "attendees", new JSONObject().put("oid", EVENT + "-att5")
                .put("first_name", "Eva").put("last_name", "Lopes").put("display_name", "Eva Lopes"));

        assertNull(SyncTestSupport.runOffMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                new AttendeeSync().sync();
                return null;
            }
        }));

        assertEquals(5, SyncObject.getCount(Attendee.class));
        assertEquals("Eva Lopes", SyncObject.findFirstByOid(Attendee.class, EVENT + "-att5").displayName());
    }

    /** UPSYNC: a queued new schedule item is sent, and the oid of the hub's reply is saved. */
    @Test
    public void queuedNewScheduleItemIsSentAndTheHubsOidSaved() throws Exception {
        final ScheduleItem item = new ScheduleItem();
        item.setName("Coffee with Bob");
        item.setLocation("Lobby");
        item.setStatus(ScheduleItem.Status.added);
        item.save();
        final String localOid = item.getOid();

        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL).appendAccessToken().toString();
        final UpSyncClientThread thread = new UpSyncClientThread();
        thread.getUpSyncCache().enqueue(new QueuedShareItem(QueuedShareItem.Method.POST, url, item));
        thread.start();
        try {
            SyncTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SyncObject.findFirstByOid(ScheduleItem.class, localOid) == null;
                }
            });
            SyncTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return thread.getUpSyncCache().size() == 0;
                }
            });
        } finally {
            thread.interrupt();
        }

        List<JSONObject> onHub = hubSync.scheduleItems(EVENT, "user-ann");
        assertEquals(1, onHub.size());
        String hubOid = onHub.get(0).getString("oid");
        assertNotEquals(localOid, hubOid);
        assertEquals("Coffee with Bob", onHub.get(0).getString("activity_name"));
        assertEquals("Lobby", SyncObject.findFirstByOid(ScheduleItem.class, hubOid).getLocation());
    }
}
