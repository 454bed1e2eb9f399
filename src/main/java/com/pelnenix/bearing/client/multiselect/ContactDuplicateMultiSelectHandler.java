/*
 * Keeps the contacts picked in the duplicates list, in pick order, and lets the selection be
 * parcelled: Android rebuilds it through CREATOR, which calls the Parcel constructor so the
 * superclass reads the saved list back.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/**
 * Multi-select of the contacts picked in the duplicate-contacts list.
 */
public class ContactDuplicateMultiSelectHandler extends AListItemMultiSelectHandler<Contact> {

    /**
     * Android finds this public static field by its name CREATOR when it unparcels a handler.
     */
    public static final Parcelable.Creator<ContactDuplicateMultiSelectHandler> CREATOR = new Parcelable.Creator<ContactDuplicateMultiSelectHandler>() {
        @Override
        public ContactDuplicateMultiSelectHandler createFromParcel(Parcel in) {
            return new ContactDuplicateMultiSelectHandler(in);
        }

        @Override
        public ContactDuplicateMultiSelectHandler[] newArray(int size) {
            return new ContactDuplicateMultiSelectHandler[size];
        }
    };

    public ContactDuplicateMultiSelectHandler() {
        super();
    }

    public ContactDuplicateMultiSelectHandler(Parcel in) {
        super(in);
    }
}
