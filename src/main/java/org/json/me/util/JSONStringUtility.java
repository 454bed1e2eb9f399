package org.json.me.util;

/**
 * Name conversions between the hub's JSON names (lower case words joined by underscores, as in
 * "schedule_item") and Java names (as in "ScheduleItem").
 */
public final class JSONStringUtility {

    private JSONStringUtility() {
    }

    /**
     * "schedule_item" gives "ScheduleItem": each word starts upper case, underscores go. A name
     * that already is a class name comes back as it is. Null gives null.
     */
    public static String stringToClassName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toCharArray()) {
            if (c == '_' || c == '-' || c == ' ') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
