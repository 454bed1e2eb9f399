/*
 * Runs event downloads one at a time from a queue kept in the EventCache singleton, inside a
 * retained fragment. enqueueDownload marks an event queued and adds it; downloadNextEvent polls
 * the next entry not flagged "pausedDownload", stores it as currentDownload (also saved under the
 * "currentEventDownload" setting) and starts an EventModuleManager with this fragment as its
 * delegate. The manager's callbacks broadcast start, update, complete and error intents using
 * DownloadReceiver's static actions for type "event", which a receiver set up by
 * initDownloadReceiver passes to its delegate. Completion and ordinary errors clear
 * currentDownload and start the next entry, while a DownloadException or lost network cancels the
 * running manager and re-queues the event as paused. Between onStart and onStop, a
 * "com.pelnenix.networkChanged" receiver requeues everything and resumes once the network is back.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadHelper extends Fragment implements ILongRunningProcessDelegate {
    private static final String TAG = EventDownloadHelper.class.getSimpleName();
 
    private static boolean DEBUG = DebugConstants.DEBUG_EVENT_DOWNLOADER;
    
    /**
     * Event being downloaded, or null when idle; every callback compares its "oid" with the
     * manager's event oid so that callbacks for any other event are ignored.
     */
    private JSONObject currentDownload;
    /**
     * Manager running currentDownload, kept so that pausing can cancel it.
     */
    private EventModuleManager currentProcess;
    /**
     * Filled lazily by getPausedEventHelper, so other code should go through the getter.
     */
    private EventCache pausedEventHelper;
    /**
     * Kept so that a second initDownloadReceiver call can unregister the previous receiver.
     */
    private DownloadReceiver downloadReceiver;
    private BroadcastReceiver receiver;
    
    protected EventCache getPausedEventHelper() {
        if (pausedEventHelper == null) {
            pausedEventHelper = EventCache.getInstance();
        }
        return pausedEventHelper;
    }

    public void removeSelectedEvent(Event event) {
        removeEvent( event);
    }

    /**
     * Static so it can be used without an attached fragment; the notifyChange on the events URI
     * lets observers of that URI refresh.
     */
    public static void removeEvent(Event event) {
        final EventModuleManager emm = new EventModuleManager(event.toJSON());
        emm.removeEvent();
        NotificationSyncHelper.unsubscribeFromNotifications(event.getOid());
        // Notify the UI that the event was removed.
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so currentDownload and currentProcess, across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so network changes are only handled while the fragment is started.
        registerForStateChanges();
    }
     
    @Override
    public void onStop() {
        super.onStop();
        unregisterForStateChanges ();
    }
    
    /**
     * Only one delegate at a time receives event download broadcasts from this fragment; the
     * earlier receiver is unregistered before the new one is made.
     */
    public void initDownloadReceiver(DownloadReceiver.DownloadReceiverDelegate delegate) {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = new DownloadReceiver(delegate, "event");
        registerReceiver(downloadReceiver, downloadReceiver.getIntentFilter());
    }
    
    /**
     * Unregistering first makes a repeated call replace the earlier registration instead of adding
     * another. Both this method and unregisterReceiver need the fragment attached, since
     * getActivity() supplies the context.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }
    
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public void registerForStateChanges () {
        
        // Reuses the existing receiver object if one is still set.
        if (receiver == null) {
            receiver = new BroadcastReceiver () {
                @Override
                public void onReceive (Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.pelnenix.networkChanged".equals(action)) {
                        if (DEBUG) CCLogger.log(TAG, "registerForStateChanges", "network change received");
                        // enqueueAllDownloads drains the queue and re-adds every entry with flag
                        // "queued", paused ones included, and downloadNextEvent then starts the
                        // first.
                        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                            enqueueAllDownloads();
                            downloadNextEvent();
                        }
                    }
                }
            };
        }        
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.networkChanged");
        registerReceiver(receiver, filter);
    }
    public void unregisterForStateChanges () {
        unregisterReceiver(receiver);
        // Cleared so the next registerForStateChanges creates a fresh receiver.
        receiver = null;
    }
    
    public JSONObject enqueueDownload (JSONObject jsonEvent) {
        // Removes any entry with the same oid first, so an event is never queued twice.
        dequeueEvent(jsonEvent.optString("oid"));
        try {
            // Don't change the progress if the user just resumed a download.
            if ( !jsonEvent.optString("flag").equals("pausedDownload")) {
                // E.g. a resumed event with flag "pausedDownload" and progress 40 keeps 40; any
                // other event restarts at 0.
                jsonEvent.put("progress", 0);
            }
            jsonEvent.put("flag", "queued");
        } catch (JSONException e) {
            // On failure the event is still added to the queue with its old fields.
            CCLogger.warn(TAG, "enqueueDownload", "failed to mark event as queued. e="+e.getMessage());
        }
        getPausedEventHelper().addEventToCache(jsonEvent, "queued");
        // Starts this event right away only if nothing else is running and the network is up;
        // otherwise it waits in the queue.
        downloadNextEvent();
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, jsonEvent.optString("oid"));
        return jsonEvent;
    }
    
    public boolean hasDownloadsToProcess() {
        // True while a download runs or the cache reports active downloads.
        boolean hasDownloadsToProcess = currentDownload != null || getPausedEventHelper().getActiveDownloadsCount() > 0;
        return hasDownloadsToProcess;
    }
    
    /**
     * Returns true if another download was started.
     * @return true if another event will be downloaded.
     */
    protected boolean downloadNextEvent() {
        if (DEBUG) {
            CCLogger.log(TAG, "downloadNextEvent", String.format("is paused event queue empty : %s",getPausedEventHelper().isEmpty()));
        }
        // With an empty queue nothing is started, even if a download is already running.
        if (getPausedEventHelper().isEmpty()) {
            return false;
        }

        // Ensure network is available.
        if ( !NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (DEBUG) {
                CCLogger.warn(TAG, "downloadNextEvent", "could not start queue because no network is available.");
            }
            // Going offline mid-download cancels the manager and re-queues the event as paused.
            if (currentDownload != null) {
                pauseCurrentDownloadAndEnqueue(currentDownload);
            }
            
            return false;
        }

        // Don't interrupt an existing download.
        if (currentDownload != null) {
            return false;
        }

        // Pull next download from the queue, skipping paused ones.
        List<JSONObject> pausedDownloads = new ArrayList<>();
        boolean isFlagged;
        do {
            currentDownload = getPausedEventHelper().poll();
            if (currentDownload != null && "pausedDownload".equals(currentDownload.optString("flag"))) {
                pausedDownloads.add(currentDownload);
                isFlagged = true;
            } else {
                isFlagged = false;
            }
        } while (currentDownload != null  &&  isFlagged) ;
        
        // Put the paused downloads back into the queue.
        if (!pausedDownloads.isEmpty()) {
            getPausedEventHelper().addAll(pausedDownloads);
        }
        
        if (currentDownload == null) {
            if (DEBUG) {
                CCLogger.log(TAG, "downloadNextEvent", "no more items to download.");
            }
            return false;
        }

        // The saved copy is deleted on completion, on any error and on pause.
        cacheCurrentDownload(); // Remember the current download in the app settings.

        if (DEBUG) {
            CCLogger.log(TAG, "downloadNextEvent", "");
        }
        currentProcess = new EventModuleManager(currentDownload);
        // Routes the manager's progress, completion and error callbacks to this fragment's process
        // methods.
        currentProcess.setDelegate(this);
        currentProcess.downloadAndInflateEventModule();
    
        return true;
    }
    
    private void cacheCurrentDownload() {
        if (currentDownload != null) {
            AppSetting.saveSettingValueForName(currentDownload.toString(), "currentEventDownload");
        }
    }
    private void clearCachedCurrentDownload() {
        AppSetting setting = AppSetting.settingForName("currentEventDownload");
        if (setting != null) {
            setting.delete();
        }
    }
    
    public boolean isActiveDownload(String oid) {
        if ( DEBUG) {
            CCLogger.log(TAG, "isActiveDownload", "oid="+oid);
        }
        // oid must not be null, as equals is called on it.
        boolean isActive = (currentDownload != null  &&  oid.equals(currentDownload.optString("oid")));
        return isActive;
    }
        
    /**
     * A progress of -1 means none was given: no extra is added, so DownloadReceiver reads 0.
     * Broadcasts are dropped, not held, while the fragment is detached or the app is not
     * foregrounded.
     */
    protected void broadcast(String action, int progress, JSONObject jsonObject) {
        Intent intent = new Intent(action);
        
        if (progress != -1) {
            intent.putExtra("progress", progress);
        } else {
            CCLogger.warn(TAG, "broadcast", "progress not specified for action="+action);
        }
            
        if (jsonObject != null) {
            intent.putExtra("downloadJSONObject", jsonObject.toString());
        }
        
        if (getActivity() != null  &&  ApplicationDelegate.isForegrounded ()) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
    
    @Override
    public void processDidUpdateToPercentComplete (Object runningObject, int percentComplete) {
        // Only updates from the manager whose event oid matches currentDownload are forwarded.
        if (currentDownload != null  &&  currentDownload.optString("oid").equals(((EventModuleManager)runningObject).getEventOid())) {
            if (DEBUG) {
                CCLogger.log(TAG, "processDidUpdateToPercentComplete", String.format("percentComplete = %s", percentComplete));
            }
            broadcast( DownloadReceiver.getUpdateAction("event"), percentComplete, currentDownload);
        }
    }
    @Override
    public void processDidBeginTask (Object runningObject, String message) {
        if (runningObject instanceof EventModuleManager  &&  currentDownload != null  && currentDownload.optString("oid").equals(((EventModuleManager)runningObject).getEventOid())) {
            if (DEBUG) {
                CCLogger.log(TAG, "processDidBeginTask: progress="+currentDownload.optString("progress"));
            }
            // The start broadcast carries no progress, so receivers read 0.
            broadcast(DownloadReceiver.getStartAction("event"), -1, currentDownload);
        }
    }
    @Override
    public void processDidError (Object runningObject, String errorMessage, Exception exception) {
        CCLogger.error(TAG, "processDidError", String.format("Error downloading event. errorMessage = %s, Error message = %s", errorMessage, (exception != null ? exception.getLocalizedMessage() : "NULL")), exception);
        // Errors from a manager for any other event stop here after logging; a runningObject that
        // is not an EventModuleManager skips the broadcast but still goes through the pause or
        // clear step below.
        if (runningObject instanceof EventModuleManager  &&  (currentDownload == null  ||  !currentDownload.optString("oid").equals(((EventModuleManager)runningObject).getEventOid()))) {
            return;
        }
        // A DownloadException leads to the no-network dialog and keeps the event as paused; any
        // other exception leads to a toast and the event is dropped, since it was polled from the
        // queue and is not re-added.
        boolean downloadException = isDownloadException(exception);
        if (runningObject instanceof EventModuleManager) {
            
            if (getActivity() != null) {
                if (downloadException) {
                    // runOnUiThread runs the dialog and toast on the main thread whatever thread
                    // this callback arrives on.
                    getActivity().runOnUiThread(new Runnable () {
                        @Override
                        public void run () {
                            SimpleAlertDialogBuilder.showEventDownloadFailedNoNetworkDialog(getActivity());
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable () {
                        @Override
                        public void run () {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.cc_event_download_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            
            EventModuleManager emm = (EventModuleManager)runningObject;
            // The error payload is the manager's download info, not currentDownload; its "flag" is
            // cleared and set to "pausedDownload" only for a DownloadException. Example:
            // currentDownload progress 35 with a DownloadException gives flag "pausedDownload",
            // progress 35 in the payload and progress extra 35.
            JSONObject eventDownloadInfo = emm.getEventDownloadInfo();
            eventDownloadInfo.remove("flag");
            int progress = currentDownload.optInt("progress", -1);
            if (downloadException) {
                try {
                    eventDownloadInfo.put("flag", "pausedDownload");
                    eventDownloadInfo.put("progress", progress);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "processDidError", String.format("Error setting paused flag. runningObject = %s, errorMessage = %s, exception = %s.", runningObject, errorMessage, exception));
                }
            }
            broadcast(DownloadReceiver.getErrorAction("event"), progress, eventDownloadInfo);
        }

        if (downloadException) {
            // Pausing does not start the next entry; the network-change receiver resumes the queue
            // later.
            pauseCurrentDownloadAndEnqueue(currentDownload);
        } else {
            currentDownload = null;
            clearCachedCurrentDownload();
            // Queue the next download.
            downloadNextEvent();
        }
    }

    protected boolean isDownloadException(Exception exception) {
        return exception != null  &&  exception instanceof DownloadException;
    }

    @Override
    public void processDidComplete (Object runningObject, String message) {
        if (runningObject instanceof EventModuleManager) {
            String oid = ((EventModuleManager)runningObject).getEventOid();
            // Completion for any other oid is ignored, so only the current download advances the
            // queue.
            if (currentDownload != null  &&  currentDownload.optString("oid").equals(oid)) {
                if (DEBUG) {
                    CCLogger.log(TAG, "processDidComplete", String.format("runningObject = %s, message = %s", runningObject.getClass().getSimpleName(), message));
                }
                NotificationSyncHelper.registerForEventNotifications(oid);
        
                try {
                    currentDownload.put("is_downloaded", true);
                    currentDownload.remove("flag");
                }
                catch (JSONException e) {
                    CCLogger.warn(TAG, "processDidComplete: failed to mark event as downloaded. "+" e="+e.getMessage());
                }
                
                broadcast(DownloadReceiver.getCompleteAction("event"), -1, currentDownload);

                // Cleared only when the oid matches, so only the current download advances the queue.
                currentDownload = null;
                clearCachedCurrentDownload();
                // Queue the next download.
                downloadNextEvent();
            }
        }
    }
    
    /**
     * Works with no running manager; it cancels any manager, clears the saved current download and
     * re-adds the event flagged "pausedDownload", but starts nothing else.
     */
    public JSONObject pauseCurrentDownloadAndEnqueue (JSONObject jsonEvent) {
        if (DEBUG) {
            CCLogger.warn(TAG, "pauseCurrentDownloadAndEnqueue", String.format("event = %s", jsonEvent));
        }
        if (currentProcess != null) {
            currentProcess.cancel();
        }
        currentProcess = null;
        clearCachedCurrentDownload();
        currentDownload = null;
        
        getPausedEventHelper().addEventToCache(jsonEvent, "pausedDownload");
        return jsonEvent;
    }
    
    public void dequeueEvent(String oid) {
        getPausedEventHelper().removeEventFromCache(oid);
    }
    
    public List<JSONObject> pauseAllDownloads () {
        return changeAllDownloadsFlags("pausedDownload");
    }

    public List<JSONObject> enqueueAllDownloads () {
        return changeAllDownloadsFlags("queued");
    }
    
    public List<JSONObject> changeAllDownloadsFlags (String flag) {
        if (DEBUG) {
            CCLogger.log(TAG, "changeAllDownloadsFlags", "");
        }
        
        List<JSONObject> pausedEvents = new ArrayList<JSONObject> ();
        // Returns an empty list when idle with an empty queue. Past this point pausedEventHelper
        // is set, since either this isEmpty check or pauseCurrentDownloadAndEnqueue went through
        // getPausedEventHelper().
        if (currentDownload == null && getPausedEventHelper().isEmpty()) {
            return pausedEvents;
        }
        
        if (DEBUG) {
            CCLogger.log(TAG, "changeAllDownloadsFlags", String.format("currentDownload = %s", currentDownload));
        }

        if (currentDownload != null ) {
            // The running download is cancelled and re-queued first, so the drain below includes
            // it.
            pauseCurrentDownloadAndEnqueue(currentDownload);
        }
        
        // Drain every download from the queue.
        JSONObject queuedEvent;
        do {
            queuedEvent = pausedEventHelper.poll();
            if (queuedEvent != null) {
                pausedEvents.add(queuedEvent);
            }
        } while (queuedEvent != null ) ;

        // Put the downloads back into the queue with the new flag.
        for ( JSONObject pausedEvent : pausedEvents) {
            pausedEventHelper.addEventToCache(pausedEvent, flag);
        }
        
        return pausedEvents;
    }

}
