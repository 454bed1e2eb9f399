/*
 * Pins down shared helpers with fixed inputs and exact expected outputs: DateUtility's parsing,
 * formatting and day, minute and quarter-hour arithmetic, OidGenerator's id format and uniqueness,
 * and the conversions JSONStringUtility and ClassUtility make from snake_case keys to class and
 * getter names.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.date.DateUtility;

import org.json.me.util.JSONStringUtility;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void dateRules() {
        // hub dates round-trip; database and plain-date forms are read as UTC
        Date date = DateUtility.stringToDate("2015-03-05T10:20:30Z");
        // Epoch milliseconds of the Z timestamp, which formatDatetimeForRESTURL writes back in the
        // same form.
        assertEquals(1425550830000L, date.getTime());
        assertEquals("2015-03-05T10:20:30Z", DateUtility.formatDatetimeForRESTURL(date));
        assertEquals(date, DateUtility.stringToDate("2015-03-05 10:20:30"));
        // 05:20:30 at -05:00 plus five hours is 10:20:30 UTC, so the offset is applied rather than
        // dropped.
        assertEquals(date, DateUtility.stringToDate("2015-03-05T05:20:30-05:00"));
        // 37,230,000 ms below the full timestamp, which is 10 h 20 min 30 s, so a date alone means
        // midnight UTC of that day.
        assertEquals(1425513600000L, DateUtility.stringToDate("2015-03-05").getTime());
        // Text in none of the accepted forms gives null rather than an exception.
        assertNull(DateUtility.stringToDate("5 March"));

        // day comparisons accept null; a reminder offset is start minus fire time
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTime(date);
        assertFalse(DateUtility.isSameDay(null, day));
        // A fire time 15 × 60,000 ms before the start gives 15.
        assertEquals(15, DateUtility.differenceInMinutes(date, new Date(date.getTime() - 15 * 60000)));

        // a new appointment starts on the chosen day at the next quarter hour
        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        Calendar start = Calendar.getInstance(tz);
        // Start and input day are both read in the New York zone, so the check is about the local
        // day.
        start.setTime(DateUtility.getCustomActivityStartDateTime(date, tz));
        day = Calendar.getInstance(tz);
        day.setTime(date);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, start.get(Calendar.MINUTE) % 15);
        assertNull(DateUtility.getCustomActivityStartDateTime(null, tz));

        // schedule rows are grouped by the quarter of the hour
        start.set(Calendar.MINUTE, 44);
        // Minute 44 still belongs to the group that starts at 30, and 45 starts the next, so each
        // group begins on a quarter.
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_30, DateUtility.getTimeInterval(start));
        start.set(Calendar.MINUTE, 45);
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_45, DateUtility.getTimeInterval(start));

        Calendar tomorrow = Calendar.getInstance(tz);
        // Built from the current time, so isTomorrow and a distance of one day are checked on
        // whatever day the test runs.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(DateUtility.isTomorrow(tomorrow));
        assertEquals(1, DateUtility.getDaysAwayFromToday(tomorrow));
    }

    @Test
    public void oidsAreUniqueHexIds() {
        Set<String> oids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // Each of 100 ids must be 32 lowercase hex digits; the set's size afterwards catches
            // any repeat.
            String oid = OidGenerator.generateOidString();
            assertTrue(oid.matches("[0-9a-f]{32}"));
            oids.add(oid);
        }
        assertEquals(100, oids.size());
    }

    @Test
    public void classNameResolution() {
        // snake_case becomes UpperCamelCase, and a name already in that form stays as it is.
        assertEquals("ScheduleItem", JSONStringUtility.stringToClassName("schedule_item"));
        assertEquals("ScheduleItem", JSONStringUtility.stringToClassName("ScheduleItem"));
        assertEquals("getEventOid", ClassUtility.getterMethodNameFromName("event_oid"));

        // A bare name is resolved to the full name of an existing class; a dotted name is returned
        // unchanged, and an unknown bare name comes back as given while classWithRelativeString
        // yields null for it.
        assertEquals(Scan.class.getName(), ClassUtility.classFullNameWithRelativeString("Scan"));
        assertSame(Scan.class, ClassUtility.classWithRelativeString(JSONStringUtility.stringToClassName("scan")));
        assertEquals("com.pelnenix.Foo", ClassUtility.classFullNameWithRelativeString("com.pelnenix.Foo"));
        assertEquals("NoSuchScreen", ClassUtility.classFullNameWithRelativeString("NoSuchScreen"));
        assertNull(ClassUtility.classWithRelativeString("NoSuchScreen"));
    }
}
