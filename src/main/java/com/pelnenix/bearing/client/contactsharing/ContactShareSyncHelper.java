/*
 * Sends contact-sharing requests to the hub and starts the contact download for the selected
 * event. All requests go through one CompassHubHandler held by a lazily created singleton.
 * ContactSharingHandler saves the local Contact row first and then calls the protected request
 * methods here. Each request method does nothing unless the user is authenticated. Sharing sends a
 * create call with an error callback. Accepting and ignoring append the access token and send an
 * update with no callback.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.apache.http.Header;

public class ContactShareSyncHelper {

    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares the same handler field below.
     */
    private static  ContactShareSyncHelper _instance;
    private static final String TAG = ContactShareSyncHelper.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
    /**
     * Shared by every request sent from the singleton instance.
     */
    private CompassHubHandler handler = new CompassHubHandler();

    /**
     * Synchronized so two threads calling at the same time cannot each see null and build separate
     * instances with separate handlers.
     */
    public synchronized static ContactShareSyncHelper getInstance() {
        if (_instance == null){
            _instance = new ContactShareSyncHelper();
        }
        return _instance;
    }

    /**
     * When no event is selected, no task is started and the delegate is never called, so a caller
     * waiting on it gets no callback.
     */
    public void getAllContacts(HttpClientResultCallback delegate){
        if (Event.getSelectedEvent() != null){
            AsyncTask<Void,Void,Void> contactFetchTask = new ContactSync.ContactsFetchAsync(delegate);
            contactFetchTask.execute();
        }
    }

    /**
     * The contact has already been saved locally by the caller. This call only tells the hub,
     * using the contact's oid as the last path segment.
     */
    protected void sendShareRequest(final Contact contact) {
        if (DEBUG) CCLogger.log(TAG, "sendShareRequest", String.format("contact = %s", contact));
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            builder.appendEncodedPath(contact.getOid());
            // Unlike accept and ignore, this uses a create call, appends no access token and
            // passes a callback. Only the error path of the callback does anything.
            handler.doCreate(builder.toString(), contact, new HttpClientResultCallback() {
                public void didStartRequest() {
                }
                public void didFinishRequest(int result, Header[] headers, Object responseData) {
                }
                public void didFinishWithError(HubError error) {
                    // A DEVICE_OFFLINE error leaves the local row in place. Any other hub error
                    // removes the row that ContactSharingHandler saved before the request.
                    if (error.getStatusCode() != HubError.HubErrorCode.DEVICE_OFFLINE) {
                        CCLogger.error(TAG, "sendShareRequest", String.format("HttpClientResultCallback.didFinishWithError: failed to add contact.  Contact will be removed. hubError = %s", error));
                        try {
                            // Exceptions from the delete are caught here, so a failed removal
                            // leaves the row and logs nothing further.
                            contact.delete();
                        } catch (Exception e) {

                            // error deleting contact - fail silently
                        }

                    }
                }
            });
        }
    }

    /**
     * Sends the accept request for a contact share request.
     * @param contact - The contact share request to accept
     */
    protected void acceptShareRequest(final Contact contact){
        if (AuthenticationHelper.isAuthenticated()){
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
            builder.appendEncodedPath(contact.getOid());
            // logged before the access token is appended so the token stays out of the log
            if (DEBUG) CCLogger.log(TAG, "acceptShareRequest", String.format("url : %s, contact= %s", builder.toString(), contact.toString()));
            builder.appendAccessToken();
            handler.doUpdate(builder.toString(), contact);
        }

    }

    /**
     * Unlike acceptShareRequest, this also removes the local row after queuing the update.
     */
    protected void ignoreShareRequest(Contact contact) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
            builder.appendEncodedPath(contact.getOid());
            if (DEBUG) CCLogger.log(TAG, "ignoreShareRequest", String.format("url : %s, contact= %s", builder.toString(), contact.toString()));
            builder.appendAccessToken();
            handler.doUpdate(builder.toString(), contact);
            // Runs right after doUpdate is called, without waiting for any response. An exception
            // from delete reaches the caller, and ContactSharingHandler catches it.
            contact.delete();
        }
    }
}
