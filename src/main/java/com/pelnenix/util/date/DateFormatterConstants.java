package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Constants shared by the date formatting code.
 */
public final class DateFormatterConstants {

    private DateFormatterConstants() {
    }

    /** The zone the hub and the databases store times in. */
    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}
