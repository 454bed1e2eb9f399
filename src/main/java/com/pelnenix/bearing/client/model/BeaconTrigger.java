/*
 * Holds one beacon trigger row, with the beacon identity, proximity, time window, URL and
 * notification setting, and classifies a trigger's URI into an action type. Timestamps fall into
 * two groups: created_at, updated_at and last_sync are listed as UTC columns and written with
 * putUTC, while start_at and end_at are written through putEventTimeZone.
 */
package com.pelnenix.bearing.client.model;

import android.net.Uri;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {

    /**
     * Each constant carries a string value returned by getValue; typeForUri picks the constant
     * from a URI's shape.
     */
    public enum Type {
        ACTIVITY_ACTION("ActivityAction"),
        ORGANIZATION_ACTION("OrganizationAction"),
        URL_ACTION("UrlAction"),
        NOTIFICATION_ACTION("NotificationAction"),
        UNSUPPORTED_ACTION("UnsupportedAction");

        String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }


        /**
         * Returns the action type for the specified Uri. This is determined based on the URI scheme and authority.
         * @param uri The URI to inspect to determine the action type.
         * @return The action type for the specified URI.
         */
        public static Type typeForUri(Uri uri) {
            Type actionType;

            // Checks run in order and the first match wins; scheme and authority comparisons are
            // exact and case-sensitive, so "HTTP" does not count as a web link.
            if (uri == null) {
                actionType = UNSUPPORTED_ACTION;
            }
            else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) { // web link
                actionType = URL_ACTION;
            }
            //If the scheme is nx and the authority is detail, determine the action type from the table name
            else if ("nx".equals(uri.getScheme()) && ("detail".equals(uri.getAuthority()))) {
                String tableToRetrieve = uri.getQueryParameter("tableName");

                if ("organizations".equals(tableToRetrieve)) {
                    actionType = ORGANIZATION_ACTION;
                }
                else if ("activities".equals(tableToRetrieve)) {
                    actionType = ACTIVITY_ACTION;
                }
                else {
                    actionType = UNSUPPORTED_ACTION;
                }

            } else if ("beaconNotification".equals(uri.getAuthority())) {
                actionType = NOTIFICATION_ACTION;
            } else {
                actionType = UNSUPPORTED_ACTION;
            }

            return actionType;
        }
    }


    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();


        // If the parent map already holds oid, putting it again keeps its original position in the
        // LinkedHashMap.
        toReturn.put("oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("proximity", String.class);
        toReturn.put("beacon_id_uuid", String.class);
        toReturn.put("beacon_id_major", Integer.class);
        toReturn.put("beacon_id_minor", Integer.class);
        toReturn.put("start_at", Date.class);
        toReturn.put("end_at", Date.class);
        toReturn.put("url", String.class);
        toReturn.put("notify_when", String.class);
        toReturn.put("created_at", Date.class);
        toReturn.put("updated_at", Date.class);
        toReturn.put("last_sync", Date.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNamesForUTCDateColumns() {
        // Only these three columns are declared UTC; start_at and end_at are absent because their
        // setters use the event time zone.
        HashSet<String> toReturn = new HashSet<String>();
        toReturn.add("created_at");
        toReturn.add("updated_at");
        toReturn.add("last_sync");
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }


    @Override
    public void setOid(String oid) {
        put("oid", oid);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setStartAt(Date startAt) {
        // Stored relative to the event time zone rather than UTC, matching its absence from
        // propertyNamesForUTCDateColumns.
        this.putEventTimeZone("start_at", startAt);
    }

    public void setEndAt(Date endAt) {
        this.putEventTimeZone("end_at", endAt);
    }

    public void setProximity(String proximity) {
        put("proximity", proximity);
    }

    public void setBeaconIdUuid(String beaconIdUuid) {
        put("beacon_id_uuid", beaconIdUuid);
    }

    public void setBeaconIdMajor(Integer beaconIdMajor) {
        put("beacon_id_major", beaconIdMajor);
    }

    public void setBeaconIdMinor(Integer beaconIdMinor) {
        put("beacon_id_minor", beaconIdMinor);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public void setNotifyWhen(String notifyWhen) {
        put("notify_when", notifyWhen);
    }

    @Override
    public void setCreatedAt(Date date) {
        // The three sync timestamps are overridden to store UTC, consistent with the set returned
        // by propertyNamesForUTCDateColumns.
        putUTC("created_at", date);
    }

    @Override
    public void setUpdatedAt(Date date) {
        putUTC("updated_at", date);
    }

    @Override
    public void setLastSync(Date date) {
        putUTC("last_sync", date);
    }

}
