/*
 * Handles taps on the accept and ignore buttons of pending contact rows. Each button's tag holds a
 * contact oid, and onClick uses it to load the Contact. It then branches on the button id to
 * accept or ignore the request through a ContactSharingHandler, shows a toast and notifies the
 * callback so its owner can refresh. Handler failures are logged and shown as an error toast
 * instead of being thrown. A tag with no matching contact, or a view with another id, does
 * nothing.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class ContactShareClickListener implements View.OnClickListener
{
    private static final String TAG = ContactShareClickListener.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * One handler per listener, reused for every click it receives.
     */
    private ContactSharingHandler handler = new ContactSharingHandler();
    /**
     * May be null; then nobody is told after an accept or ignore.
     */
    private ContactShareListenerCallback callback;


    public ContactShareClickListener(ContactShareListenerCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(View v)
    {
        // The debug log casts the view to Button to read its label, so with logging on only Button
        // views are expected.
        if (DEBUG) CCLogger.log(ContactsDataSourceAdapter.TAG, "onClick", String.format("view = %s, ", ((Button) v).getText()));

        // The tag is the oid stored by PendingContactView.initializeButtonListener; when no
        // contact matches, both branches skip all work.
        Contact contact = (Contact) Contact.findFirstByOid(Contact.class, (String) v.getTag());

        switch (v.getId())
        {
            case R.id.cc_my_contact_pending_contact_accept_button:
                if (contact != null)
                {
                    try
                    {
                        // Made unclickable before the request so a second tap on the same button
                        // cannot start another accept.
                        v.setClickable(false);
                        handler.acceptContactRequest(contact);
                        Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT).show();
                        if (callback != null )
                        {
                            // Passes this listener so an owner holding several listeners can tell
                            // which one handled the click.
                            callback.onPendingContactClick(this);
                        }
                    } catch (Exception e)
                    {
                        CCLogger.error(ContactsDataSourceAdapter.TAG, "onClick", String.format("Error - Could not set pending contact to accepted state. contact = %s, view = %s. Error message = %s", contact, v,
                                e.getLocalizedMessage()), e);
                        Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.cc_my_contact_pending_contact_ignore_button:
                if (contact != null)
                {
                    try
                    {
                        handler.ignoreContactRequest(contact);
                        Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_ignored, Toast.LENGTH_SHORT).show();
                        if (callback != null )
                        {
                            callback.onPendingContactClick(this);
                        }
                    } catch (Exception e)
                    {
                        CCLogger.error(ContactsDataSourceAdapter.TAG, "onClick", String.format("Error - Could not set pending contact to ignored state. contact = %s, view = %s. Error message = %s", contact, v,
                                e.getLocalizedMessage()), e);
                        Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    public interface ContactShareListenerCallback
    {
        /**
         * Called when a pending contact has been accepted or ignored
         * @param listener the listener that handled the click
         */
        public void onPendingContactClick(ContactShareClickListener listener);
    }
}
