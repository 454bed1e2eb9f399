package com.pelnenix.net.objectiveresource;

import org.json.me.util.JSONStringUtility;

/**
 * Resolves the short class names the app stores or maps (screens in the navigator's URL map, model
 * classes named by the hub) to classes, by looking them up in the app's packages in a fixed order,
 * and builds getter names from column names.
 */
public final class ClassUtility {

    private ClassUtility() {
    }

    /** The packages a short name is looked up in, in this order. */
    private static final String[] PACKAGES = {
            "com.pelnenix.bearing.client.model",
            "com.pelnenix.bearing.client.eventguide.controller",
            "com.pelnenix.bearing.client.eventdirectory.controller",
            "com.pelnenix.bearing.client.global.controller",
            "com.pelnenix.bearing.client.account",
            "com.pelnenix.bearing.client.eventguide.schedule",
            "com.pelnenix.bearing.client.eventguide.detail",
            "com.pelnenix.bearing.client.eventguide.gallery",
            "com.pelnenix.bearing.client.eventguide.contacts.export",
            "com.pelnenix.bearing.client.eventguide.map",
            "com.pelnenix.bearing.client.maps",
            "com.pelnenix.bearing.client.eventguide.messaging.controller",
            "com.pelnenix.bearing.client.eventguide.myschedule.fragment",
    };

    /**
     * The full name of the first class with this short name in the app's packages; a name that
     * contains a dot, or that no package holds, comes back unchanged.
     */
    public static String classFullNameWithRelativeString(String name) {
        if (name == null || name.indexOf('.') >= 0) {
            return name;
        }
        for (String pkg : PACKAGES) {
            String full = pkg + "." + name;
            if (load(full) != null) {
                return full;
            }
        }
        return name;
    }

    /** The class with this short (or full) name, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> classWithRelativeString(String name) {
        if (name == null) {
            return null;
        }
        return (Class<T>) load(classFullNameWithRelativeString(name));
    }

    /** "event_oid" gives "getEventOid"; "name" gives "getName". */
    public static String getterMethodNameFromName(String name) {
        return "get" + JSONStringUtility.stringToClassName(name);
    }

    private static Class<?> load(String fullName) {
        try {
            return Class.forName(fullName, false, ClassUtility.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
