/*
 * Turns user actions on contacts into saved Contact rows and hub requests, and answers lookups on
 * whether a record is already a contact. Adding a contact first maps the source record (Attendee,
 * Person, Presenter or Organization) to a new Contact through DTOMapper. It then saves that
 * Contact with a status chosen from the source's profile visibility and sends a share request
 * through ContactShareSyncHelper. Accepting or ignoring a received request works in the same
 * order: log analytics, save the status locally, then notify the hub. Lookups all go through
 * Contact.findFirstByOid against the local store.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;

public class ContactSharingHandler{

    private static final String TAG = ContactSharingHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;

    public void addContact(Attendee contact) {
        Contact newContact = DTOMapper.getContact(contact);
        addContact(contact, newContact);
    }

    public void addContact(Person contact) {
        Contact newContact = DTOMapper.getContact(contact);
        addContact(contact, newContact);
    }

    public void addContact(Presenter contact) {
        Contact newContact = DTOMapper.getContact(contact);
        addContact(contact, newContact);
    }

    public void addContact(Organization contact) {
        Contact newContact = DTOMapper.getContact(contact);
        addContact(contact, newContact);
    }

    /**
     * Marks a received request as ignored. The status is saved before the helper is called, and
     * the helper then deletes the row if the user is authenticated. When not authenticated, the
     * row stays with status ignored.
     */
    public void ignoreContactRequest(Contact contact){
        try {
            // Analytics
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_IGNORED, contact.getOid(), User.getInstance().getOid(), contact.getProfileVisibility());

            contact.setSharedOrReceived(Contact.SharedOrReceived.received);
            contact.saveWithStatus(Contact.Status.ignored);
            ContactShareSyncHelper.getInstance().ignoreShareRequest(contact);
        }catch (Exception e){
            CCLogger.error("Could not set pending contact to ignored state");
        }
    }

    /**
     * Marks a received request as accepted and saves it before the hub update. The helper does
     * nothing when not authenticated, so the local row can be accepted while the hub was never
     * told.
     */
    public void acceptContactRequest(Contact contact){
        try {
            // Analytics
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_ACCEPTED, contact.getOid(), User.getInstance().getOid(), contact.getProfileVisibility());

            contact.setSharedOrReceived(Contact.SharedOrReceived.received);
            contact.saveWithStatus(Contact.Status.accepted);
            ContactShareSyncHelper.getInstance().acceptShareRequest(contact);
        }catch (Exception e){
            CCLogger.error("Could not set pending contact to accepted state");

        }
    }
    /**
     * Does nothing, and never calls the delegate, when no event is selected.
     */
    public void refreshContacts(HttpClientResultCallback delegate) {
        ContactShareSyncHelper.getInstance().getAllContacts(delegate);
    }


    /**
     * True only when a row with this oid exists and that row's oid is non-null. Lookup is by oid
     * alone across the Contact table.
     */
    public boolean isAContact(String tableName, String oid) {
        Contact foundContact = Contact.findFirstByOid(Contact.class, oid);
        boolean isContact = foundContact != null && foundContact.getOid() != null;
        return isContact;
    }

    /**
     * Scanned contacts count as confirmed whatever their status. Other contacts count only when
     * their status is accepted, so requested or ignored rows return false.
     */
    public boolean isAConfirmedContact(String oid) {
        boolean isConfirmedContact = false;
        Contact foundContact = Contact.findFirstByOid(Contact.class, oid);

            if (foundContact != null &&
                    (foundContact.isScannedContact() || foundContact.getStatusEnum() == Contact.Status.accepted)) {
                isConfirmedContact = true;
            }
        return isConfirmedContact;
    }

    public boolean isAScannedContact(String oid) {
        Contact foundContact = Contact.findFirstByOid(Contact.class, oid);
        boolean isScannedContact = foundContact != null && foundContact.isScannedContact();

        return isScannedContact;
    }

    /**
     * Table names are matched without regard to case. An unrecognized name or a missing row
     * returns null and saves nothing. Otherwise it returns the source record, not the new Contact,
     * even when the private addContact saves nothing because the user is not authenticated.
     */
    public IContact addContact(String tableName, String oid) {
        IContact foundContact = null;
        if (DEBUG) CCLogger.log(String.format("Add Contact : tablename %s oid : %s", tableName, oid));

        if (tableName.equalsIgnoreCase("attendees")) {
            foundContact = Attendee.findFirstByOid(Attendee.class, oid);
            if (foundContact != null) addContact( (Attendee) foundContact );
        } else if (tableName.equalsIgnoreCase("presenters")) {
            foundContact = Presenter.findFirstByOid(Presenter.class, oid);
            if (foundContact != null) addContact( (Presenter) foundContact );
        } else if (tableName.equalsIgnoreCase("people")) {
            foundContact = Person.findFirstByOid(Person.class, oid);
            if (foundContact != null) addContact( (Person) foundContact );
        } else if (tableName.equalsIgnoreCase("organizations")) {
            foundContact = Organization.findFirstByOid(Organization.class, oid);
            if (foundContact != null) addContact( (Organization) foundContact );
        }
        return foundContact;
    }

    /**
     * The shared path for all four public addContact overloads. When not authenticated, nothing is
     * logged to analytics, saved or sent.
     */
    private void addContact(IContact contact, Contact newContact) {
        boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
        if (isAuthenticated) {
            // Analytics
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_SHARED, User.getInstance().getOid(), newContact.getOid(), contact.getProfileVisibility());

            // The default covers any visibility other than PUBLIC or PRIVATE. For example, PUBLIC
            // gives accepted, PRIVATE gives requested, and any other value stays accepted.
            Contact.Status contactStatus = Contact.Status.accepted;

            if ( contact.getProfileVisibility() == IContact.ProfileVisibility.PUBLIC ) {
                contactStatus = Contact.Status.accepted;
            } else if ( contact.getProfileVisibility() == IContact.ProfileVisibility.PRIVATE ) {
                contactStatus = Contact.Status.requested;
            }

            try {
                newContact.setSharedOrReceived(Contact.SharedOrReceived.shared);
                // The row is saved before sendShareRequest. If the hub later reports a non-offline
                // error, the helper's callback deletes this row.
                newContact.saveWithStatus(contactStatus);
                if (DEBUG) CCLogger.log(String.format("Saved contact to database : contact oid: %s contact name: %s", newContact.getOid(), newContact.displayName()));
                ContactShareSyncHelper.getInstance().sendShareRequest(newContact);
            } catch (Exception e) {
                CCLogger.error(String.format("Error saving contact to database : contact oid: %s, contact name: %s,  status : %s", newContact.getOid(), newContact.displayName(), newContact.getStatus()));
            }
        }
        else {
            if (DEBUG) CCLogger.log(String.format("Not Authtenticated. So did not save contact to database : contact oid: %s, contact name: %s,  status : %s", newContact.getOid(), newContact.displayName(), newContact.getStatus()));
        }
    }

    public String getNxUrlForContact(String contactOid) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "contacts");
        builder.appendQueryParameter("oid", contactOid);

        String url = builder.toString();
        if (DEBUG) CCLogger.log(String.format("ContactSharingHandler.getNxUrlforContact : nx url : %s", url) );

        return url;
    }
}
