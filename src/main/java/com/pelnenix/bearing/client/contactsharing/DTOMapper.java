/*
 * Builds new, unsaved Contact objects from the app's other record types or from a hub JSON
 * payload. Each builder copies the source's oid so the Contact shares an identity with the record
 * it came from. The other fields copied depend on the source. Attendee copies the full profile.
 * Person, Organization and Presenter set only the oid and a display name. The JSON form reads a
 * nested "contact" object through Contact.fromJSON.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class DTOMapper {

    private static final String TAG = DTOMapper.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
    /**
     * The only mapper that copies the full profile (names, job, organization, email, phones, bio,
     * websites, URLs, visibility flag and address).
     */
    public static Contact getContact(Attendee contact) {
        Contact newContact = new Contact();
        newContact.setOid(contact.getOid());
        newContact.setDisplayName(contact.displayName());
        newContact.setFirstName(contact.getFirstName());
        newContact.setLastName(contact.getLastName());
        newContact.setJobTitle(contact.getJobTitle());
        newContact.setOrganizationName(contact.getOrganizationName());
        newContact.setDisplayEmail(contact.getDisplayEmail());
        newContact.setPhoneMobile(contact.getPhoneMobile());
        newContact.setPhoneWork(contact.getPhoneWork());
        newContact.setPhoneOther(contact.getPhoneOther());
        newContact.setPhoneOtherType(contact.getPhoneOtherType());
        newContact.setBio(contact.getBio());
        newContact.setWebsite(contact.getWebsite());
        newContact.setWebsite2(contact.getWebsite2());
        newContact.setCompassUrl(contact.getCompassUrl());
        newContact.setAvatarUrl(contact.getAvatarUrl());
        newContact.setIsPublic(contact.getIsPublic());
        newContact.setAddress(contact.getAddress());
        newContact.setAddress2(contact.getAddress2());
        newContact.setCity(contact.getCity());
        newContact.setZipcode(contact.getZipcode());
        newContact.setCountry(contact.getCountry());
        return newContact;
    }

    /**
     * Only the oid and display name are set. All other Contact fields keep whatever defaults a new
     * Contact has.
     */
    public static Contact getContact(Person contact) {
        Contact newContact = new Contact();
        newContact.setOid(contact.getOid());
        newContact.setDisplayName(contact.displayName());
        return newContact;
    }

    /**
     * The organization name becomes the display name, since no other name field is copied.
     */
    public static Contact getContact(Organization contact) {
        Contact newContact = new Contact();
        newContact.setOid(contact.getOid());
        newContact.setDisplayName(contact.getOrganizationName());
        return newContact;
    }

    /**
     * The display name comes from the Person row with the same oid as the presenter. If no such
     * Person exists, the display name is left unset.
     */
    public static Contact getContact(Presenter contact) {
        Contact newContact = new Contact();
        newContact.setOid(contact.getOid());
        Person person = Person.findFirstByOid(Person.class, contact.getOid());
        if (person != null) {
            newContact.setDisplayName(person.displayName());
        }
        return newContact;
    }

    /**
     * Expects the payload wrapped as an object with a "contact" key. If that key is missing or not
     * an object, getJSONObject throws JSONException. The method then logs the error and returns
     * the blank Contact created first rather than null.
     */
    public static Contact getContact(JSONObject jsonObject) {
        Contact contact = null;
        try {
            contact = new Contact();
            if (DEBUG) CCLogger.log(TAG, "getContact", String.format("jsonObject = %s", jsonObject));
            contact = Contact.fromJSON(jsonObject.getJSONObject("contact"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getContact", String.format("Error getting contact from json!. jsonObject = %s. Error message = %s", jsonObject, e.getLocalizedMessage()), e);
        }
        return contact;
    }
}
