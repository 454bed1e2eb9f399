/*
 * A synced row of the locations table. propertyNamesAndTypes declares its columns by name and type
 * in column order, and every getter reads one column by that name: the coordinates through
 * getAsDouble, the rest as text. The phone getters are what make it usable wherever an IPhoneable
 * is expected.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A place of the event (room, hall, venue), with its contact details and its spot on a map.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject implements IPhoneable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starting from the superclass's map puts the inherited columns first. The puts below
        // append this table's columns, and the LinkedHashMap keeps them in the order written.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("location_description", String.class);
        toReturn.put("map_oid", String.class);
        // Latitude and longitude are the only non-text columns here. They are typed Double and
        // read with getAsDouble rather than as strings.
        toReturn.put("latitude", Double.class);
        toReturn.put("longitude", Double.class);
        toReturn.put("address", String.class);
        toReturn.put("address_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("country", String.class);
        toReturn.put("zipcode", String.class);
        toReturn.put("phone_work", String.class);
        toReturn.put("phone_mobile", String.class);
        toReturn.put("phone_other", String.class);
        toReturn.put("phone_other_type", String.class);
        toReturn.put("email", String.class);
        toReturn.put("email_2", String.class);
        toReturn.put("website", String.class);
        toReturn.put("website_2", String.class);
        toReturn.put("twitter_url", String.class);
        toReturn.put("facebook_url", String.class);
        toReturn.put("linkedin_url", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Each call rebuilds the whole map through propertyNamesAndTypes and returns its key set,
        // so the names come back in column order.
        return propertyNamesAndTypes().keySet();
    }

    public String getName() { return getAsString("name"); }

    public String getLocationDescription() { return getAsString("location_description"); }

    public String getMapOid() { return getAsString("map_oid"); }

    public Double getLatitude() { return getAsDouble("latitude"); }

    public Double getLongitude() { return getAsDouble("longitude"); }

    public String getAddress() { return getAsString("address"); }

    public String getAddress2() { return getAsString("address_2"); }

    public String getCity() { return getAsString("city"); }

    public String getState() { return getAsString("state"); }

    public String getCountry() { return getAsString("country"); }

    public String getZipcode() { return getAsString("zipcode"); }

    /**
     * This and the three getters below implement IPhoneable.
     */
    @Override
    public String getPhoneWork() { return getAsString("phone_work"); }

    @Override
    public String getPhoneMobile() { return getAsString("phone_mobile"); }

    @Override
    public String getPhoneOther() { return getAsString("phone_other"); }

    /**
     * phone_other_type is the text label that goes with phone_other, kept in a column of its own.
     */
    @Override
    public String getPhoneOtherType() { return getAsString("phone_other_type"); }

    public String getEmail() { return getAsString("email"); }

    public String getEmail2() { return getAsString("email_2"); }

    public String getWebsite() { return getAsString("website"); }

    public String getWebsite2() { return getAsString("website_2"); }

    public String getTwitterUrl() { return getAsString("twitter_url"); }

    public String getFacebookUrl() { return getAsString("facebook_url"); }

    public String getLinkedinUrl() { return getAsString("linkedin_url"); }

    @Override
    public String toString() {
        // Only oid, name and map_oid are printed; the other columns are left out of the text.
        return "Location " + getFormattedValues("oid", "name", "map_oid");
    }
}
