/*
 * Robolectric tests that check three models against a freshly created database for the event
 * "ev-compass", with no server. setUp stores a token naming the user "user-ann", reloads the user,
 * and clears the selected event before closing and recreating the event database, then selects the
 * downloaded event. Each test then fills the tables it needs directly through insert(). at() gives
 * times relative to the current clock in UTC, so a session stays "running now" whenever the test
 * runs. load() polls a model until its state is loaded.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

/**
 * Jobs on a downloaded event: the quick compass on the event home, the invitations list of my
 * schedule, and rating a record on its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassInvitationsRatingJobsTest {

    private static final String EVENT = "ev-compass";

    @Before
    public void setUp() throws Exception {
        // The token's user ident is "user-ann", the same ident the invitation row below names as
        // invitee.
        AppSetting.saveSettingValueForName(new JSONObject()
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // The selected event is cleared before its database is closed and recreated; only then is
        // the new download selected.
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        EventDatabases.create(EVENT);
        Event.setSelectedEvent(EventDatabases.downloadedEvent(EVENT, "Compass Summit"));
    }

    private static void insert(String table, ContentValues values) throws Exception {
        // Every row goes into the database of the EVENT context, through insertOrThrow.
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, table, null, values);
    }

    private static String at(long offsetMinutes) {
        // The offset is in minutes and multiplied by 60000 as a long, so -30 gives the time thirty
        // minutes ago.
        return SyncDateHelper.formatForDB(new Date(System.currentTimeMillis() + offsetMinutes * 60000L), TimeZone.getTimeZone("UTC"));
    }

    /**
     * Writes an activity running between the two offsets. When bookmarked is true it also writes a
     * bookmark, "bm-" plus the oid, linking to that activity.
     */
    private static void session(String oid, String name, long startOffset, long endOffset, boolean bookmarked) throws Exception {
        ContentValues activity = new ContentValues();
        activity.put("oid", oid);
        activity.put("name", name);
        activity.put("start_datetime", at(startOffset));
        activity.put("end_datetime", at(endOffset));
        insert("activities", activity);
        if (bookmarked) {
            ContentValues bookmark = new ContentValues();
            bookmark.put("oid", "bm-" + oid);
            bookmark.put("entity_table_name", "activities");
            bookmark.put("entity_record_oid", oid);
            insert("bookmarks", bookmark);
        }
    }

    private static void load(Model<?> model) throws Exception {
        // After loadWithMore(false), it idles the main looper and sleeps 10 ms per round for up to
        // 500 rounds, then asserts the state is loaded.
        model.loadWithMore(false);
        for (int i = 0; i < 500 && model.getState() != Model.ModelState.loaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Model.ModelState.loaded, model.getState());
    }

    @Test
    public void quickCompassShowsMyRunningSessionElseTheNewestUnreadMessage() throws Exception {
        // Both sessions run from thirty minutes ago to thirty minutes from now, but only the
        // bookmarked one may appear.
        session("s-now", "Keynote", -30, 30, true);
        session("s-other", "Not mine", -30, 30, false);
        QuickCompassModel model = new QuickCompassModel();
        load(model);
        assertTrue(model.isHappeningNow());
        assertEquals(1, model.getCount());
        assertEquals("Keynote", ((JSONObject) model.getItem(0)).getString("name"));

        // With no bookmarks left, no session of mine is running, and the same model is loaded
        // again with one unread notification from five minutes ago.
        StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "bookmarks");
        ContentValues message = new ContentValues();
        message.put("oid", "n-1");
        message.put("message", "Lunch moved to hall B");
        message.put("published_at", at(-5));
        message.put("state", "unread");
        insert("notifications", message);
        load(model);
        assertFalse(model.isHappeningNow());
        assertFalse(model.isUpcoming());
        assertEquals("Lunch moved to hall B", ((JSONObject) model.getItem(0)).getString("message"));
    }

    @Test
    public void invitationsListShowsMyPendingInvitationWithItsOrganizer() throws Exception {
        ContentValues organizer = new ContentValues();
        organizer.put("oid", "att-bob");
        organizer.put("ident", "user-bob");
        organizer.put("display_name", "Bob Planner");
        insert("attendees", organizer);
        ContentValues item = new ContentValues();
        item.put("oid", "si-1");
        item.put("name", "Partner meeting");
        item.put("start_datetime", "2030-03-05 09:00:00");
        item.put("end_datetime", "2030-03-05 10:00:00");
        item.put("organizer", "user-bob");
        insert("schedule_items", item);
        ContentValues invitee = new ContentValues();
        invitee.put("oid", "inv-1");
        invitee.put("schedule_item_oid", "si-1");
        invitee.put("ident", "user-ann");
        invitee.put("state", "pending");
        insert("schedule_item_invitees", invitee);

        InvitationsModel model = new InvitationsModel();
        model.loadWithMore(false);
        // The badge count is read from the class, not from the model instance.
        assertEquals(1, InvitationsModel.getBadgeCount());
        Invitation invitation = (Invitation) model.getItem(0);
        assertEquals("si-1", invitation.getOid());
        assertEquals("Partner meeting", invitation.getTitle());
        assertEquals("Bob Planner", invitation.getOrganizerName());
        // The display date is passed as the assertion message so a failure shows the whole string.
        assertTrue(invitation.getDisplayDate(), invitation.getDisplayDate().startsWith("Mar 5, 9:00"));
        // the stored times are the event's own clock, whatever its zone
        Event tokyo = Event.getSelectedEvent();
        // The zone is changed on the selected event and it is selected again; the stored 9:00 must
        // still display as 9:00.
        tokyo.setTimeZone("Asia/Tokyo");
        Event.setSelectedEvent(tokyo);
        assertTrue(invitation.getDisplayDate(), invitation.getDisplayDate().startsWith("Mar 5, 9:00"));
    }

    @Test
    public void ratingIsKeptPerRecordAndReplacedWhenRatedAgain() {
        // A rating belongs to one table and record oid pair.
        RatingManager rating = new RatingManager("activities", "s-1");
        assertFalse(rating.hasRating());
        rating.saveRating(3);
        rating.saveRating(5);
        assertTrue(rating.hasRating());
        // A new manager for the same record reads the stored 5, so the second save replaced the
        // first one.
        assertEquals(5, new RatingManager("activities", "s-1").getRating());
        assertFalse(new RatingManager("activities", "s-2").hasRating());
        // Only one row exists in ratings after two saves for s-1; s-2 never gets a row.
        assertEquals(1, StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery("select * from ratings", DBContext.DBContextType.EVENT).size());
    }
}
