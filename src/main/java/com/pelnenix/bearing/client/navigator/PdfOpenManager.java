package com.pelnenix.bearing.client.navigator;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Manager within the navigator for open pdfs from within the app.
 *
 * Contacts the server and performs an HTTP Get and saves file to local storage
 *
 * On completion, calls the abstract onAssetReady(path) that should yield the user to view the pdf
 */
abstract public class PdfOpenManager {
	private static final String TAG = PdfOpenManager.class.getSimpleName();
	private final boolean DEBUG = DebugConstants.DEBUG_DOWNLOADER;
	/**
	 * Set only by the progress dialog's cancel listener and never cleared, so once a user cancels,
	 * this instance never calls onAssetReady again, even from a later open().
	 */
	private final AtomicBoolean canceled = new AtomicBoolean();
	private final String url;
	private final String relativePath;
	
	
	/**
	 * Constructs PDF Open manager using the url from the asset reference
	 * Requires the asset path to be set properly
	 *
	 * @param pdfAsset	Asset describing PDF to open
	 */
	public PdfOpenManager(Asset pdfAsset) {
		url = pdfAsset.getAssetUrl();
		relativePath = pdfAsset.getAssetPath();
	}
	
	/**
	 * Construct PDF Open Manager using a URL.  Will attempt to load the relative path from the loadable
	 *  
	 * @param url The url to open
	 */
	public PdfOpenManager(String url) {
		this.url = url;
		
		final ILoadable pdfLoadable = new ListLoadable(url);
		relativePath = pdfLoadable.getAssetPath();
	}
	
	
	/**
	 * Download the PDF asset from the server if necessary
	 * 
	 * @param context The context in which to show the progress dialog
	 * 
	 * @return true if the file already exists locally, false otherwise (a download may have been started)
	 */
	protected boolean downloadAsset(final Context context) {
		// Without a path there is nowhere to save the file, so no request is made and onAssetReady
		// is never called.
		if (StringUtility.isNullOrEmpty(relativePath)) {
			CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.");
			return false;
		}
		
		final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
		final File assetTempFile = new File(assetDownloadPath);

		// A zero-length file counts as missing and is downloaded again.
		if (assetTempFile.exists() && assetTempFile.length() > 0) {
			return true;
		}

		final SmallProgressDialog progressDialog = new SmallProgressDialog();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(android.content.DialogInterface dialog) {
				canceled.set(true);
			}
		});
		
		// The dialog is shown only for a FragmentActivity. With any other context the download
		// still runs, but nothing can set the cancel flag.
		if(context instanceof FragmentActivity && relativePath.endsWith(".pdf")) {
			FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
			progressDialog.setTitle(context.getString(R.string.dialog_downloading));
			progressDialog.show(fm,"progress_indicator");
		}
		
		// Only paths ending in ".pdf" are requested. For any other path the method returns false
		// and no request is made.
		if(relativePath.endsWith(".pdf")) {
			final Header[] headers = { new BasicHeader("Accept", "application/pdf") };
			
			CompassHttpClient.getInstance().get(url, headers, new BinaryHttpResponseHandler(new String[]{"application/pdf"}) {
				
				@Override
				public void onSuccess(int statusCode, byte[] binaryData) {
					// The file is saved even after a cancel, so a later open() finds it on disk
					// and opens it without downloading.
					FilesystemUtil.saveDataToFile(binaryData, assetDownloadPath);
					if (!canceled.get()) {
						onAssetReady(assetDownloadPath);
					}
				}

				@Override
				public void onFinish() {
					// Skips the dismiss when the dialog was never shown or is already being removed,
					// for example after the user canceled it.
					if(progressDialog.isAdded() && !progressDialog.isRemoving()) {
						progressDialog.dismiss();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					if(DEBUG){
						CCLogger.warn(TAG, "downloadAsset", String.format("BinaryHttpResponseHandler.onFailure : Error occurred. Error message = %s", error.getLocalizedMessage()));
					}
					
					try{
						// The finally block makes the failure toast and log run even if the
						// superclass handler throws.
						super.onFailure(error);
					}
					finally{
						handleError(error.getLocalizedMessage(), error);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
					if(DEBUG){
						CCLogger.warn(TAG, "downloadAsset", String.format("BinaryHttpResponseHandler.onFailure : Error occurred. statusCode = %s, headers = %s, content = %s. Error message = %s", statusCode, headers, content, error.getLocalizedMessage()));
					}
					
					try{
						super.onFailure(error);
					}
					finally{
						handleError(content, error);
					}
				}
				
				private void handleError(String errorMessage, Throwable error){
					String errorMsg = context.getString(R.string.file_download_failure);
					Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
					CCLogger.error(TAG, "downloadAsset", String.format("BinaryHttpResponseHandler.handleError: Error occurred in downloading url = %s, Error message = %s", url, error.getLocalizedMessage()), error);
				}
			});
		}
		
		// Also returned when a download was started. In that case the result is delivered later
		// through onAssetReady from onSuccess.
		return false;
	}

	/**
	 * Downloads or opens the PDF in the current event from the server
	 */
	public void open(final Context context) {
		if (downloadAsset(context)) {
			// This must build the same path as downloadAsset, or a file that already exists would
			// be looked for in the wrong place.
			final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
			if (!canceled.get()) {
				onAssetReady(assetDownloadPath);
			}
		}
	}
	
	/**
	 * Called when the asset is available locally
	 */
	public abstract void onAssetReady(String assetPath);
	
	
}
