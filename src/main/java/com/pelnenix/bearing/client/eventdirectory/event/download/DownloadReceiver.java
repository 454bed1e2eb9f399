/*
 * Relays local broadcasts about one kind of download to a delegate, choosing the callback by
 * matching the intent action against four action strings built from the download type. Senders
 * build the same strings through the static getters, so for a non-null type both sides agree. The
 * delegate is held weakly, and intents that arrive after it has been collected are dropped. Each
 * intent must carry the download as a JSON string in "downloadJSONObject"; "progress" and "error"
 * extras feed the update and error callbacks.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {
    
    public interface DownloadReceiverDelegate {
        public void onDownloadStart(JSONObject downloading) throws JSONException;
        public void onDownloadUpdate(JSONObject downloading, int progress) throws JSONException;
        public void onDownloadComplete(JSONObject downloaded) throws JSONException;
        public void onDownloadError(JSONObject downloading, String error) throws JSONException;
    }
    
    /**
     * Weak, so registering this receiver does not keep the delegate alive; getDelegate returns
     * null once it is collected.
     */
    private WeakReference<DownloadReceiverDelegate> _delegate;
    /**
     * Actions that getIntentFilter registers; by default the four actions for _downloadType.
     */
    private String[] _intentFilters;
    private String _downloadType;
    
    public DownloadReceiver(DownloadReceiverDelegate delegate, String downloadType) {
        _delegate = new WeakReference<DownloadReceiverDelegate>(delegate);
        _downloadType = downloadType;
        _intentFilters = new String[]{getStartAction(), getCompleteAction(), getUpdateAction(), getErrorAction()};
    }
    
    /**
     * Replaces the whole action list, and only filters built afterwards see it; onReceive still
     * dispatches only the four type actions and logs any other action as a warning.
     */
    public void setIntentActionFilters(String... action) {
        _intentFilters = action;
    }

    protected DownloadReceiverDelegate getDelegate() {
        return _delegate == null? null : _delegate.get();
    }
    
    public String getStartAction() {
        // With type "event" this gives "com.pelnenix.event.DownloadStart", the same string the
        // static getStartAction("event") builds for senders.
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadStart" : "com.pelnenix..DownloadStart";
    }
    public String getUpdateAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadUpdate" : "com.pelnenix..DownloadUpdate";
    }
    public String getCompleteAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadComplete" : "com.pelnenix..DownloadComplete";
    }
    public String getErrorAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType + ".DownloadError" : "com.pelnenix..DownloadError";
    }
    
    /**
     * Builds a new filter on each call from the current _intentFilters, so it must be called after
     * any setIntentActionFilters call to pick that up.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for( String filt: _intentFilters) {
            filter.addAction(filt);
        }
        return filter;
    }
    
    /**
     * For a non-null type these match the instance getters, e.g. "event" gives
     * "com.pelnenix.event.DownloadStart".
     */
    public static String getStartAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadStart";
    }
    public static String getUpdateAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadUpdate";
    }
    public static String getCompleteAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadComplete";
    }
    public static String getErrorAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadError";
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadReceiverDelegate delegate = getDelegate();
        if (delegate == null  ||  intent == null || intent.getExtras() == null) {
            return;
        }

        // Bundle.getInt yields 0 when "progress" is absent, which is what start and complete
        // broadcasts from EventDownloadHelper produce, since they send no progress.
        int progInt = intent.getExtras().getInt("progress");
        JSONObject json = null;
        String jString = intent.getExtras().getString("downloadJSONObject");
        try {
            if (jString != null) {
                json = new JSONObject(jString);
            }
            
            // Intents without a JSON payload or an action are ignored.
            if (json == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().contentEquals(getStartAction())) {
                delegate.onDownloadStart(json);
            } else if ( intent.getAction().contentEquals(getCompleteAction())) {
                if (delegate != null) {
                    delegate.onDownloadComplete(json);
                }
            } else if (intent.getAction().contentEquals(getUpdateAction())) {
                delegate.onDownloadUpdate(json, progInt);
            } else if (intent.getAction().contentEquals(getErrorAction())) {
                String error = intent.getExtras().getString("error");
                delegate.onDownloadError(json, error);            
            } else {
                CCLogger.warn("DownloadReceiver:onReceive not implemented for action type " + intent.getAction());
            }
        } catch (JSONException e) {
            CCLogger.error("DownloadReceiver:onReceive failed to parse JSON event "+e.getMessage());
        }
    }
}
