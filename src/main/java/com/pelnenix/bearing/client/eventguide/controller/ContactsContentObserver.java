/*
 * Observes content changes and reloads the given ContactsModel from its first page on each one.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;

/**
 * Reloads the contacts list when the event's contacts change.
 */
public class ContactsContentObserver extends ContentObserver {

    private final ContactsModel model;

    public ContactsContentObserver(ContactsModel model) {
        // Callbacks are posted to the main looper, so the model is reloaded on the UI thread.
        super(new Handler(Looper.getMainLooper()));
        this.model = model;
    }

    @Override
    public void onChange(boolean selfChange) {
        model.loadWithMore(false);
    }
}
