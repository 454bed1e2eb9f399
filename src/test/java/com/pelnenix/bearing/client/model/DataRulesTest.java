/*
 * Pins down the storage conventions the model layer relies on. Booleans are written as "1" and
 * "0", list columns as JSON text, and dates pass through SyncDateHelper with an explicit zone.
 * Related records are reached through the presenter, tagging and metadata tables. The first and
 * third tests create and select their own event databases, and the last checks that a schema-built
 * database migrates. The saved helper puts one column, saves, and hands the record back so that
 * relations can be linked afterwards.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the data jobs rest on: booleans, dates, list columns, relations through the metadata. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void booleansAreStoredAsOneAndZeroAndListsAsText() {
        Event event = EventDatabases.downloadedEvent("ev-rules-1", "Rules");
        // The app database is opened read-only and directly, so the assertions see the raw column
        // text rather than values converted by the model.
        SQLiteDatabase app = SQLiteDatabase.openDatabase(ApplicationDelegate.getContext().getDatabasePath("app.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = app.rawQuery("SELECT published, is_hidden, features FROM events WHERE oid = ?", new String[]{event.getOid()});
        row.moveToFirst();
        assertEquals("1", row.getString(0));
        assertEquals("0", row.getString(1));
        // The feature list is stored as a JSON array string, in the order it was given.
        assertEquals("[\"surveys\",\"messaging\"]", row.getString(2));
        row.close();
        app.close();

        // the app's criteria compare with '1' / '0'; the list reads back as a list
        Event stored = Event.getCurrentEvents(null, false).get(0);
        assertEquals(Arrays.asList("surveys", "messaging"), stored.getFeatures());
        assertTrue(stored.featureEnabled(Event.Feature.SURVEY));
        assertFalse(stored.featureEnabled(Event.Feature.POLL));
        assertTrue(stored.getAsBoolean("published"));
    }

    @Test
    public void datesGoThroughSyncDateHelper() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // A string ending in Z names its instant in UTC, so the zone argument can be null here.
        Date instant = SyncDateHelper.getDate("2026-12-17T10:00:00Z", null);
        // 10:00 UTC is 11:00 in Berlin in December, when the zone is one hour ahead of UTC; the
        // database format adds milliseconds.
        assertEquals("2026-12-17 11:00:00.000", SyncDateHelper.formatForDB(instant, berlin));
        assertEquals(instant, SyncDateHelper.getDate("2026-12-17 11:00:00.000", berlin));
        // The form without milliseconds is read too, here in UTC, and gives the same instant.
        assertEquals(instant, SyncDateHelper.getDate("2026-12-17 10:00:00", TimeZone.getTimeZone("UTC")));
        // Text that matches no date pattern yields null rather than an exception.
        assertNull(SyncDateHelper.getDate("tomorrow", berlin));

        Track track = new Track();
        track.setCreatedAt(instant);
        // The created_at column holds the 10:00Z instant as 10:00:00.000, and getCreatedAt reads
        // it back as the same instant.
        assertEquals("2026-12-17 10:00:00.000", track.getAsString("created_at"));
        assertEquals(instant, track.getCreatedAt());
    }

    @Test
    public void relatedRecordsComeThroughTheMetadataTables() throws Exception {
        EventDatabases.create("ev-rules-2");
        EventDatabases.downloadedEvent("ev-rules-2", "Relations");
        Event.setSelectedEvent("ev-rules-2");
        Activity session = saved(new Activity(), "name", "Opening");
        Person speaker = saved(new Person(), "first_name", "Ada");
        // The presenter row joins the session to the person; its role value shows up on the person
        // returned among the session's related records.
        Presenter presenter = saved(new Presenter(), "activity_oid", session.getOid());
        presenter.put("person_oid", speaker.getOid());
        presenter.put("role", "Moderator");
        presenter.save();
        Tag tag = saved(new Tag(), "name", "AI");
        // The tagging row names the tagged table and record, linking the AI tag to the session.
        Tagging tagging = saved(new Tagging(), "entity_table_name", "activities");
        tagging.put("entity_record_oid", session.getOid());
        tagging.put("tag_oid", tag.getOid());
        tagging.save();

        // The result is keyed by table name, people, presenters and tags for a session, each with
        // a list of records.
        Map<String, List<? extends SyncObject>> related = EntityMetadata.fetchRelatedObjects(session);
        assertEquals(speaker.getOid(), related.get("people").get(0).getOid());
        assertEquals("Moderator", related.get("people").get(0).getAsString("role"));
        assertEquals(presenter.getOid(), related.get("presenters").get(0).getOid());
        assertEquals("AI", ((Tag) related.get("tags").get(0)).getName());
        // The same links work the other way: fetching from the person returns the session under
        // activities.
        assertEquals(session.getOid(), EntityMetadata.fetchRelatedObjects(speaker).get("activities").get(0).getOid());

        // tables without a model of their own map through md_entities
        assertEquals(CompassItem.class, EntityMetadata.modelClassForTableName("notes", false));
        assertEquals("compass_items", EntityMetadata.baseTableNameFor("notes"));
        // The display name comes from the metadata, so the activities table is shown as Sessions.
        assertEquals("Sessions", EntityMetadata.pluralDisplayNameForTableName("activities"));
        assertNull(EntityMetadata.modelClassForTableName("no_such_table", false));
    }

    @Test
    public void anEventDatabaseFromTheSchemaOpensAndMigrates() throws Exception {
        EventDatabases.create("ev-rules-3");
        // A database created fresh from the schema migrates with SUCCESS.
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrateEventDatabase(ApplicationDelegate.getContext(), "ev-rules-3"));
        // a database without its file is no database
        assertNull(StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb("ev-missing")));
    }

    /**
     * The save result is not checked here; the record comes back with its oid so that later rows
     * can reference it.
     */
    private static <T extends SyncObject> T saved(T record, String column, String value) {
        record.put(column, value);
        record.save();
        return record;
    }
}
