package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Joins a person to a session they present, with their role in it (speaker, moderator, ...)
 * and their place in the session's list of speakers.
 */
@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject implements IContact {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("activity_oid", String.class);
        toReturn.put("person_oid", String.class);
        toReturn.put("role", String.class);
        toReturn.put("sequence_number", Integer.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getActivityOid() { return getAsString("activity_oid"); }

    public String getPersonOid() { return getAsString("person_oid"); }

    public String getRole() { return getAsString("role"); }

    private Person person() {
        return SyncObject.findFirstByOid(Person.class, getPersonOid());
    }

    /** The presenting person's address (null when the person is not found). */
    @Override
    public String getAddress() { Person p = person(); return p == null ? null : p.getAddress(); }

    @Override
    public String getAddress2() { Person p = person(); return p == null ? null : p.getAddress2(); }

    @Override
    public String getCity() { Person p = person(); return p == null ? null : p.getCity(); }

    @Override
    public String getState() { Person p = person(); return p == null ? null : p.getState(); }

    @Override
    public String getCountry() { Person p = person(); return p == null ? null : p.getCountry(); }

    @Override
    public String getZipcode() { Person p = person(); return p == null ? null : p.getZipcode(); }

    /** The presenting person's visibility; NO_ACCOUNT when the person is not found. */
    @Override
    public ProfileVisibility getProfileVisibility() {
        Person person = person();
        return person == null ? ProfileVisibility.NO_ACCOUNT : person.getProfileVisibility();
    }
}
