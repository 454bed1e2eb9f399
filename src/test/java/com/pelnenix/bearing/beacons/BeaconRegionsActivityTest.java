/*
 * Checks that the regions screen lists the selected event's triggers. It reuses the history test's
 * polling and row-reading helpers, because the list also arrives after the screen is set up.
 */
package com.pelnenix.bearing.beacons;

import static com.pelnenix.bearing.beacons.BeaconFixtures.beaconEvent;
import static com.pelnenix.bearing.beacons.BeaconFixtures.trigger;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The regions screen lists the selected event's beacon triggers. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRegionsActivityTest {

    @Test
    public void listsTheEventsTriggers() throws Exception {
        beaconEvent("ev-regions");
        trigger("trigger-coffee", "Coffee bar", "near", 1, 2, "enter", "nx://detail?tableName=activities&oid=act-1");
        trigger("trigger-hall", "Hall", "far", 1, null, "exit", null);

        BeaconRegionsActivity activity = Robolectric.setupActivity(BeaconRegionsActivity.class);
        // Two rows, one for each saved trigger.
        BeaconHistoryActivityTest.awaitCount(activity, 2);

        String coffee = BeaconHistoryActivityTest.rowText(activity, 0);
        assertTrue(coffee, coffee.startsWith("Coffee bar\n    Region: trigger-coffee\n"));
        assertTrue(coffee, coffee.contains("Beacon ID: " + BeaconFixtures.VENUE + ":1:2\n"));
        // A row has the name, then indented lines for the region's oid, the beacon id as
        // UUID:major:minor, the proximity, the notify rule and the URL.
        assertTrue(coffee, coffee.contains("Proximity: near\n    Notify: enter\n    URL: nx://detail?tableName=activities&oid=act-1"));
    }
}
