package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

import java.util.Collection;

/**
 * Deletes the notes picked in the notes list as a blank note is deleted: each is marked deleted,
 * which hides it from the list, and its deletion is queued for the up-sync to the hub.
 */
public class CompassItemListItemDeletionHandler extends ListItemSelectionHandler<CompassItem> {

    public static final Parcelable.Creator<CompassItemListItemDeletionHandler> CREATOR = new Parcelable.Creator<CompassItemListItemDeletionHandler>() {
        @Override
        public CompassItemListItemDeletionHandler createFromParcel(Parcel in) {
            return new CompassItemListItemDeletionHandler(in);
        }

        @Override
        public CompassItemListItemDeletionHandler[] newArray(int size) {
            return new CompassItemListItemDeletionHandler[size];
        }
    };

    public CompassItemListItemDeletionHandler() {
        super();
    }

    public CompassItemListItemDeletionHandler(Parcel in) {
        super(in);
    }

    @Override
    public void onDeleteQueue(Collection<CompassItem> deletionQueue) {
        for (CompassItem item : deletionQueue) {
            new SocialSharingHandler().deleteItem(item, null);
        }
    }
}
