package com.pelnenix.bearing.client.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the date text stored in the databases. Date-times are written as
 * "yyyy-MM-dd HH:mm:ss.SSS" in the given time zone (the form the schedule screens parse back),
 * date-only columns as "yyyy-MM-dd". Reading also accepts the forms the hub sends
 * ("yyyy-MM-dd'T'HH:mm:ss'Z'", with or without milliseconds) and shorter database forms.
 * A null time zone means the device's.
 */
public class SyncDateHelper {

    static final String DB_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    static final String DB_DATE_ONLY_FORMAT = "yyyy-MM-dd";

    // Tried in order; the first pattern that parses the whole text wins.
    private static final String[] READ_FORMATS = {
            DB_DATE_TIME_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            DB_DATE_ONLY_FORMAT
    };

    public static Date getDate(String value, TimeZone tz) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String text = value.trim();
        // "+01:00" style offsets are turned into "+0100" so that the Z pattern reads them.
        if (text.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
            text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
        }
        for (String pattern : READ_FORMATS) {
            SimpleDateFormat format = newFormat(pattern, pattern.endsWith("'Z'") ? TimeZone.getTimeZone("UTC") : tz);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    public static String formatForDB(Date date, TimeZone tz) {
        return date == null ? null : newFormat(DB_DATE_TIME_FORMAT, tz).format(date);
    }

    /**
     * Date-only text in the device's time zone, the form compared with today's date in the
     * event queries.
     */
    public String formatForDbDateOnly(Date date) {
        return date == null ? null : newFormat(DB_DATE_ONLY_FORMAT, null).format(date);
    }

    private static SimpleDateFormat newFormat(String pattern, TimeZone tz) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        format.setTimeZone(tz != null ? tz : TimeZone.getDefault());
        return format;
    }
}
