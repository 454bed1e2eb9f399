/*
 * Holds a track row in the "tracks" table: name, description, color and a sequence number, added
 * to the inherited synced columns. Accessors read and write these keys through the generic store.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn =
            (LinkedHashMap<String, Class<? extends Object>>)
            super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("track_description", String.class);
        toReturn.put("color", Integer.class);
        // sequence_number is declared Integer; getSequenceNumber reads it back as a primitive int
        // through getAsIntPrimitive.
        toReturn.put("sequence_number", Integer.class);
        return toReturn;
    }

    /**
     * Derived from propertyNamesAndTypes, so both keep the same column order.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getTrackDescription() {
        return getAsString("track_description");
    }

    public void setTrackDescription(String trackDescription) {
        put("track_description", trackDescription);
    }

    public String getColor() {
        return getAsString("color");
    }

    public void setColor(String color) {
        put("color", color);
    }

    public int getSequenceNumber() {
        return getAsIntPrimitive("sequence_number");
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        put("sequence_number", sequenceNumber);
    }

    /**
     * Shows only oid, name and sequence number, with no class-name prefix, which is enough to tell
     * tracks apart in logs.
     */
    @Override
    public String toString() {
        StringBuffer returnString = new StringBuffer();
        returnString.append(" oid=" + getOid());
        returnString.append(" name=" + getName());
        returnString.append(" sequence=" + getSequenceNumber());
        return returnString.toString();

    }
    
}
