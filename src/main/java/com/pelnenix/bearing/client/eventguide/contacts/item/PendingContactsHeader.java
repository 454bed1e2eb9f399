/*
 * A contacts-list row that carries only the already formatted count of pending contact requests,
 * and parcels it as that single string.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

/** The contacts-list row that shows how many contact requests wait for an answer ("3", "99+"). */
public class PendingContactsHeader implements IContactItem {

    /**
     * Kept as text rather than a number so a capped value such as "99+" is shown as is; a null
     * value survives the parcel, since writeString and readString carry null.
     */
    private final String pendingCount;

    public PendingContactsHeader(String pendingCount) {
        this.pendingCount = pendingCount;
    }

    public String getPendingCount() {
        return pendingCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pendingCount);
    }

    public static final Parcelable.Creator<PendingContactsHeader> CREATOR = new Parcelable.Creator<PendingContactsHeader>() {
        @Override
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in.readString());
        }

        @Override
        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}
