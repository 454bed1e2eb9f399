package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import org.apache.http.Header;

/**
 * Takes the user's schedule changes (already saved locally) to the hub: each is queued for the
 * up-sync thread (create = POST to the collection, update = PUT and delete = DELETE to
 * collection/oid), which sends it when the hub can be reached and stores the hub's reply (the
 * new oid) in the record. A new appointment can also be sent at once, for callers that need the
 * hub's oid before they go on.
 */
public class MyScheduleSyncHelper {
    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();

    private static MyScheduleSyncHelper instance;

    public static synchronized MyScheduleSyncHelper getInstance() {
        if (instance == null) {
            instance = new MyScheduleSyncHelper();
        }
        return instance;
    }

    public void addToSchedule(final ScheduleItem item) {
        enqueue(QueuedShareItem.Method.POST, CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL, null, item);
    }

    /**
     * Sends the new item now; on success the hub's reply is stored in the item before the
     * callback hears of it.
     */
    public void addToSchedule(final ScheduleItem item, final HttpClientResultCallback callback) {
        final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL);
        builder.appendAccessToken();
        CompassHttpClient.getInstance().post(builder.toString(), UpSyncHelper.getParamsForSyncObject(item, true),
                new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                        callback.didStartRequest();
                    }

                    @Override
                    public void didFinishRequest(final int statusCode, final Header[] headers, final Object result) {
                        item.onSyncSuccess(result);
                        callback.didFinishRequest(statusCode, headers, result);
                    }

                    @Override
                    public void didFinishWithError(final HubError error) {
                        callback.didFinishWithError(error);
                    }
                });
    }

    /**
     * @return whether the delete was queued (false when no event is open to build its URL)
     */
    public boolean deleteFromSchedule(final ScheduleItem item) {
        return enqueue(QueuedShareItem.Method.DELETE, CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL, item.getOid(), item);
    }

    public void updateScheduleItem(final ScheduleItem item) {
        enqueue(QueuedShareItem.Method.PUT, CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL, item.getOid(), item);
    }

    public void addToInvitees(final ScheduleItemInvitee invitee) {
        enqueue(QueuedShareItem.Method.POST, CompassUriBuilder.UrlType.V3_SCHEDULE_ITEM_INVITEES_URL, null, invitee);
    }

    public void updateInvitee(final ScheduleItemInvitee invitee) {
        enqueue(QueuedShareItem.Method.PUT, CompassUriBuilder.UrlType.V3_SCHEDULE_ITEM_INVITEES_URL, invitee.getOid(), invitee);
    }

    private boolean enqueue(final QueuedShareItem.Method method, final CompassUriBuilder.UrlType type,
                            final String oid, final SyncObject record) {
        final CompassUriBuilder builder = new CompassUriBuilder(type);
        if (!builder.isInitialized()) {
            CCLogger.warn(TAG, "enqueue", "no open event: " + method + " of " + record + " not queued");
            return false;
        }
        if (oid != null) {
            builder.appendEncodedPath(oid);
        }
        builder.appendAccessToken();
        final SynchronizationClient client = SynchronizationClient.getInstance();
        client.enqueueUpsyncItem(new QueuedShareItem(method, builder.toString(), record));
        client.startUpSyncThread(0);
        return true;
    }
}
