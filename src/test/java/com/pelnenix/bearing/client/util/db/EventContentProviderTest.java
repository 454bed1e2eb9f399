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

/** PROVIDER: the event content provider answers a query for the activities of the selected event. */
@RunWith(RobolectricTestRunner.class)
public class EventContentProviderTest {

    @Test
    public void answersActivitiesOfTheSelectedEventOnly() throws Exception {
        EventDatabases.create("ev-provider");
        Event event = EventDatabases.downloadedEvent("ev-provider", "Provider");
        Event.setSelectedEvent("ev-provider");
        Activity activity = new Activity();
        activity.setName("Opening");
        activity.save();

        Uri uri = EventContentProvider.buildListUri(event, "activities").build();
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(uri, null, "name = ?", new String[]{"Opening"}, null);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(activity.getOid(), cursor.getString(cursor.getColumnIndex("oid")));
        } finally {
            cursor.close();
        }

        // another event's activities are not served while it is not the selected one
        Uri other = Uri.parse("content://" + EventContentProvider.AUTHORITY + "/ev-other/activities");
        assertNull(ApplicationDelegate.getContext().getContentResolver().query(other, null, null, null, null));
    }
}
