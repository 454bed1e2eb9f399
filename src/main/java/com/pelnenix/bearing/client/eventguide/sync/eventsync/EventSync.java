/*
 * Fetches the event record for the selected event oid with a blocking hub GET and copies each
 * field the local Event knows onto the stored row. The row is then saved and handed to
 * Event.updateSelectedEvent. The reply is applied only when it is a 2xx object whose event oid
 * equals the selected oid, so a reply for another event changes nothing. Runtime failures are
 * logged and still end with the done message. The interrupt checks before and after the request
 * throw InterruptedException past it.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Refreshes the selected event's own record (name, dates, urls, features...) from the hub.
 * Reply: {"event": {...event columns...}}. Columns the reply leaves out (is_downloaded,
 * event_secret) keep their local values.
 */
public class EventSync implements ISyncTask {
    private static final String TAG = EventSync.class.getSimpleName();

    private final AtomicBoolean interrupt;

    public EventSync(final AtomicBoolean interrupt) {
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
            // The oid is read once, before the request. A reply is saved only if it matches this
            // oid, even if the selection changes while the request waits.
            final String eventOid = Event.getSelectedEventOid();
            if (eventOid != null) {
                checkInterrupt();
                final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_URL);
                // When no event URL can be built, the task simply ends with its done message.
                if (builder.isInitialized()) {
                    builder.appendAccessToken();
                    final DownSyncHelper.HubReply reply = DownSyncHelper.get(builder.toString());
                    checkInterrupt();
                    final JSONObject body = reply.getJSONObject();
                    final JSONObject eventJson = body == null ? null : body.optJSONObject("event");
                    if (reply.isSuccess() && eventJson != null && eventOid.equals(eventJson.optString("oid"))) {
                        saveEvent(eventOid, eventJson);
                    } else {
                        CCLogger.warn(TAG, "sync", "no event record, status " + reply.statusCode);
                    }
                }
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "sync", "event sync failed", e);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    private void saveEvent(final String eventOid, final JSONObject eventJson) {
        // The row is loaded from storage. If it no longer exists locally, the reply is dropped
        // rather than inserted.
        final Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null) {
            return;
        }
        final Iterator<String> keys = eventJson.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // propertyType returns null for keys the Event model does not have, so unknown hub
            // fields are ignored. pk and is_downloaded keep their local values even when the hub
            // sends them.
            final Class<?> type = event.propertyType(key);
            if (type == null || "pk".equals(key) || "is_downloaded".equals(key)) {
                continue;
            }
            // JSON null clears the property. Boolean properties take optBoolean, and every other
            // type is written as its string form, so a numeric 42 becomes "42".
            if (eventJson.isNull(key)) {
                event.put(key, (String) null);
            } else if (Boolean.class.equals(type)) {
                event.put(key, eventJson.optBoolean(key));
            } else {
                event.put(key, eventJson.optString(key));
            }
        }
        // The "S" updated-by value is set before save, and updateSelectedEvent receives the object
        // only after it has been saved.
        event.setUpdatedBy("S");
        event.save();
        Event.updateSelectedEvent(event);
    }

    private void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
