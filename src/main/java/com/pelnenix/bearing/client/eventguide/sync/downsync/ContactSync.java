/*
 * Fetches the signed-in user's contacts for the selected event with a blocking hub GET, maps each
 * reply row through DTOMapper and saves it as a Contact, then announces the contacts table, either
 * through the task callback or as a content-provider change. sync(Messenger) wraps loadContacts so
 * runtime failures are logged and the done message still goes out, while an InterruptedException
 * from checkInterrupt passes through instead. The HTTP status of the run is kept in statusCode.
 * ContactsFetchAsync reads it after a one-shot run to choose between success and an error for its
 * delegate.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.AsyncTask;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the signed-in user's contacts for the selected event (shared, received, requested)
 * and saves them in the contacts table. Reply: {"contacts": [{"contact": {...}}, ...]}.
 */
public class ContactSync implements ISyncTask {
    private static final String TAG = ContactSync.class.getSimpleName();

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;
    /**
     * Written by loadContacts on the thread that runs the sync. It is reset to 0 at each start, so
     * a run that stops early never reports the status of an older run.
     */
    private int statusCode;

    /**
     * @param callback  told which tables changed; without one, observers are notified directly
     * @param interrupt may be null (a one-shot sync nobody interrupts)
     */
    public ContactSync(final ISyncTaskCallback callback, final AtomicBoolean interrupt) {
        this.callback = callback;
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(final Messenger replyTo) throws InterruptedException {
        // An interruption leaves without the done message: the down-sync thread sends it.
        try {
            // A RuntimeException from parsing or saving is logged here, so the done message below
            // is still sent. InterruptedException is not caught and skips it.
            loadContacts();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "sync", "contact sync failed", e);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    /**
     * The HTTP status of the last download: 0 when none was made, -1 when no response arrived.
     */
    int getStatusCode() {
        return statusCode;
    }

    private void loadContacts() throws InterruptedException {
        // Reset before the early returns. A missing event, an unauthenticated user or an
        // unbuildable URL therefore leaves 0, which ContactsFetchAsync reports as an error just
        // like any non-2xx value.
        statusCode = 0;
        final Event event = Event.getSelectedEvent();
        if (event == null || !User.getInstance().isAuthenticated()) {
            return;
        }
        checkInterrupt();
        final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACTS_URL);
        // When the builder cannot form the contacts URL, the task ends quietly with status 0.
        if (!builder.isInitialized()) {
            return;
        }
        builder.appendAccessToken();
        final DownSyncHelper.HubReply reply = DownSyncHelper.get(builder.toString());
        statusCode = reply.statusCode;
        // Checked after the blocking request, so an interruption during the wait discards the
        // reply before anything is written.
        checkInterrupt();
        final JSONObject body = reply.getJSONObject();
        final JSONArray contacts = body == null ? null : body.optJSONArray("contacts");
        // A 2xx reply whose body is not an object, or that has no contacts array, is handled the
        // same way as a failed request.
        if (!reply.isSuccess() || contacts == null) {
            CCLogger.warn(TAG, "loadContacts", "no contacts, status " + reply.statusCode);
            return;
        }
        int saved = 0;
        for (int i = 0; i < contacts.length(); i++) {
            final JSONObject row = contacts.optJSONObject(i);
            if (row == null) {
                continue;
            }
            final Contact contact = DTOMapper.getContact(row);
            // Only contacts with an oid are saved and counted. Each one gets "S" as its updated-by
            // value before save.
            if (contact.getOid() != null) {
                contact.setUpdatedBy("S");
                contact.save();
                saved++;
            }
        }
        // Listeners are told only when at least one row was saved. With a callback, the callback
        // receives the table name; without one, a change on the event's contacts URI reaches
        // content observers directly.
        if (saved > 0) {
            final ArrayList<String> tables = new ArrayList<String>();
            tables.add("contacts");
            if (callback != null) {
                callback.sendMessage(tables);
            } else {
                ApplicationDelegate.getContext().getContentResolver()
                        .notifyChange(EventContentProvider.buildEntityUri(event, "contacts").build(), null);
            }
        }
    }

    private void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    /**
     * Runs a contact sync in the background and reports to the delegate on the main thread.
     */
    public static class ContactsFetchAsync extends AsyncTask<Void, Void, Void> {
        private final HttpClientResultCallback delegate;
        private int statusCode;

        public ContactsFetchAsync(final HttpClientResultCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            if (delegate != null) {
                delegate.didStartRequest();
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // With no callback and no interrupt flag, the notifyChange branch is used and
            // checkInterrupt never throws. An InterruptedException can still come from the
            // blocking wait inside DownSyncHelper.get.
            final ContactSync contactSync = new ContactSync(null, null);
            try {
                contactSync.sync();
            } catch (InterruptedException e) {
                CCLogger.warn(TAG, "ContactsFetchAsync", "interrupted");
            }
            // Read after sync returns, whether or not it was interrupted, so an interrupted run
            // reports the status set so far.
            statusCode = contactSync.getStatusCode();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (delegate == null) {
                return;
            }
            // Example: 200 calls didFinishRequest; -1 (no response) gives DEVICE_OFFLINE; 0
            // (nothing requested) or 404 gives GENERIC_EXCEPTION.
            if (statusCode >= 200 && statusCode < 300) {
                delegate.didFinishRequest(statusCode, null, null);
            } else {
                final HubError error = new HubError();
                error.setStatusCode(statusCode == -1 ? HubError.HubErrorCode.DEVICE_OFFLINE
                        : HubError.HubErrorCode.GENERIC_EXCEPTION);
                delegate.didFinishWithError(error);
            }
        }
    }
}
