/*
 * Holds a person record from the "people" table. It adds name, job, biography, account and address
 * columns to the base property map, and the getters read them back by name. displayName combines
 * the name columns. getProfileVisibility derives the profile state from account_email and
 * is_public, and toString labels the record by oid, first name and last name.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A speaker or other person of the event's program. A person with an account email is an app
 * user who decides whether the profile is public.
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject implements IContact {

    /**
     * Appends this class's columns after the base class's, in this order. The "Boolean" type on
     * is_public is what getProfileVisibility later reads through getAsBoolean.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("job_title", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("bio", String.class);
        toReturn.put("account_email", String.class);
        toReturn.put("is_public", Boolean.class);
        toReturn.put("address", String.class);
        toReturn.put("address_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("country", String.class);
        toReturn.put("zipcode", String.class);
        return toReturn;
    }

    /**
     * Rebuilds the whole map on each call and returns its key set, so the names keep the column
     * order.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getFirstName() { return getAsString("first_name"); }

    public String getLastName() { return getAsString("last_name"); }

    public String getSuffix() { return getAsString("suffix"); }

    public String getJobTitle() { return getAsString("job_title"); }

    public String getOrganizationName() { return getAsString("organization_name"); }

    public String getBio() { return getAsString("bio"); }

    public String getAccountEmail() { return getAsString("account_email"); }

    @Override
    public String getAddress() { return getAsString("address"); }

    @Override
    public String getAddress2() { return getAsString("address_2"); }

    @Override
    public String getCity() { return getAsString("city"); }

    @Override
    public String getState() { return getAsString("state"); }

    @Override
    public String getCountry() { return getAsString("country"); }

    @Override
    public String getZipcode() { return getAsString("zipcode"); }

    /** The stored display name, or one made from the first and last names. */
    public String displayName() {
        // Passes the first name, the last name and then the stored display_name column.
        // display_name has no getter of its own, so this call is the only place the class reads
        // it.
        return ContactablePerson.generateDisplayName(getFirstName(), getLastName(), getAsString("display_name"));
    }

    @Override
    public ProfileVisibility getProfileVisibility() {
        // A null or empty account email counts as no account, even if is_public is set. For
        // example, an email of "" together with is_public true still gives NO_ACCOUNT.
        if (getAccountEmail() == null || getAccountEmail().length() == 0) {
            return ProfileVisibility.NO_ACCOUNT;
        }
        // is_public is only read once an account email exists. With a non-empty email, true gives
        // PUBLIC and false gives PRIVATE.
        return getAsBoolean("is_public") ? ProfileVisibility.PUBLIC : ProfileVisibility.PRIVATE;
    }

    @Override
    public String toString() {
        return "Person " + getFormattedValues("oid", "first_name", "last_name");
    }
}
