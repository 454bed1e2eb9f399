/*
 * Keeps the contact items picked for export, in pick order; writeToParcel stores the list, and
 * CREATOR rebuilds a new handler from it through the Parcel constructor, using this class's class
 * loader for the items.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

/**
 * Multi-select of the contacts picked for export to the phone's address book (the callback exports them).
 */
public class ContactExportListItemSelectionHandler extends AListItemMultiSelectHandler<IContactItem> {

    public static final Parcelable.Creator<ContactExportListItemSelectionHandler> CREATOR = new Parcelable.Creator<ContactExportListItemSelectionHandler>() {
        @Override
        public ContactExportListItemSelectionHandler createFromParcel(Parcel in) {
            // The restored handler holds the saved items but no callback, since only the list is
            // parcelled.
            return new ContactExportListItemSelectionHandler(in);
        }

        @Override
        public ContactExportListItemSelectionHandler[] newArray(int size) {
            return new ContactExportListItemSelectionHandler[size];
        }
    };

    public ContactExportListItemSelectionHandler() {
        super();
    }

    public ContactExportListItemSelectionHandler(Parcel in) {
        super(in);
    }
}
