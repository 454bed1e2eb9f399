/*
 * Wraps one Contact as a Parcelable row of the contacts list. Writing hands the parcel to the
 * contact itself, and CREATOR rebuilds the row by reading a ContentValues from the parcel and
 * turning it back into a Contact.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/** A contacts-list row holding one contact. */
public class ContactItem implements IContactItem {

    private final Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        contact.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            // The class loader of ContentValues is passed so the parcel can instantiate that type
            // while reading.
            ContentValues values = in.readParcelable(ContentValues.class.getClassLoader());
            return new ContactItem(new Contact(values));
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
