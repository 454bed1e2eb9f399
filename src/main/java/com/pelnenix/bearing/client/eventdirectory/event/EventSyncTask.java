/*
 * Call sync() to reset the change counter and fetch the published events. A second fetch follows
 * for preview events, only while a user is signed in. Every parsed event is saved to the database
 * and counted, and the broadcast is sent only when the count is above zero. The AtomicBoolean
 * passed to the constructor is shared with whoever calls interrupt(). The fetch loop checks it
 * before each event and throws InterruptedException, which skips the broadcast. Read
 * getChangedEvents() after sync() returns.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brings the event directory up to date: fetches the events changed since the last directory sync
 * (published ones, and preview ones for a signed-in user) into the app database, keeping what is
 * local to the device (downloaded state, event secret), then tells the directory
 * ("com.pelnenix.eventDataChanged").
 */
public class EventSyncTask implements ISyncTask {
    private static final String TAG = EventSyncTask.class.getSimpleName();

    /**
     * Nothing here clears the flag. Once it is set, a later sync with the same flag throws at the
     * first event it reaches.
     */
    private final AtomicBoolean interrupted;
    /**
     * Counts the events saved by both fetches of the current sync.
     */
    private int changedEvents;

    public EventSyncTask(AtomicBoolean interrupted) {
        this.interrupted = interrupted;
    }

    /** How many events the last sync brought in or changed. */
    public int getChangedEvents() {
        return changedEvents;
    }

    @Override
    public void sync() throws InterruptedException {
        changedEvents = 0;
        // The preview fetch appends the user's access token, so it runs only when someone is
        // signed in.
        boolean preview = AuthenticationHelper.isAuthenticated();
        fetch(false);
        if (preview) {
            fetch(true);
        }
        // Failed or empty fetches leave the count at zero, so the directory is not told to reload
        // for nothing.
        if (changedEvents > 0) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
        }
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // An interruption leaves without the done message: the down-sync thread sends it.
        sync();
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupted.set(true);
    }

    private void fetch(boolean preview) throws InterruptedException {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        if (preview) {
            builder.appendAccessToken();
            builder.appendQueryParameter("preview", "preview");
        }
        builder.appendQueryParameter("timeframe", "timeline");
        // The "since" value is looked up separately for preview and published events, so each list
        // keeps its own sync point.
        builder.appendQueryParameter("since", DateUtility.formatDatetimeForRESTURL(Event.getLastEventDirectorySyncDate(preview)));
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        // A failed request is only logged. The preview fetch still runs afterwards.
        if (result.getError() != null || result.getResult() == null) {
            CCLogger.warn(TAG, "fetch", "event directory sync failed: " + result.getError());
            return;
        }
        Object body = result.getResult().getObject();
        // The body may be a bare array or an object holding "search_results". Any other shape
        // saves nothing.
        JSONArray events = body instanceof JSONArray ? (JSONArray) body
                : body instanceof JSONObject ? ((JSONObject) body).optJSONArray("search_results") : null;
        if (events == null) {
            return;
        }
        for (int i = 0; i < events.length(); i++) {
            // Checked before each event, so events saved before the interruption stay saved.
            if (interrupted.get()) {
                throw new InterruptedException("event directory sync interrupted");
            }
            JSONObject json = events.optJSONObject(i);
            // Entries may wrap the event under an "event" key.
            if (json != null && json.has("event")) {
                json = json.optJSONObject("event");
            }
            Event event = Event.fromJSON(json);
            if (event == null) {
                continue;
            }
            Event local = SyncObject.findFirstByOid(Event.class, event.getOid());
            // The server copy is given the device-only state: the downloaded flag always, and the
            // secret only when the local row has one.
            if (local != null) {
                event.setIsDownloaded(local.isDownloaded());
                if (local.getEventSecret() != null) {
                    event.setEventSecret(local.getEventSecret());
                }
            }
            event.save();
            changedEvents++;
        }
    }
}
