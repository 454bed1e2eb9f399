/*
 * Stores an attendee as named column values, built either from a server JSON object or from
 * ContentValues, and derives a sort_index string from those values. Both parseAttendee overloads
 * fill the columns first and then call generateSortIndex, so a parsed attendee carries a
 * sort_index computed from the columns present at parse time; fromJSON on its own does not set it.
 * Sort and display preferences come from event settings through the two nested enums, whose get
 * methods read the setting on every call. The typed column map extends the parent's map, and
 * propertyNames is derived from it.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "attendees")
public class Attendee extends ContactablePerson {
    private static final String TAG = Attendee.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    /**
     * Each constant names the columns used to build sort_index: a primary and a secondary column
     * plus optional overrides, where null means the constant has no override for that slot. FNAME
     * and LNAME let a non-empty display_name replace the whole index, while STATE and COMPANY let
     * it replace only the secondary part.
     */
    public enum AttendeeSortOrder {
        LNAME("lname", "last_name", "first_name", "display_name", null),
        FNAME("fname", "first_name", "last_name", "display_name", null),
        STATE("state", "state", "last_name", null, "display_name"),
        COMPANY("company", "organization_name", "last_name", null, "display_name");

        private static final String TAG = AttendeeSortOrder.class.getSimpleName();

        private String value;
        private String primarySort;
        private String primarySortOverride;
        private String secondarySort;
        private String secondarySortOverride;

        AttendeeSortOrder(String value, String primarySort,
                          String secondarySort, String primarySortOverride, String secondarySortOverride) {
            this.value = value;
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
            this.primarySortOverride = primarySortOverride;
            this.secondarySortOverride = secondarySortOverride;
        }

        public String getPrimarySort() {
            return primarySort;
        }

        public String getSecondarySort() {
            return secondarySort;
        }

        public String getPrimarySortOverride() {
            return primarySortOverride;
        }

        public String getSecondarySortOverride() {
            return secondarySortOverride;
        }

        /**
         * Looks up the constant by its name, not by its value string: the setting is upper-cased
         * and passed to valueOf, so "company" gives COMPANY. A null or empty setting defaults to
         * FNAME, and text that matches no constant name makes valueOf throw
         * IllegalArgumentException.
         */
        public static AttendeeSortOrder get() {
            String sortOrder = EventSetting.settingValueForName("attendeeOrder");

            if (StringUtility.isNullOrEmpty(sortOrder)) {
                return AttendeeSortOrder.FNAME;
            }

            return AttendeeSortOrder.valueOf(StringUtils.upperCase(sortOrder));
        }
    }

    public enum AttendeeDisplayOrder {
        fnln("fnln"),
        lnfn("lnfn");

        private static final String TAG = AttendeeDisplayOrder.class.getSimpleName();

        private String value;

        AttendeeDisplayOrder(String value) {
            this.value = value;
        }

        /**
         * Unlike AttendeeSortOrder.get, the setting reaches valueOf without case conversion, so
         * only the exact strings "fnln" and "lnfn" succeed; "LNFN" or any other non-empty text
         * throws IllegalArgumentException. Null or empty falls back to fnln.
         */
        public static AttendeeDisplayOrder get() {
            String displayOrder = EventSetting.settingValueForName("attendeeDisplay");

            if (DEBUG) {
                CCLogger.verbose(TAG, "get", String.format("Attendee display order = %s", displayOrder));
            }

            if (StringUtility.isNullOrEmpty(displayOrder)) {
                return AttendeeDisplayOrder.fnln;  // Default
            }

            return AttendeeDisplayOrder.valueOf(displayOrder);
        }
    }

    public static final String[] COLUMNS = {
            "oid",
            "display_name",
            "first_name",
            "last_name",
            "suffix",
            "job_title",
            "organization_oid",
            "organization_name",
            "state",
            "avatar_url",
            "updated_at"
    };

    public Attendee() {
    }

    public Attendee(ContentValues contentValues) {
        initialize(contentValues);
    }

    /**
     * Adds this table's columns after the ones inherited from the parent; LinkedHashMap keeps
     * insertion order, so iteration lists the parent columns first.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("visible_on_attendee_list", Boolean.class);
        toReturn.put("sort_index", String.class);

        toReturn.put("ident", String.class);
        toReturn.put("contact_id", String.class);
        toReturn.put("messaging_id", String.class);
        toReturn.put("generation", String.class);
        toReturn.put("is_confirmed", String.class);
        toReturn.put("messaging_activated", String.class);

        return toReturn;
    }

    /**
     * Derived from propertyNamesAndTypes on each call, so the name set cannot drift from the typed
     * column map.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public void setVisibleOnAttendeeList(boolean visible) {
        put("visible_on_attendee_list", visible);
    }

    public String getSortIndex() {
        return getAsString("sort_index");
    }

    public void setSortIndex(String sortIndex) {
        put("sort_index", sortIndex);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    public String getContactId() {
        return getAsString("contact_id");
    }

    public void setContactId(String contactId) {
        put("contact_id", contactId);
    }

    public String getMessagingId() {
        return getAsString("messaging_id");
    }

    public void setMessagingId(String messagingId) {
        put("messaging_id", messagingId);
    }

    public int getGeneration() {
        return getAsInteger("generation");
    }

    public void setGeneration(int generation) {
        put("generation", generation);
    }

    public boolean getIsConfirmed() {
        return getAsBoolean("is_confirmed");
    }

    public void setIsConfirmed(boolean isConfirmed) {
        put("is_confirmed", isConfirmed);
    }

    public boolean getMessagingActivated() {
        return getAsBoolean("messaging_activated");
    }

    public void setMessagingActivated(boolean messagingActivated) {
        put("messaging_activated", messagingActivated);
    }

    public String getSortKey() {
        return getAsString("sort_key");
    }

    public void setSortKey(String sortKey) {
        put("sort_key", sortKey);
    }

    /**
     * Only lnfn passes the extra true flag to generateDisplayName; fnln and any other constant
     * take the default overload. A null displayOrder throws NullPointerException at the switch.
     */
    public String getOrderedDisplayName(AttendeeDisplayOrder displayOrder) {
        String firstName = getFirstName();
        String lastName = getLastName();
        String displayName = getDisplayName();
        String toReturn = null;

        switch (displayOrder) {
            case lnfn:
                toReturn = generateDisplayName(firstName, lastName, displayName, true);
                break;
            default:
                toReturn = generateDisplayName(firstName, lastName, displayName);
                break;
        }

        return toReturn;
    }

    @Override
    public String toString() {
        StringBuilder returnString = new StringBuilder();

        returnString.append(" oid=" + getOid());
        returnString.append(" firstName=" + getFirstName());
        returnString.append(" lastName=" + getLastName());
        returnString.append(" displayName=" + getDisplayName());
        return returnString.toString();
    }

    /*
     * Parse an Attendee whose public attributes are nested under "profile"
     */
    public static Attendee parseAttendee(JSONObject attendeeJSON) {
        Attendee attendee = null;

        // A missing or JSON-null object yields null rather than an empty attendee.
        if (attendeeJSON == null || JSONObject.NULL.equals(attendeeJSON)) {
            return attendee;
        }

        ContentValues attendeeContentVals = new ContentValues();

        // Top-level fields are read with opt getters, so absent keys become defaults ("" for
        // strings, 0 for generation, false for booleans) instead of failing; unlike fromJSON, an
        // attendee without an ident is accepted here with an empty ident.
        attendeeContentVals.put("contact_id", attendeeJSON.optString("contact_id"));
        attendeeContentVals.put("generation", attendeeJSON.optInt("generation"));
        attendeeContentVals.put("ident", attendeeJSON.optString("ident"));
        attendeeContentVals.put("is_confirmed", attendeeJSON.optBoolean("is_confirmed"));
        attendeeContentVals.put("is_public", attendeeJSON.optBoolean("is_public"));
        attendeeContentVals.put("messaging_activated", attendeeJSON.optBoolean("messaging_activated"));
        attendeeContentVals.put("messaging_id", attendeeJSON.optString("messaging_id"));

        attendeeContentVals.put("oid", attendeeJSON.optString("oid"));

        // The server key here is "visible", stored under visible_on_attendee_list; a missing key
        // gives false, whereas fromJSON defaults the same column to true.
        attendeeContentVals.put("visible_on_attendee_list", attendeeJSON.optBoolean("visible"));
        attendeeContentVals.put("sort_key", attendeeJSON.optString("sort_key"));

        // parse out the public attributes
        JSONObject publicAttributes = attendeeJSON.optJSONObject("profile");
        // optJSONObject returns null when "profile" is absent or not an object, and that null is
        // passed on as is.
        savePublicAttributesContentValues(attendeeContentVals, publicAttributes);

        attendee = new Attendee(attendeeContentVals);

        // generate and save the sort index
        AttendeeSortOrder attendeeSortOrder = AttendeeSortOrder.get();
        if (attendee != null) {
            attendee.generateSortIndex(attendeeSortOrder);
        }

        return attendee;
    }

    /**
     * Convert a JSON Attendee object to an Attendee object.
     *
     * @param rawAttendee A non-null JSON Attendee object.
     * @return A fully-formed Attendee object. Null if error.
     */
    public static Attendee parseAttendee(JSONObject rawAttendee, AttendeeSortOrder attendeeSortOrder) throws JSONException {
        // unwrap the nested attendee object if there is one
        JSONObject attendeeObj = rawAttendee.has("attendee") ? rawAttendee.getJSONObject("attendee") : rawAttendee;

        // The line above accepts both a wrapped {"attendee": {...}} payload and a bare attendee
        // object; if "attendee" exists but is not an object, getJSONObject throws JSONException to
        // the caller.
        Attendee attendee = Attendee.fromJSON(attendeeObj);

        // generate and save the sort index
        if (attendee != null) {
            // Skipped when fromJSON rejected the object, so a null result gets no sort index.
            attendee.generateSortIndex(attendeeSortOrder);
        }

        return attendee;
    }

    public static Attendee fromJSON(JSONObject attendeeObj) {
        if (attendeeObj == null || JSONObject.NULL.equals(attendeeObj)) {
            return null;
        }

        // The remaining columns come from the generic conversion; only the two keys below get
        // special handling.
        ContentValues attendeeContentVals = jsonToContentValues(attendeeObj);

        try {
            // A missing or non-boolean visible_on_attendee_list makes getBoolean throw, which is
            // caught to default the attendee to visible.
            attendeeContentVals.put("visible_on_attendee_list",
                    attendeeObj.getBoolean("visible_on_attendee_list"));
        } catch (JSONException e) {
            // set to a default value
            attendeeContentVals.put("visible_on_attendee_list", true);
        }

        try {
            // ident is mandatory: without it the whole object is rejected and null is returned,
            // even though the other columns were already converted.
            attendeeContentVals.put("ident", attendeeObj.getString("ident"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "fromJSON: ", "an attendee without an ident is invalid.");
            return null;
        }

        return new Attendee(attendeeContentVals);
    }


    /**
     * Generate and set sort key index:
     * 1. primary sort override if set
     * 2. otherwise primary sort followed by secondary sort override or secondary sort
     */
    public String generateSortIndex(AttendeeSortOrder attendeeSortOrder) {
        // Example: with STATE, no primary override value, state "OR", last_name "Lee" and
        // display_name "Ann Lee", the non-empty display_name replaces last_name and the result is
        // "OR Ann Lee".
        StringBuilder sortIndex = new StringBuilder();

        if (!TextUtils.isEmpty(getAsString(attendeeSortOrder.getPrimarySortOverride()))) {
            sortIndex.append(getAsString(attendeeSortOrder.getPrimarySortOverride()));
        } else {
            String primarySortVal = getAsString(attendeeSortOrder.getPrimarySort());
            String secondarySortOverrideVal = getAsString(attendeeSortOrder.getSecondarySortOverride());
            String secondarySortVal = getAsString(attendeeSortOrder.getSecondarySort());

            // check if we have overrides
            if (!TextUtils.isEmpty(secondarySortOverrideVal)) {
                secondarySortVal = secondarySortOverrideVal;
            }

            // build the sort index string
            if (!TextUtils.isEmpty(primarySortVal)) {
                // The secondary value is appended only after a non-empty primary value, so an
                // empty primary column gives an empty index even when the secondary column has
                // text; a single space separates the two parts.
                sortIndex.append(primarySortVal);

                if (!TextUtils.isEmpty(secondarySortVal)) {
                    sortIndex.append(" ");
                    sortIndex.append(secondarySortVal);
                }
            }
        }

        // The index is stored as sort_index and also returned, so callers can use it without
        // reading it back.
        setSortIndex(sortIndex.toString());

        return sortIndex.toString();
    }

}
