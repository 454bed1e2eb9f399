package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.SocialNetwork;

/**
 * Each helper builds and shows its dialog at once. The context must be able to host a window,
 * typically an Activity.
 */
public class SimpleAlertDialogBuilder {

    public static void showInvalidURLDialog(Context context){
    	SimpleAlertDialogBuilder.showSingleButtonDialog(
    			context, 
    			R.string.title_invalid_url, 
    			R.string.message_invalid_url, 
    			android.R.string.ok);
    }

	/**
	 * Display dialog, informing the user that they have no internet connection but can still queue an event to download when they regain internet connection
	 * @param context
	 */
    public static void showEventDownloadQueuedNoNetworkDialog(Context context){
    	SimpleAlertDialogBuilder.showSingleButtonDialog(
    			context, 
    			R.string.cc_no_network, 
    			R.string.cc_event_queued_no_network, 
    			android.R.string.ok);
    }

	/**
	 * Display dialog, informing the user that they have no internet connection and that the last event package download has failed to complete due to connectivity issues
	 * @param context
	 */
    public static void showEventDownloadFailedNoNetworkDialog(Context context){
    	SimpleAlertDialogBuilder.showSingleButtonDialog(
    			context, 
    			R.string.cc_no_network, 
    			R.string.cc_event_download_failed_no_network,
    			android.R.string.ok);
    }

	/**
	 * Display dialog, informing the user that they have no internet connection and that they should check the device's network settings to get connected
	 * @param context
	 */
    public static void showCheckConnectivtyDialog(Context context){
    	SimpleAlertDialogBuilder.showSingleButtonDialog(
    			context, 
    			R.string.cc_no_network, 
    			R.string.cc_event_check_device_connectivity, 
    			android.R.string.ok);
    }

    /**
     * Show an alert for the case when photos failed to load
     */
    public static void showFailedToLoadPhotosDialog(Context context, DialogInterface.OnClickListener positiveClickListener){
    	SimpleAlertDialogBuilder.showTwoButtonDialog(
                context,
                R.string.preview_gallery_connection_failure,
                R.string.preview_gallery_connection_failure_description,
    			R.string.retry,
                android.R.string.cancel,
                positiveClickListener);
    }

	/**
	 * Show an alert for the case when a social network could not be connected to
	 * 
	 * @param socialNetwork The network that couldn't be connected to
	 */
    public static void showUnableToConnectDialog(Context context, SocialNetwork socialNetwork){
    	// The message is formatted from application resources, while the dialog itself uses the
    	// passed context. A null socialNetwork throws.
    	Resources resources = ApplicationDelegate.getContext().getResources();
    	SimpleAlertDialogBuilder.showSingleButtonDialog(
    			context, 
    			R.string.title_unable_to_connect, 
    			resources.getString(R.string.message_unable_to_connect, socialNetwork.getCapitalizedName()), 
    			android.R.string.ok);
    }
    
 // ==========================================
 // Helper Methods 
 // ========================================== 	

	public static void showSingleButtonDialog(Context context, int titleID, String message, int buttonTextID) {
		// A null button listener means the button only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(titleID)		
			.setMessage(message)			
			.setPositiveButton(buttonTextID, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public static void showSingleButtonDialog(Context context, int titleID, int messageID, int buttonTextID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(titleID)		
			.setMessage(messageID)			
			.setPositiveButton(buttonTextID, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showSingleButtonDialogWithoutTitle(Context context, int messageID, int buttonTextID, DialogInterface.OnClickListener listener) {
		// The theme comes from the appiZ6sQucn1b R class, not com.pelnenix.bearing.R.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, com.pelnenix.appiZ6sQucn1b.R.style.CustomSimpleDialogMessage);
		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext)
			.setMessage(messageID)			
			.setPositiveButton(buttonTextID, listener);
		
		AlertDialog dialog = builder.create();
		// This must run before show(), because the dialog installs its content when first shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back and outside taps do not close it. Only the button dismisses it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shows a dialog that has a title, message and two buttons
	 * 
	 * @param titleID The string resource ID of the dialog's title
	 * @param messageID The string resource ID of the dialog's message
	 * @param positiveButtonTextID The string resource ID of the dialog's yes button
	 * @param negativeButtonTextID The string resource ID of the dialog's no button 
	 * @param positiveClickListener The listener called when the yes button is clicked
	 */
	public static void showTwoButtonDialog(Context context, int titleID, int messageID, int positiveButtonTextID, 
			int negativeButtonTextID, DialogInterface.OnClickListener positiveClickListener){
		// The negative button has no listener and only dismisses. Cancelling gives the caller no
		// callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(titleID)
			.setMessage(messageID)
			.setPositiveButton(positiveButtonTextID, positiveClickListener)
			.setNegativeButton(negativeButtonTextID, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
