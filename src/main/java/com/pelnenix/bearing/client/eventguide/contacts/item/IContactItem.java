package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcelable;

/**
 * A row of the contacts list (ContactsModel): a contact, or the header that counts the pending
 * contact requests. Rows are kept in the model's parcel.
 */
public interface IContactItem extends Parcelable {
}
