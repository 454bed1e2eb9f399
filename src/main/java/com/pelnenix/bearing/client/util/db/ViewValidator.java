/*
 * Makes sure the v_schedule_activity_tracks SQL view exists, creating it on demand.
 * assertOrCreateView first checks sqlite_master through viewExists. It calls createView, passing
 * the event oid that picks the event database, when no matching view is found or when the lookup
 * throws DatabaseException. Any other view name passes through both levels untouched.
 */
package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;

import com.pelnenix.exception.DatabaseException;

public class ViewValidator {

    /**
     * Only "v_schedule_activity_tracks" is handled, and any other name does nothing. A null
     * viewName throws NullPointerException. Synchronized: the check and the creation are one step
     * for callers on several threads.
     */
    public static synchronized void assertOrCreateView(String viewName, String eventOid) {
        if (viewName.equals("v_schedule_activity_tracks")) {
            if (!viewExists(viewName)) {
                createView(viewName, eventOid);
            }
        }
    }

    ////////////
    // Private methods

    private static boolean viewExists(String viewName) {
        DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
        boolean exists;
        Cursor cursor = null;
        try {
            // The view name is placed directly into the SQL text with String.format. Any returned
            // row means a view of that name exists.
            cursor = queryHelper.cursorForRawQuery(String.format("SELECT name FROM sqlite_master WHERE type='view' AND name='%s'", viewName));
            exists = cursor != null && cursor.getCount() > 0;
        } catch (DatabaseException e) {
            // A failed lookup counts as a missing view, so creation is attempted.
            exists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    private static void createView(String viewName, String eventOid) {
        if (viewName.equals("v_schedule_activity_tracks")) {
            // The view is created in the database selected by DBContext.EventDb for this eventOid,
            // while the existence check above passes no DBContext.
            DBContext dbContext = new DBContext.EventDb(eventOid);
            DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
            // Lists only top-level activities (parent_activity_oid IS NULL), joined with their
            // track, schedule item, rating, location and IMAGE_MAIN asset; COALESCE prefers the
            // location table's name over the activity's stored one. Every join is LEFT OUTER, so
            // an activity with two matching ratings appears twice. The subquery sets accessible
            // for each restricted activity: restricted to G1 and G2 with only G2 in user_groups
            // gives COUNT 1, so the activity is kept; with neither present, COUNT 0 drops it.
            // Activities with no restrictions get NULL and stay.
            queryHelper.execSQL(dbContext,
                    "CREATE VIEW " + "v_schedule_activity_tracks" + " AS" + '\n' +
                            "  SELECT a.pk AS pk" + '\n' +
                            "  ,a.oid AS oid" + '\n' +
                            "  ,a.location_oid AS location_oid" + '\n' +
                            "  ,COALESCE(l.name, a.location_name) AS location_name" + '\n' +
                            "  ,a.track_oid AS track_oid" + '\n' +
                            "  ,assets.asset_path" + '\n' +
                            "  ,assets.asset_url" + '\n' +
                            "  ,t.name AS track_name" + '\n' +
                            "  ,t.color AS track_color" + '\n' +
                            "  ,a.name AS activity_name" + '\n' +
                            "  ,a.activity_description AS activity_description" + '\n' +
                            "  ,a.start_datetime AS start_datetime" + '\n' +
                            "  ,a.end_datetime AS end_datetime" + '\n' +
                            "  ,a.is_all_day AS is_all_day" + '\n' +
                            "  ,a.created_at AS created_at" + '\n' +
                            "  ,a.updated_at AS updated_at" + '\n' +
                            "  ,a.updated_by AS updated_by" + '\n' +
                            "  ,a.last_sync AS last_sync" + '\n' +
                            "  ,s.oid as schedule_item_oid" + '\n' +
                            "  ,r.rating as rating" + '\n' +
                            "  ,t.sequence_number AS sequence_number" + '\n' +
                            "  ,a.activity_code AS activity_code" + '\n' +
                            "  FROM activities a" + '\n' +
                            "  LEFT OUTER JOIN tracks t ON a.track_oid = t.oid" + '\n' +
                            "  LEFT OUTER JOIN schedule_items s ON a.oid = s.entity_record_oid and s.entity_table_name = 'activities'" + '\n' +
                            "  LEFT OUTER JOIN ratings r ON a.oid = r.entity_record_oid and r.entity_table_name = 'activities'" + '\n' +
                            "  LEFT OUTER JOIN locations l ON a.location_oid = l.oid" + '\n' +
                            "  LEFT OUTER JOIN assets ON assets.entity_table_name = 'activities' and assets.entity_record_oid = a.oid" + '\n' +
                            "  and assets.asset_type = 'IMAGE_MAIN'" + '\n' +
                            "  LEFT OUTER JOIN (" + '\n' +
                            "    SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible" + '\n' +
                            "    FROM group_restrictions gr" + '\n' +
                            "    LEFT JOIN user_groups g ON (gr.group_oid = g.oid)" + '\n' +
                            "    WHERE entity_table_name = 'activities'" + '\n' +
                            "    GROUP BY gr.entity_record_oid" + '\n' +
                            "  ) gr ON (a.oid = gr.entity_record_oid)" + '\n' +
                            "  WHERE (gr.accessible IS NULL OR gr.accessible = 1) AND a.parent_activity_oid IS NULL");
        }
    }
}
