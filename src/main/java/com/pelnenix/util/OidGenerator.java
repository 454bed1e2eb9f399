package com.pelnenix.util;

import java.util.UUID;

/**
 * Makes object ids for records created on the device. An oid is a random (version 4) UUID written
 * as 32 lower-case hex digits without dashes, so it is unique across devices and fits any text key.
 */
public final class OidGenerator {

    private OidGenerator() {
    }

    public static String generateOidString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
