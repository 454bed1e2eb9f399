package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ProgressBar that updates itself based on a download event.
 */

public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {
    private static final String TAG = DownloadProgressBar.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DOWNLOADER;
	
	/**
	 * The download type that can be attached to a broadcast.
	 */
	private String _downloadType;

	/**
	 * A download event's oid for use in registering for a specific download's
	 * updates.
	 */
	private String _oid;

	/**
	 * The broadcast receiver that updates the view based on an oid.
	 */
	private DownloadReceiver _receiver;

	public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public DownloadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * This constructor skips init, so the download type and oid stay null until setOid is called.
	 */
	public DownloadProgressBar(Context context) {
		super(context);
	}

	/**
	 * Parse and set ivars as per the attributes.
	 */
	protected void init(Context context, AttributeSet attrs) {
		if (context != null && attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadProgressBar);
			// Indexes 0 and 1 follow the attribute order declared in
			// R.styleable.DownloadProgressBar; reordering that declaration swaps these values.
			_downloadType = a.getString(0);
			_oid = a.getString(1);
			a.recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// getDownloadReceiver returns the one cached receiver, so this unregisters the same
		// instance that was registered on attach.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getDownloadReceiver());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocalBroadcastManager
			.getInstance(getContext())
			.registerReceiver(getDownloadReceiver(), getDownloadReceiver().getIntentFilter());
	}

	public void setOid(String oid) {
		this._oid = oid;
	}

	public String getOid() {
		return this._oid;
	}

	/**
	 * Lazily loads the download receiver.
	 * 
	 * @return The download receiver for this view.
	 */
	protected DownloadReceiver getDownloadReceiver() {
		// The download type is read only on the first call, which is normally on attach.
		if (_receiver == null) {
			_receiver = new DownloadReceiver(this, _downloadType);
			_receiver.setIntentActionFilters(_receiver.getUpdateAction());
		}
		return _receiver;
	}

	@Override
	public void onDownloadStart(JSONObject eventDetails) throws JSONException {
		// A missing "progress" key sets the bar to 0.
		this.setProgress(eventDetails.optInt("progress"));
	}

    @Override
    public void onDownloadUpdate(JSONObject eventDetails, int progress) throws JSONException {
        if (DEBUG) CCLogger.log(TAG, "onDownloadUpdate: progress! " + eventDetails.toString());

        // Updates for other downloads are ignored, and with a null oid every update is ignored. A
        // missing "oid" key throws JSONException to the caller.
        if (this._oid != null && this._oid.equals(eventDetails.getString("oid"))) {
            this.setProgress(progress);
        }
    }

	@Override
	public void onDownloadComplete(JSONObject eventDetails) throws JSONException {
		// Do nothing
	}

	@Override
	public void onDownloadError(JSONObject eventDetails, String errorMessage) throws JSONException {
		// Do nothing
	}
}
