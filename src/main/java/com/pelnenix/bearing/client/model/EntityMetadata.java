package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps tables to model classes and back. A model class names its table with @DatabaseTable
 * (a class without one uses its nearest annotated superclass). The event database adds its own
 * metadata: md_entities (table_name, model_class_name, base_table_name, singular_display_name,
 * plural_display_name) for tables without a model class of their own or with display names,
 * md_entity_relationships and md_join_tables for the related objects of a record. The event
 * metadata is read once per selected event and kept until invalidateCache().
 */
public class EntityMetadata {

    private static final String TAG = EntityMetadata.class.getSimpleName();

    /**
     * Every model class stored in a table of its own, by simple name (found in this package when
     * the app has it).
     */
    private static final String[] MODEL_CLASS_NAMES = {
            "Activity", "AppSetting", "Asset", "Attendee", "AttendeeRole", "Banner", "BeaconTrigger", "Bookmark",
            "CompassItem", "Contact", "CustomListItem", "Event", "EventNotification", "EventSetting", "FeedItem",
            "GroupRestriction", "LaunchItem", "ListTemplate", "Location", "Map", "MapSetting", "MdEntityRelationship", "MdJoinTable",
            "Notification", "Organization", "Page", "Person", "Presenter", "Reminder", "Role", "ScheduleItem",
            "ScheduleItemInvitee", "SocialConnection", "Survey", "Tag", "Tagging", "Theme", "Track", "Translation",
            "UserGroup", "UserProfile", "sync.DeletedItem"
    };

    private static final java.util.Map<Class<?>, String> TABLE_NAMES_BY_CLASS = new ConcurrentHashMap<Class<?>, String>();
    private static final java.util.Map<String, Class<? extends SyncObject>> CLASSES_BY_TABLE_NAME = new HashMap<String, Class<? extends SyncObject>>();

    static {
        for (String name : MODEL_CLASS_NAMES) {
            try {
                Class<? extends SyncObject> modelClass = Class.forName(EntityMetadata.class.getPackage().getName() + "." + name)
                        .asSubclass(SyncObject.class);
                CLASSES_BY_TABLE_NAME.put(tableNameForClass(modelClass), modelClass);
            } catch (ClassNotFoundException e) {
                CCLogger.warn(TAG, "EntityMetadata", "no model class " + name);
            }
        }
    }

    /** Event metadata, read for this event oid. */
    private static String cachedEventOid;
    private static java.util.Map<String, ContentValues> entities;
    private static List<MdEntityRelationship> relationships;
    private static List<MdJoinTable> joinTables;

    public static String tableNameForClass(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        String tableName = TABLE_NAMES_BY_CLASS.get(clazz);
        if (tableName == null) {
            for (Class<?> c = clazz; c != null && tableName == null; c = c.getSuperclass()) {
                DatabaseTable table = c.getAnnotation(DatabaseTable.class);
                if (table != null) {
                    tableName = table.tableName();
                }
            }
            if (tableName == null) {
                return null;
            }
            TABLE_NAMES_BY_CLASS.put(clazz, tableName);
        }
        return tableName;
    }

