package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

public class PostScanDialogFragment extends DialogFragment{
    private static final String TAG = PostScanDialogFragment.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Both arguments must be supplied by whoever creates this fragment.
		final String scanResult = getArguments().getString("scanResult");		
		final String[] items = (String[]) getArguments().get("dialogItems");
				
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int position) {
		    	String item = items[position];
		    	// Actions are chosen by exact English label. Any other label matches nothing and
		    	// only finishes the activity.
		    	if ( item.equals("Add as Contact") ){
		    		addAsContact(scanResult, PostScanDialogFragment.this.getActivity());
		    	} else if ( item.equals("Follow Link") ){
		    		// Opened through the guide (the scanner has no container). When it cannot be opened, the raw scan text is shown instead.
		    		boolean result = Navigator.getInstance().openUrl("nx://eventGuide", PostScanDialogFragment.this.getActivity(), Intent.FLAG_ACTIVITY_CLEAR_TOP, scanResult);
		    		if ( !result ){
		    			showToast("Details: '" + scanResult + "'");
		    		}
		    	} else if ( item.equals("Cancel") ){
                    // Start the activity to show scan page
                    Bundle b = new Bundle();
                    // The scan page is reopened with the active event. NEW_TASK is needed because
                    // it starts from the application context.
                    b.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(PostScanDialogFragment.this.getActivity()));
                    Navigator.getInstance().openUrl("nx://qrScan",
                            ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK, b);
		    	}
		    	// Every choice, matched or not, finishes the host activity.
		    	PostScanDialogFragment.this.getActivity().finish();
		    }
		});
		return builder.create();
	}
	
	private void addAsContact(String mecard, Context context){
		boolean success = false;
		// Only MECARD text is decoded. Anything else falls through to the raw-text toast.
		if ( mecard.startsWith("MECARD") ){
			// This is a new QR Code. Let's decode the MEcard and save the contact information to the database.
			Contact tmp = Contact.fromMecard(mecard);
            // A card that fails to decode returns without any toast.
            if (tmp == null) {
                return;
            }

	    	// Let's build a search criteria to see if a contact with the given details already exists.			
			Contact contact = null;
			String criteria = "";
			String displayEmail = tmp.getDisplayEmail();
			if ( displayEmail != null ){
				// Append the display email search criteria, quoting it as an SQL literal.
				criteria += " display_email = '" + displayEmail.replace("'", "''") + "'";
			}
			
			// The criteria are non-empty only when the card has an email. Without one, no lookup
			// happens and the card is always saved as new.
			if ( !StringUtility.isNullOrEmpty(criteria) ){
				// One of the criteria components was retrieved from the QR code. let's try an load the contact.
				// If there are multiple contacts with the same details, the first contact is returned.
				try{
					contact = Contact.findFirstByCriteria(Contact.class, criteria);					
				} catch (SQLException e) {
					CCLogger.error(TAG, "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
				}
			}

			String nameToShow = "";
			if ( tmp.displayName() == null ){
				// The contact had no name. force a blank string in order to avoid printing "null"
				nameToShow = "";
			} else {
				nameToShow = tmp.displayNameWithSuffix();
			}
			if ( contact == null ){
				// Let's save this contact.
				try {
					tmp.save();
					contact = tmp;
					showToast(String.format("Added %s to Contacts", nameToShow));
				} catch (Exception e) {
					CCLogger.error(TAG, "onActivityResult", "An error occured while saving contact information.", e);				
					// On a failed save the unsaved contact is still used, so navigation continues.
					contact = tmp;
				}
			} else {
				showToast(String.format("%s already exists", nameToShow));				
			}
			
			ContactSharingHandler handler = new ContactSharingHandler();
			// contact is non-null here on every path above.
			final String oid = contact.getOid();
			String url = handler.getNxUrlForContact(oid);
			if ( url != null ){				
				success = Navigator.getInstance().openUrl("nx://eventGuide", context, Intent.FLAG_ACTIVITY_CLEAR_TOP, url);
			}
		}
		
		// Reached when the text is not a MECARD, no URL was produced, or opening it failed.
		if ( success == false ){
			// Show a toast - This didn't work as expected.
			showToast("Details: '" + mecard + "'");
		}
	}
	
	public void showToast(String message) {
		// Null or empty messages show nothing.
		if (!StringUtility.isNullOrEmpty(message)) {
			Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
			t.setGravity(Gravity.TOP, 0, 20);
			t.show();
        }
	}

}
