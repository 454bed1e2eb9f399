/*
 * Links an attendee to a role through the attendee_oid column, adding that one column to the
 * relationship columns inherited from RoleRelationshipBase.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "attendee_roles")
public class AttendeeRole extends RoleRelationshipBase {
    public AttendeeRole() {
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();

        // attendee_oid goes after the inherited columns, and propertyNames derives its set from
        // this map.
        toReturn.put("attendee_oid", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getAttendeeOid() {
        return getAsString("attendee_oid");
    }

    public void setAttendeeOid(String attendeeOid) {
        put("attendee_oid", attendeeOid);
    }

    @Override
    public String toString() {
        StringBuffer returnString = new StringBuffer();
        // The row's own oid is labelled coid in this debug text.
        returnString.append(" coid=" + this.getOid());
        returnString.append(" roleOid=" + this.getRoleOid());
        returnString.append(" attendeeOid=" + this.getAttendeeOid());
        return returnString.toString();
    }

}
