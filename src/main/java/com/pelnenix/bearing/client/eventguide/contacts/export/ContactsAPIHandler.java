/*
 * Exports stored contacts into one device account as a single batch of content-provider inserts.
 * exportContacts first resolves every oid to a saved Contact, failing on the first unknown one,
 * then, unless duplicates are allowed, checks each display name against that account's raw
 * contacts and throws before writing when any match. Otherwise each contact adds a raw-contact
 * insert followed by its data rows, and the whole list goes to applyBatch once. The duplicates
 * list is the only state kept between calls.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the user's event contacts into the phone's address book: lists the device accounts to
 * write into, and adds each contact (name, company and title, e-mail, phones, web site) as a raw
 * contact of the chosen account. A contact whose name is already in that account is a duplicate:
 * unless duplicates are allowed, nothing is written and DuplicateContactException names them
 * (getDuplicates).
 */
public class ContactsAPIHandler {

    /**
     * Refilled by each exportContacts call that gets past the oid lookup and left empty when
     * duplicates are allowed; getDuplicates returns this list itself, so a later export changes
     * what a caller holds.
     */
    private final List<String> duplicates = new ArrayList<String>();

    /** The accounts on the device that contacts can be written into. */
    public Account[] getAccounts() {
        // Every account on the device, with no filter by account type.
        return AccountManager.get(ApplicationDelegate.getContext()).getAccounts();
    }

    /** The oids of the contacts the last export found already present. */
    public List<String> getDuplicates() {
        return duplicates;
    }

    public void exportContacts(Context context, Account account, String[] contactOids) throws ContactExportException {
        // The same as the four-argument form with duplicates refused.
        exportContacts(context, account, false, contactOids);
    }

    public void exportContacts(Context context, Account account, boolean allowDuplicates, String[] contactOids) throws ContactExportException {
        if (context == null || account == null) {
            throw new ContactExportException("No context or account to export into");
        }
        List<Contact> contacts = new ArrayList<Contact>();
        // contactOids must not be null; a null or unknown oid stops the export before anything is
        // queried or written.
        for (String oid : contactOids) {
            Contact contact = oid == null ? null : SyncObject.findFirstByOid(Contact.class, oid);
            if (contact == null) {
                throw new ContactExportException("No contact with oid " + oid);
            }
            contacts.add(contact);
        }

        ContentResolver resolver = context.getContentResolver();
        // Cleared before the check so that oids from an earlier call never carry into this one.
        duplicates.clear();
        if (!allowDuplicates) {
            for (Contact contact : contacts) {
                // Only the display name is compared, within the chosen account: same-named people
                // count as duplicates, and a contact with an empty name never does.
                if (existsInAccount(resolver, account, contact.displayName())) {
                    duplicates.add(contact.getOid());
                }
            }
            if (!duplicates.isEmpty()) {
                // Thrown before any insert is built, so the account is left unchanged; callers
                // catching ContactExportException also get this subclass.
                throw new DuplicateContactException(duplicates.size() + " contact(s) already in " + account.name);
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Contact contact : contacts) {
            addOperations(operations, account, contact);
        }
        try {
            // All contacts go in one call, and an empty oid array gives an empty batch; any
            // failure from the provider is wrapped with its message.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            throw new ContactExportException("Writing contacts failed: " + e.getMessage(), e);
        }
    }

    /**
     * Matches live raw contacts only (DELETED = 0); a null cursor counts as no match.
     */
    private boolean existsInAccount(ContentResolver resolver, Account account, String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return false;
        }
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE
                        + " = ? AND " + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ? AND "
                        + ContactsContract.RawContacts.DELETED + " = 0",
                new String[]{account.name, account.type, displayName}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private static void addOperations(List<ContentProviderOperation> operations, Account account, Contact contact) {
        // The position the raw-contact insert takes in the batch, which the data rows point back
        // to. E.g. if the first contact added a raw contact, a name, an e-mail and one phone (4
        // operations), the second contact's index is 4.
        int rawContactIndex = operations.size();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .build());

        // The name row is always written, even when some of its parts are empty.
        operations.add(data(rawContactIndex, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.getSuffix())
                .build());

        // One organization row when either the company or the job title is set.
        if (!TextUtils.isEmpty(contact.getOrganizationName()) || !TextUtils.isEmpty(contact.getJobTitle())) {
            operations.add(data(rawContactIndex, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getOrganizationName())
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getJobTitle())
                    .build());
        }
        if (!TextUtils.isEmpty(contact.getDisplayEmail())) {
            operations.add(data(rawContactIndex, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.getDisplayEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        // Up to three phone rows, each typed and written only when its number is non-empty.
        addPhone(operations, rawContactIndex, contact.getPhoneWork(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        addPhone(operations, rawContactIndex, contact.getPhoneMobile(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        addPhone(operations, rawContactIndex, contact.getPhoneOther(), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        if (!TextUtils.isEmpty(contact.getWebsite())) {
            operations.add(data(rawContactIndex, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, contact.getWebsite())
                    .build());
        }
    }

    private static void addPhone(List<ContentProviderOperation> operations, int rawContactIndex, String number, int type) {
        if (!TextUtils.isEmpty(number)) {
            operations.add(data(rawContactIndex, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .build());
        }
    }

    /**
     * The back reference makes RAW_CONTACT_ID take, when the batch is applied, the id returned by
     * the insert at rawContactIndex, so every data row joins the raw contact just created.
     */
    private static ContentProviderOperation.Builder data(int rawContactIndex, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
