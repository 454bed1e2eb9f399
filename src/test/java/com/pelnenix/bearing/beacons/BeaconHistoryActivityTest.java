package com.pelnenix.bearing.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** BCN-HISTORY: the history screen lists the recorded regions, newest first, and Clear empties it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconHistoryActivityTest {

    @Test
    public void listsHistoryNewestFirstAndClearEmptiesIt() throws Exception {
        SQLiteDatabase db = new BeaconsDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues older = new ContentValues();
        older.put("region", "trigger-1");
        older.put("entered", 1000L);
        older.put("exited", 2000L);
        db.insert("history", null, older);
        ContentValues newer = new ContentValues();
        newer.put("region", "trigger-2");
        newer.put("entered", 3000L);
        newer.put("notified", 3000L);
        db.insert("history", null, newer);

        BeaconHistoryActivity activity = Robolectric.setupActivity(BeaconHistoryActivity.class);
        awaitCount(activity, 2);
        String first = rowText(activity, 0);
        assertTrue(first, first.startsWith("Region trigger-2 entered "));
        assertTrue(first, first.contains(" notified ") && !first.contains(" exited "));
        assertTrue(rowText(activity, 1).contains(" exited "));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.button_clear));
        awaitCount(activity, 0);
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "history"));
    }

    static String rowText(BeaconHistoryActivity activity, int position) {
        ListAdapter adapter = activity.getListAdapter();
        return ((TextView) adapter.getView(position, null, activity.getListView())
                .findViewById(android.R.id.text1)).getText().toString();
    }

    /** The loader queries on a background thread; its result is delivered on the main looper. */
    static void awaitCount(android.app.ListActivity activity, int count) throws InterruptedException {
        for (int i = 0; i < 500 && activity.getListAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, activity.getListAdapter().getCount());
    }
}
