package com.pelnenix.bearing.client.model;

/**
 * A record (attendee, speaker, presenter, exhibitor) whose owner the user can add as a contact,
 * with its postal address.
 */
public interface IContact {

    /**
     * PUBLIC: the profile is shared at once; PRIVATE: sharing needs the owner's approval;
     * NO_ACCOUNT: no app account stands behind the record.
     */
    enum ProfileVisibility {
        PUBLIC,
        PRIVATE,
        NO_ACCOUNT
    }

    ProfileVisibility getProfileVisibility();

    String getAddress();

    String getAddress2();

    String getCity();

    String getState();

    String getCountry();

    String getZipcode();
}