    /**
     * The table of the model class with this simple name ("Activity" gives "activities"), or null.
     */
    public static String tableNameForClassName(String className) {
        if (className == null) {
            return null;
        }
        for (Class<? extends SyncObject> clazz : CLASSES_BY_TABLE_NAME.values()) {
            if (clazz.getSimpleName().equals(className)) {
                return tableNameForClass(clazz);
            }
        }
        for (java.util.Map.Entry<String, ContentValues> entity : getEntities().entrySet()) {
            if (className.equals(entity.getValue().getAsString("model_class_name"))) {
                return entity.getKey();
            }
        }
        return null;
    }

    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        return modelClassForTableName(tableName, true);
    }

    /**
     * The model class stored in the table, or null when there is none; reportMissing also logs an
     * unknown table as an error (callers that have a fallback pass false).
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName, boolean reportMissing) {
        if (tableName == null) {
            return null;
        }
        Class<? extends SyncObject> toReturn = CLASSES_BY_TABLE_NAME.get(tableName);
        if (toReturn == null) {
            ContentValues entity = getEntities().get(tableName);
            if (entity != null && entity.getAsString("model_class_name") != null) {
                Class<?> clazz = ClassUtility.classWithRelativeString(entity.getAsString("model_class_name"));
                if (clazz != null && SyncObject.class.isAssignableFrom(clazz)) {
                    toReturn = clazz.asSubclass(SyncObject.class);
                }
            }
        }
        if (toReturn == null && reportMissing) {
            CCLogger.error(TAG, "modelClassForTableName", "no model class for table " + tableName);
            ErrorTracker.logSilentException(EntityMetadata.class, tableName, new IllegalArgumentException("no model class for table " + tableName));
        }
        return toReturn;
    }

    /** The simple name of the table's model class ("activities" gives "Activity"), or null. */
    public static String modelClassNameForTableName(String tableName) {
        Class<? extends SyncObject> clazz = modelClassForTableName(tableName, false);
        if (clazz != null) {
            return clazz.getSimpleName();
        }
        ContentValues entity = tableName == null ? null : getEntities().get(tableName);
        return entity == null ? null : entity.getAsString("model_class_name");
    }

    /**
     * The table a derived table or view stands for (for example a featured list of activities
     * gives "activities"); a table that is its own base comes back unchanged.
     */
    public static String baseTableNameFor(String tableName) {
        ContentValues entity = tableName == null ? null : getEntities().get(tableName);
        String base = entity == null ? null : entity.getAsString("base_table_name");
        return base == null || base.length() == 0 ? tableName : base;
    }

    public static String singularDisplayNameForTableName(String tableName) {
        ContentValues entity = tableName == null ? null : getEntities().get(tableName);
        return entity == null ? null : entity.getAsString("singular_display_name");
    }

    public static String pluralDisplayNameForTableName(String tableName) {
        ContentValues entity = tableName == null ? null : getEntities().get(tableName);
        return entity == null ? null : entity.getAsString("plural_display_name");
    }

    /**
     * The records related to the object, keyed by the related table's name: its children through
     * md_entity_relationships and the rows reached through md_join_tables. Tables without related
     * rows are left out.
     */
    public static HashMap<String, List<? extends SyncObject>> fetchRelatedObjects(SyncObject object) {
        HashMap<String, List<? extends SyncObject>> toReturn = new HashMap<String, List<? extends SyncObject>>();
        if (object == null) {
            return toReturn;
        }
        String tableName = tableNameForClass(object.getClass());
        List<MdEntityRelationship> relationshipList;
        List<MdJoinTable> joinTableList;
        synchronized (EntityMetadata.class) {
            loadRelations();
            relationshipList = relationships;
            joinTableList = joinTables;
        }
        for (MdEntityRelationship relationship : relationshipList) {
            if (tableName.equals(relationship.getParentEntityName())) {
                List<? extends SyncObject> children = object.childObjectsForRelationship(relationship);
                if (children != null) {
                    toReturn.put(relationship.getChildEntityName(), children);
                }
            }
        }
        for (MdJoinTable joinTable : joinTableList) {
            if (tableName.equals(joinTable.getTableOneName())) {
                List<? extends SyncObject> related = object.relatedObjectsThroughJoinTable(joinTable);
                if (related != null) {
                    toReturn.put(joinTable.getTableTwoName(), related);
                }
            }
        }
        return toReturn;
    }

    public static synchronized void invalidateCache() {
        cachedEventOid = null;
        entities = null;
        relationships = null;
        joinTables = null;
    }

    private static synchronized void checkEvent() {
        String eventOid = StorageManager.getEventDatabaseOid();
        if (eventOid == null ? cachedEventOid != null : !eventOid.equals(cachedEventOid)) {
            invalidateCache();
            cachedEventOid = eventOid;
        }
    }

    private static synchronized java.util.Map<String, ContentValues> getEntities() {
        checkEvent();
        if (entities == null) {
            java.util.Map<String, ContentValues> loaded = new HashMap<String, ContentValues>();
            if (cachedEventOid != null && StorageManager.getInstance().getDatabaseQueryHelper().isTableExists("md_entities", com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT)) {
                for (ContentValues row : StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery("SELECT * FROM md_entities")) {
                    loaded.put(row.getAsString("table_name"), row);
                }
            }
            entities = loaded;
        }
        return entities;
    }

    private static synchronized void loadRelations() {
        checkEvent();
        if (relationships == null) {
            relationships = cachedEventOid == null ? new ArrayList<MdEntityRelationship>() : new ArrayList<MdEntityRelationship>(SyncObject.allObjectsOfClass(MdEntityRelationship.class));
        }
        if (joinTables == null) {
            joinTables = cachedEventOid == null ? new ArrayList<MdJoinTable>() : new ArrayList<MdJoinTable>(SyncObject.allObjectsOfClass(MdJoinTable.class));
        }
    }
}
