/*
 * Runs as one step of the down-sync: builds the notifications URL with the access token and a
 * since time, fetches it, saves each notification row, moves the saved sync time forward and tells
 * the callback the table changed. The interrupt flag given to the constructor is checked before
 * and after the network call; interrupt() sets it so a running sync stops at its next check.
 */
package com.pelnenix.bearing.client.notifications;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the selected event's notifications published since the last notification sync
 * (event setting lastNotificationSyncUTC) into the notifications table. Reply:
 * {"sync_time": ms, "notifications": [{"notification": {...}}, ...]}.
 */
public class NotificationSync implements ISyncTask {
    private static final String TAG = NotificationSync.class.getSimpleName();

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;

    public NotificationSync(final ISyncTaskCallback callback, final AtomicBoolean interrupt) {
        this.callback = callback;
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
            // Any RuntimeException from the download or the saves is logged and swallowed, so the
            // done message below is still sent.
            loadNotifications();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "sync", "notification sync failed", e);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    private void loadNotifications() throws InterruptedException {
        // With no selected event the sync ends quietly and still reports done.
        if (Event.getSelectedEvent() == null) {
            return;
        }
        checkInterrupt();
        final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTIFICATIONS_URL);
        if (!builder.isInitialized()) {
            return;
        }
        builder.appendAccessToken();
        final Date since = DownSyncHelper.fetchSyncEventSetting("lastNotificationSyncUTC");
        // With no saved time the since parameter is left out, so the hub gets no lower bound; the
        // value is epoch milliseconds.
        if (since != null) {
            builder.appendQueryParameter("since", String.valueOf(since.getTime()));
        }
        final DownSyncHelper.HubReply reply = DownSyncHelper.get(builder.toString());
        // Checked again after the blocking request so an interrupt that came during it stops
        // before anything is written.
        checkInterrupt();
        final JSONObject body = reply.getJSONObject();
        final JSONArray rows = body == null ? null : body.optJSONArray("notifications");
        // A failed status or a body without a notifications array leaves both the table and the
        // saved sync time as they were.
        if (!reply.isSuccess() || rows == null) {
            CCLogger.warn(TAG, "loadNotifications", "no notifications, status " + reply.statusCode);
            return;
        }
        final DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        final Set<String> columns = DownSyncHelper.columnsOf(helper, "notifications");
        int saved = 0;
        for (int i = 0; i < rows.length(); i++) {
            final JSONObject row = rows.optJSONObject(i);
            final JSONObject notification = row == null ? null : row.optJSONObject("notification");
            // Entries without a notification object or without an oid are skipped and not counted.
            if (notification != null && notification.optString("oid", null) != null) {
                DownSyncHelper.saveRow(helper, "notifications", columns, notification);
                saved++;
            }
        }
        // The sync time moves forward even when every entry was skipped; a reply without sync_time
        // stores optLong's 0, the epoch.
        DownSyncHelper.persistSyncEventSetting("lastNotificationSyncUTC", new Date(body.optLong("sync_time")));
        if (saved > 0 && callback != null) {
            final ArrayList<String> tables = new ArrayList<String>();
            tables.add("notifications");
            callback.sendMessage(tables);
        }
    }

    private void checkInterrupt() throws InterruptedException {
        // A null flag means these checks never stop the sync.
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
