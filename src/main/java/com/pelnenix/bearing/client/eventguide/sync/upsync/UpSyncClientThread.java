package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued local changes (create, update, delete of a record) to the hub, oldest first,
 * and hands each reply back to its record (IUpSyncable.onSyncSuccess, e.g. the oid the hub gave a
 * new record). Runs until interrupted; while the hub cannot be reached it retries every
 * RETRY_DELAY_MS. A request the hub refuses (4xx) is dropped. An item queued with a callback has it
 * told, on the main thread, how the hub answered (kept in memory only).
 */
public class UpSyncClientThread extends Thread {
    private static final String TAG = UpSyncClientThread.class.getSimpleName();
    static final long RETRY_DELAY_MS = 30000;

    private final UpSyncCache upSyncCache = new UpSyncCache();
    private volatile boolean syncing;

    public UpSyncClientThread() {
        super("UpSyncThread");
    }

    public UpSyncCache getUpSyncCache() {
        return upSyncCache;
    }

    /**
     * True while a queued item is being sent.
     */
    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                final QueuedShareItem item = upSyncCache.waitForItem();
                syncing = true;
                final boolean done;
                try {
                    done = send(item);
                } finally {
                    syncing = false;
                }
                if (done) {
                    upSyncCache.remove(item);
                } else {
                    Thread.sleep(RETRY_DELAY_MS);
                }
            }
        } catch (InterruptedException e) {
            CCLogger.log(TAG, "run", "up-sync stopped");
        }
    }

    /**
     * Returns false when the item should be sent again later.
     */
    private boolean send(final QueuedShareItem item) throws InterruptedException {
        SyncObject record = null;
        JSONObject body = null;
        try {
            if (item.getTableName() != null && item.getOid() != null) {
                record = item.getItem();
            }
            if (record != null && item.getMethod() != QueuedShareItem.Method.GET
                    && item.getMethod() != QueuedShareItem.Method.DELETE) {
                body = UpSyncHelper.getParamsForSyncObject(record, true);
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "send", "cannot read the record of " + item, e);
        }

        final DownSyncHelper.HubReply reply = DownSyncHelper.send(volleyMethod(item.getMethod()), item.getUrl(), body);
        if (reply.isSuccess()) {
            if (record instanceof IUpSyncable && reply.body != null) {
                try {
                    ((IUpSyncable) record).onSyncSuccess(reply.body);
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "send", "cannot save the reply for " + item, e);
                }
            }
            report(item, reply, null);
            return true;
        }
        if (reply.statusCode == -1 || reply.statusCode >= 500) {
            CCLogger.warn(TAG, "send", "hub not reached (" + reply.statusCode + "), will retry " + item);
            return false;
        }
        CCLogger.error(TAG, "send", "hub refused (" + reply.statusCode + ") " + item);
        report(item, reply, HubError.fromResponse(reply.statusCode, reply.body == null ? null : reply.body.toString()));
        return true;
    }

    private void report(final QueuedShareItem item, final DownSyncHelper.HubReply reply, final HubError error) {
        final HttpClientResultCallback callback;
        synchronized (upSyncCache) {
            callback = upSyncCache.callbacks.remove(item);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        callback.didFinishRequest(reply.statusCode, null, reply.body);
                    } else {
                        callback.didFinishWithError(error);
                    }
                }
            });
        }
    }

    private static int volleyMethod(final QueuedShareItem.Method method) {
        switch (method) {
            case PUT:
                return Request.Method.PUT;
            case POST:
                return Request.Method.POST;
            case DELETE:
                return Request.Method.DELETE;
            default:
                return Request.Method.GET;
        }
    }

    /**
     * The queue of items waiting to be sent, kept in the selected event's settings
     * ("upsync_queue") so that it outlives the process.
     */
    public static class UpSyncCache {
        private static final String SETTING = "upsync_queue";

        private final List<QueuedShareItem> items = new ArrayList<QueuedShareItem>();
        private final Map<QueuedShareItem, HttpClientResultCallback> callbacks = new IdentityHashMap<QueuedShareItem, HttpClientResultCallback>();
        private String loadedForEventOid;
        /** The event whose queue holds the item waitForItem handed out last. */
        private String itemEventOid;

        public synchronized void enqueue(final QueuedShareItem item, final HttpClientResultCallback callback) {
            if (callback != null) {
                callbacks.put(item, callback);
            }
            enqueue(item);
        }

        public synchronized void enqueue(final QueuedShareItem item) {
            load();
            items.add(item);
            save();
            notifyAll();
        }

        synchronized void remove(final QueuedShareItem item) {
            if (itemEventOid != null && !itemEventOid.equals(Event.getSelectedEventOid())) {
                // another event (or none) was selected while the item was sent: it leaves the
                // queue stored in its own event
                removeStored(itemEventOid, item);
            }
            load();
            for (int i = 0; i < items.size(); i++) {
                if (item.equals(items.get(i))) {
                    items.remove(i);
                    save();
                    return;
                }
            }
        }

        /**
         * Blocks until an item is queued and returns the oldest, leaving it queued.
         */
        synchronized QueuedShareItem waitForItem() throws InterruptedException {
            load();
            while (items.isEmpty()) {
                // woken by enqueue; the timeout picks up a change of the selected event
                wait(RETRY_DELAY_MS);
                load();
            }
            itemEventOid = loadedForEventOid;
            return items.get(0);
        }

        public synchronized int size() {
            load();
            return items.size();
        }

        /**
         * (Re)reads the queue when the selected event changed.
         */
        private void load() {
            final String eventOid = Event.getSelectedEventOid();
            if (eventOid == null || eventOid.equals(loadedForEventOid)) {
                return;
            }
            loadedForEventOid = eventOid;
            items.clear();
            final String stored = EventSetting.settingValueForName(SETTING);
            if (stored == null) {
                return;
            }
            try {
                final JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        items.add(QueuedShareItem.fromJson(array.getJSONObject(i)));
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "load", "dropping an unreadable queued item", e);
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "load", "unreadable up-sync queue", e);
            }
        }

        /**
         * Drops the item from the queue stored in that event's database, whichever event is
         * selected.
         */
        private static void removeStored(final String eventOid, final QueuedShareItem item) {
            final DBContext.EventDb db = new DBContext.EventDb(eventOid);
            final EventSetting setting = SyncObject.findFirstByField(EventSetting.class, "attribute_name", SETTING, db);
            try {
                final JSONArray array = new JSONArray(setting == null ? "[]" : setting.getAttributeValue());
                for (int i = 0; i < array.length(); i++) {
                    if (item.equals(QueuedShareItem.fromJson(array.getJSONObject(i)))) {
                        array.remove(i);
                        final ContentValues values = new ContentValues();
                        values.put("attribute_value", array.toString());
                        StorageManager.getInstance().getWritableDatabaseForDBContext(db).update("event_settings", values, "attribute_name = ?", new String[]{SETTING});
                        return;
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "remove", "unreadable up-sync queue of " + eventOid, e);
            }
        }

        private void save() {
            if (loadedForEventOid == null || !loadedForEventOid.equals(Event.getSelectedEventOid())) {
                return;
            }
            final JSONArray array = new JSONArray();
            for (QueuedShareItem item : items) {
                array.put(item.toJSON());
            }
            EventSetting.saveSettingValueForName(array.toString(), SETTING);
        }
    }
}
