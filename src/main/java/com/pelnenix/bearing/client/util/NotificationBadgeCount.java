/*
 * Formats an unread count for a badge: empty for zero or less, the number itself up to 99, and
 * "99+" above, so 150 gives "99+".
 */
package com.pelnenix.bearing.client.util;

public class NotificationBadgeCount {

    public static String getCountString(int unreadCount) {
        final int maxCount = 99;

        if (unreadCount <= 0)
            return "";

        if (unreadCount <= maxCount)
            return Integer.toString(unreadCount);

        return Integer.toString(maxCount) + "+";
    }

}
