/*
 * Runs one incremental down-sync of the selected event. loadChanges queries the event's sync URL,
 * passing the last stored sync time as since, and applyChanges writes the returned rows and
 * deletions inside one event-database transaction. The reply's sync_time becomes the new
 * lastDownSyncUTC, and the touched table names go to the callback, only when that transaction
 * succeeds. If the reply carries big_sync_url, nothing is applied. Instead, sync forwards the URL
 * and sync_time in a message with what 1 in place of the done message.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the selected event's database up to date with the changes the hub made since the last
 * down-sync (event setting lastDownSyncUTC), asking the event's sync_url. Reply:
 * {"sync_time": ms, "changes": {"table": [{row}, ...]}, "deleted": {"table": ["oid", ...]}}.
 * When the event database is too far behind, the hub answers {"big_sync_url": url, "sync_time": ms}
 * instead: this task then asks its manager for a big sync (message 1 with big_sync_url and
 * lastDownSyncUTC), which also counts as the task's end. HTTP 202: the changes are not ready yet;
 * the next cycle asks again.
 */
public class DatabaseSync implements ISyncTask {
    private static final String TAG = DatabaseSync.class.getSimpleName();

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;

    public DatabaseSync(final ISyncTaskCallback callback, final AtomicBoolean interrupt) {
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
            // A non-null bundle means the hub asked for a big sync. Without a replyTo there is
            // nobody to ask, so the request is dropped and the done message is sent as usual.
            final Bundle bigSync = loadChanges();
            if (bigSync != null && replyTo != null) {
                final Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = getClass().getSimpleName();
                msg.setData(bigSync);
                // Returning here skips the done message, because the what 1 message takes its
                // place as this task's end. If send throws, the RemoteException catch falls
                // through to the done message instead.
                replyTo.send(msg);
                return;
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "sync", "could not ask for a big sync", e);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "sync", "database sync failed", e);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    /**
     * Applies the hub's changes; returns the big sync request when the hub asks for one.
     */
    private Bundle loadChanges() throws InterruptedException {
        final Event event = Event.getSelectedEvent();
        if (event == null || TextUtils.isEmpty(event.getSyncUrl())) {
            return null;
        }
        // The first interrupt check comes after the local event lookup and before any network
        // work.
        checkInterrupt();
        final CompassUriBuilder builder = new CompassUriBuilder(event.getSyncUrl());
        builder.appendAccessToken();
        // With no stored time, or a stored value that does not parse as a number, the since
        // parameter is left off the URL.
        final Date lastDownSync = DownSyncHelper.fetchSyncEventSetting("lastDownSyncUTC");
        if (lastDownSync != null) {
            builder.appendQueryParameter("since", String.valueOf(lastDownSync.getTime()));
        }
        final DownSyncHelper.HubReply reply = DownSyncHelper.get(builder.toString());
        checkInterrupt();
        final JSONObject body = reply.getJSONObject();
        // A 202, any other non-2xx status, -1, or a body that is not a JSON object all end the
        // cycle without touching the database or lastDownSyncUTC. Only the non-202 cases are
        // logged.
        if (reply.statusCode == 202 || !reply.isSuccess() || body == null) {
            if (reply.statusCode != 202) {
                CCLogger.warn(TAG, "loadChanges", "no changes, status " + reply.statusCode);
            }
            return null;
        }
        // optLong gives 0 when sync_time is missing, and that 0 is what gets stored as
        // lastDownSyncUTC or forwarded in the big-sync bundle.
        final long syncTime = body.optLong("sync_time");
        // The null default keeps a missing key null, so only a reply that contains big_sync_url
        // takes the big-sync path.
        final String bigSyncUrl = body.optString("big_sync_url", null);
        if (bigSyncUrl != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("big_sync_url", bigSyncUrl);
            bundle.putLong("lastDownSyncUTC", syncTime);
            return bundle;
        }
        final ArrayList<String> tables = applyChanges(body.optJSONObject("changes"), body.optJSONObject("deleted"));
        // A null list means the transaction failed. The stored sync time then stays unchanged, and
        // the next cycle sends the same since. An empty list still advances the time but notifies
        // nobody.
        if (tables != null) {
            DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date(syncTime));
            if (!tables.isEmpty() && callback != null) {
                callback.sendMessage(tables);
            }
        }
        return null;
    }

    /**
     * Saves the changed rows (matched by oid) and deletes the removed ones in one transaction.
     * Returns the names of the tables touched, or null when the transaction failed.
     */
    private ArrayList<String> applyChanges(final JSONObject changes, final JSONObject deleted) {
        // Filled inside the transaction callback and read only after executeInTransaction reports
        // success.
        final ArrayList<String> tables = new ArrayList<String>();
        final DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        final boolean ok = helper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(final SQLiteDatabaseHolder db) {
                if (changes != null) {
                    final Iterator<String> names = changes.keys();
                    while (names.hasNext()) {
                        final String table = names.next();
                        final JSONArray rows = changes.optJSONArray(table);
                        if (!isTableName(table) || rows == null) {
                            continue;
                        }
                        // Looked up once per table, so saveRow writes only the columns this
                        // database actually has.
                        final Set<String> columns = DownSyncHelper.columnsOf(helper, table);
                        for (int i = 0; i < rows.length(); i++) {
                            final JSONObject row = rows.optJSONObject(i);
                            // Rows without an oid cannot be matched for update, so they are
                            // skipped. yieldIfContendedSafely runs after every element, saved or
                            // not.
                            if (row != null && row.optString("oid", null) != null) {
                                DownSyncHelper.saveRow(helper, table, columns, row);
                            }
                            db.yieldIfContendedSafely();
                        }
                        // A table is recorded even when all of its rows were skipped. addTable
                        // keeps each name once, so a table listed under both changes and deleted
                        // appears a single time.
                        addTable(tables, table);
                    }
                }
                if (deleted != null) {
                    final Iterator<String> names = deleted.keys();
                    while (names.hasNext()) {
                        final String table = names.next();
                        final JSONArray oids = deleted.optJSONArray(table);
                        if (!isTableName(table) || oids == null) {
                            continue;
                        }
                        for (int i = 0; i < oids.length(); i++) {
                            // Each element is bound as text through optString, so an oid sent as a
                            // number is matched by its string form.
                            helper.delete(DBContext.DBContextType.EVENT, table, "oid = ?", new String[]{oids.optString(i)});
                        }
                        addTable(tables, table);
                    }
                }
                return true;
            }
        });
        return ok ? tables : null;
    }

    private static void addTable(final ArrayList<String> tables, final String table) {
        if (!tables.contains(table)) {
            tables.add(table);
        }
    }

    private static boolean isTableName(final String name) {
        // Example: "sessions" and "_x1" pass, while "1abc", "a-b" and "t;drop" fail.
        return name.matches("[A-Za-z_][A-Za-z0-9_]*");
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
