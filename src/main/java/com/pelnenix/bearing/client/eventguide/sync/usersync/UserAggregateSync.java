/*
 * Downloads the signed-in user's data aggregate for the selected event through the shared Volley
 * queue, turns each typed JSON array into model objects and writes them to the local event
 * database. sync checks login and the selected event, then builds the URL with
 * getUserAggregateSyncUrl, whose "since" value comes from resetLastDownSyncDate (the newest
 * updated_at across several local tables). The response listener runs parseUserAggregate, which
 * sends each aggregate key through syncEmbeddedType, collects saves and deletes apart, and hands
 * both to commitToDatabase for one transaction. The caller's AtomicBoolean is polled between keys.
 * The static lastDownSync is written while the URL is built and stamped onto each saved object.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.NoSSLv3Factory;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the events user data aggregate and saves the objects to the database
 */
public class UserAggregateSync implements ISyncTask {

    private static final String TAG = UserAggregateSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Held by reference, not copied, so a set from its owner or from interrupt() is seen by
     * checkInterrupt during parsing.
     */
    private final AtomicBoolean interrupt;
    /**
     * Built lazily by getUserAggregateMapping; maps each plural aggregate key to the singular key
     * that wraps the fields of each row, e.g. rows under "schedule_items" look like
     * {"schedule_item": {...}}.
     */
    private HashMap<String, String> aggregateMap;
    /**
     * Static, so it is shared by all instances; each URL build overwrites it, and syncEmbeddedType
     * later copies it into every saved object's last-sync field.
     */
    private static Date lastDownSync;
	/**
	 * Only stored; the listeners below report to the replyTo parameter they capture, not to this
	 * field.
	 */
	private Messenger replyTo;

    static {
        // On KitKat and older, use a custom SSLSocketFactory that prevents SSLV3 from being negotiated
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // The default is process-wide, so every later HttpsURLConnection in the app uses this
            // factory, not only this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
        }
    }

    public UserAggregateSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Gets the url for downsyncing user
     */
    public static String getUserAggregateSyncUrl() {
        // Reset the date
        resetLastDownSyncDate();

        CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);

        urlBuilder.appendAccessToken();

        // resetLastDownSyncDate falls back to new Date(0), so this is non-null here and "since" is
        // always sent; with empty tables it carries the epoch.
        if (lastDownSync != null) {
            String dateText = DateUtility.HUB_DATE_FORMATTER.format(lastDownSync);
            urlBuilder.appendQueryParameter("since", dateText);
        }

        String url = urlBuilder.toString();

        return url;
    }

    Map<String, String> getUserAggregateMapping() {
        if (aggregateMap == null) {
            aggregateMap = new HashMap<String, String>();

            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }

        return aggregateMap;
    }

    @Override
    public void sync() throws InterruptedException {
        // Runs the full sync with a null replyTo, which is passed as is to
        // SyncTaskHelper.sendDoneMessage.
        sync(null);
    }

    @Override
    public void sync(final Messenger replyTo) throws InterruptedException {
        // Both guards finish at once without any network call, still sending the done message so
        // the manager is not left waiting.
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        } else if (Event.getSelectedEvent() == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        } else {
            this.replyTo = replyTo;

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    // A null response skips parsing but still falls through to the done message at
                    // the end of the listener.
                    if (null != response) {
                        try {
                            parseUserAggregate(response);

                            // Download attendee QR code
                            if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
                                JSONObject badgeObj = response.getJSONObject("badge");
                                JSONObject qrcodeObj = badgeObj.getJSONObject("qrcode");
                                String assetUrl = qrcodeObj.getString("url");
                                // The bitmap listener ignores its result, and the error listener
                                // is null, so a failed image download is not reported.
                                ImageRequest request = new ImageRequest(assetUrl,
                                        new Response.Listener<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap bitmap) {
                                            }
                                        }, 0, 0, null, null);

                                NetworkQueue.getInstance().addToRequestQueue(request);
                            }
                        } catch (InterruptedException e) {
                            // a big sync was asked for: this task still answers its manager once
                            CCLogger.verbose(TAG, "sync", "InterruptedException");
                        } catch (JSONException e) {
                            // Malformed aggregate JSON is logged only; the done message is still
                            // sent after this block.
                            CCLogger.error(TAG, "sync", "JSONException", e);
                        }
                    }
                    SyncTaskHelper.sendDoneMessage(UserAggregateSync.this, replyTo);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, and ParseErrors from parseNetworkResponse below, arrive
                    // here once the retry policy is used up.
                    CCLogger.warn(TAG, "----- User Aggregate Sync failed! " + error + " -----");
                    SyncTaskHelper.sendDoneMessage(UserAggregateSync.this, replyTo);
                }
            };

            String url = getUserAggregateSyncUrl();

            JsonObjectRequest userAggregateRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Decodes with the platform default charset (UTF-8 on Android), not a charset
                    // named in the response headers.
                    String jsonString = new String(response.data);
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        // A body that is not a JSON object becomes a ParseError, which Volley
                        // hands to errorListener, not responseListener.
                        return Response.error(new ParseError(e));
                    }
                    return Response.success(jsonResponse, NetworkQueue.parseIgnoreCacheHeaders(response));
                }
            };

            userAggregateRequest.setShouldCache(false);
            // Volley grows the timeout by the multiplier on each retry: 5000 ms, then 5000 + 6250
            // = 11250 ms, then about 25312 ms, up to six attempts in all.
            userAggregateRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 5, 1.25f));
            NetworkQueue.getInstance().addToRequestQueue(userAggregateRequest);
        }
    }

    @Override
    public void interrupt() {
        // Only flags the parse loop; the queued request is not cancelled, and the flag is checked
        // only after each aggregate key.
        this.interrupt.set(true);
    }

    /**
     * Parses the JSON response to get the user aggregate data
     */
    private boolean parseUserAggregate(JSONObject jsonResult) throws InterruptedException,
            JSONException {

        // Stays false when the aggregate has no non-empty arrays; otherwise it carries the
        // transaction result.
        boolean queueSuccess = false;

        // Throws JSONException if "aggregate" is absent; the response listener catches and logs
        // it.
        JSONObject aggregateResults = jsonResult.getJSONObject("aggregate");
        // When no key holds a non-empty array, nothing is committed and the invitations change
        // notification is not sent.
        if (!isEmpty(aggregateResults)) {
            Collection<SyncObject> dbObjects;
            // Stays null when the response has no "deleted_items" key, which makes
            // commitToDatabase skip deletions.
            Collection<SyncObject> itemsToDelete = null;

            // Parse each object type in the aggregate
            Iterator<String> embeddedTypeIterator = aggregateResults.keys();
            // A HashSet, so objects that SyncObject's equals treats as equal across different keys
            // are saved once.
            Set<SyncObject> itemsToSave = new HashSet<SyncObject>();
            while (embeddedTypeIterator.hasNext()) {
                // The embedded type is plural because the aggregate comes back that way
                final String embeddedTypePluralized = embeddedTypeIterator.next();
                try {
                    final JSONArray jsonUpdatedRows = aggregateResults.getJSONArray(embeddedTypePluralized);

                    // Deletions are kept apart because syncEmbeddedType neither filters nor stamps
                    // them, and commitToDatabase casts each one to DeletedItem.
                    if (embeddedTypePluralized.equals("deleted_items")) {
                        itemsToDelete = syncEmbeddedType(embeddedTypePluralized, jsonUpdatedRows);
                    } else {
                        dbObjects = syncEmbeddedType(embeddedTypePluralized, jsonUpdatedRows);
                        itemsToSave.addAll(dbObjects);
                    }
                } catch (JSONException e) {
                    // A key whose value is not an array is logged and skipped; the other keys are
                    // still processed.
                    CCLogger.error(TAG, "parseUserAggregate", String.format("Error [jsonResult=%s]. Error for key= %s, message = %s",
                            jsonResult, embeddedTypePluralized, e.getLocalizedMessage()), e);
                }
                // If the flag is set, this throws before commitToDatabase, so nothing from this
                // response is saved; schedule items already removed by
                // removeDuplicateScheduleItems stay removed.
                checkInterrupt();
            }
            queueSuccess = commitToDatabase(itemsToSave, itemsToDelete);
        }
        return queueSuccess;
    }

    /**
     * True when no key maps to a non-empty array; optJSONArray returns null for non-array values,
     * so those are ignored. Example: {"bookmarks":[],"notes":[]} gives true.
     */
    private boolean isEmpty(JSONObject jsonResult) {
        Iterator<String> embeddedTypeIterator = jsonResult.keys();
        while (embeddedTypeIterator.hasNext()) {
            String key = embeddedTypeIterator.next();
            JSONArray array = jsonResult.optJSONArray(key);
            if (array != null && 0 < array.length()) {
                return false;
            }
        }
        return true;
    }

    private String singularNameForPluralType(String embeddedTypePluralized) {
        return getUserAggregateMapping().get(embeddedTypePluralized);
    }

    /**
     * The flag is never cleared here, so once set, every later call throws until its owner resets
     * it.
     */
    public void checkInterrupt() throws InterruptedException {
        if (this.interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * Writes the static lastDownSync as the newest updated_at found in the listed tables, taking
     * the maximum of the per-table maximums.
     */
    protected static void resetLastDownSyncDate() {

        DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();

        // Aggregate tables to run the iteration
        String[] aggregateObjects = {"bookmarks", "schedule_items", "compass_items", "ratings", "deleted_items", "schedule_item_invitees"};

        StringBuilder unionString = new StringBuilder();

        // Query Builder
        for (int i = 0; i < aggregateObjects.length; i++) {

            String object = aggregateObjects[i];
            unionString.append("SELECT max(updated_at) as updated_at FROM ").append(object);
            // Adds the separator only between SELECTs, so six tables give five UNIONs and no
            // trailing one; UNION dropping equal rows does not change the outer max.
            if (i + 1 < aggregateObjects.length) {
                unionString.append(" UNION ");
            }
        }

        // unionString final example: "SELECT max(updated_at) as updated_at FROM bookmarks UNION SELECT max(updated_at) as updated_at FROM schedule_items"
        String rawQuery = "select max(updated_at) as updated_at from (" + unionString.toString() + ")";

        List<ContentValues> results = queryHelper.resultsForQuery(rawQuery);

        Date date = null;
        // max() over empty tables still returns one row whose value is NULL, so the date can be
        // null even when results holds a row; the fallback below covers it.
        if (!results.isEmpty()) {
            String dateString = results.get(0).getAsString("updated_at");
            date = DateUtility.stringToDate(dateString);
        }

        if (null == date) {
            // The epoch as "since" asks the server for every change recorded since 1970.
            date = new Date(0);
        }
        if (DEBUG) {
            CCLogger.verbose(TAG, "fetchSyncEventSetting: ", date.toString());
        }
        lastDownSync = date;
    }

    Collection<SyncObject> syncEmbeddedType(String embeddedType, JSONArray jsonUpdatedRows) {
        // The aggregate key is used as the table name when looking up the model class.
        Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(embeddedType, false);

        if (clazz == null) {
            // If the class isn't found, it MIGHT be a compass item, as descendent of the compass item
            // doesn't have its own table (yet).
            clazz = CompassItem.class;
        }

        // Every row is deserialized first; the filter below then decides which objects survive.
        Collection<SyncObject> resultSet = syncModelType(clazz, jsonUpdatedRows);
        // Deleted items skip duplicate removal, oid filtering and stamping, and go out as
        // deserialized.
        if (!embeddedType.equals("deleted_items")) {

            // Runs before the commit and outside its transaction, so these local removals take
            // effect even if the later save fails.
            removeDuplicateScheduleItems(embeddedType, jsonUpdatedRows);
            // Rows with no oid under the singular key are left out, so this list can be shorter
            // than the array.
            List<String> updatedRowIds = oidsForResultSet(singularNameForPluralType(embeddedType), jsonUpdatedRows);

            LastUpdatePredicate lupdateTimePredicate = new LastUpdatePredicate(clazz, updatedRowIds);
            // Only objects that the LastUpdatePredicate built from the class and these oids
            // accepts are kept; the rest are dropped and never saved.
            Collection<SyncObject> filtered = CollectionUtility.filter(resultSet, lupdateTimePredicate);

            for (SyncObject dbObject : filtered) {
                // Marks the object as written by sync and records the download cutoff computed for
                // this request's URL.
                dbObject.setUpdatedBy("S");
                dbObject.setLastSync(lastDownSync);
                if (null == dbObject.getUpdatedAt()) {
                    // If updated_at isn't set, default to the same value as created_at, as
                    // updated_at assumes never updated
                    dbObject.setUpdatedAt(dbObject.getCreatedAt());
                }
            }
            resultSet = filtered;
        }

        return resultSet;
    }

    /**
     *
     * looks for duplicate Schedule Items from matching activity_oid's and then remove duplicates from local db
     */
private void removeDuplicateScheduleItems(String embeddedTypePluralized, JSONArray jsonUpdatedRows) {
    // Works only on "schedule_items". For each row whose activity_oid is not JSON null, a local
    // schedule item for that activity with a different oid is removed. Example: local oid A and
    // incoming oid B for activity X removes A, and B is saved later.
    if ((embeddedTypePluralized.equals("schedule_items"))) {
        for (int i = 0; i < jsonUpdatedRows.length(); i++) {
            try {
                String embeddedType = singularNameForPluralType(embeddedTypePluralized);
                // get throws when activity_oid is absent; the catch logs the row and moves on to
                // the next index.
                Object activityOid = jsonUpdatedRows.getJSONObject(i).getJSONObject(embeddedType).get("activity_oid");
                if (!JSONObject.NULL.equals(activityOid)) {
                    String oid =(String) jsonUpdatedRows.getJSONObject(i).getJSONObject(embeddedType).get("oid");
                    MyScheduleHandler myScheduleHandler = new MyScheduleHandler();
                    ScheduleItem scheduleItem = myScheduleHandler.findScheduleItemByActivityOid((String)activityOid);
                    // Same oid means the incoming row updates that local item, so it is kept.
                    if(scheduleItem != null && !scheduleItem.getOid().equals(oid)){
                        myScheduleHandler.removeFromSchedule(scheduleItem);
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "clearDuplicateScheduleItems: failed to parse oid for index=" + i + " rows=" + jsonUpdatedRows);
            }
        }
    }
}

    /**
     * Each row is passed whole, wrapper key included, to AggregateDeserializer; rows that are not
     * objects, or that throw JSONException, are logged and left out.
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> clazz, JSONArray jsonUpdatedRows) {
        Set<SyncObject> userObjects = new HashSet<SyncObject>();
        for (int i = 0; i < jsonUpdatedRows.length(); i++) {
            // Get the actual object
            JSONObject jsonObject;
            try {
                jsonObject = jsonUpdatedRows.getJSONObject(i);
                SyncObject userObject = AggregateDeserializer.fromJSON(clazz, jsonObject);
                userObjects.add(userObject);
            } catch (JSONException e) {
                CCLogger.error(TAG, "syncModelType", "failed to get JSONObject", e);
            }
        }
        return userObjects;
    }

    /**
     * For a json array corresponding to list of objects of a particular model type, get a list of our OID's
     */
    private List<String> oidsForResultSet(String embeddedType, JSONArray resultRows) {
        // Sized for one oid per row; rows missing the wrapper or its oid are logged and skipped.
        List<String> toReturn = new ArrayList<String>(resultRows.length());
        for (int i = 0; i < resultRows.length(); i++) {
            String objectOid = null;
            try {
                objectOid = (String) resultRows.getJSONObject(i).getJSONObject(embeddedType).get("oid");
                toReturn.add(objectOid);
            } catch (JSONException e) {
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + i + " rows=" + resultRows);
            }
        }
        return toReturn;
    }

    /**
     * Saves and deletes the synced objects in a single transaction, then notifies invitation observers
     */
    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave, final Collection<SyncObject> objectsToDelete) {
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        // The boolean returned by runWithDb becomes transactionSucceeded; a save failure returns
        // false at once, leaving later entities unsaved and skipping all deletions.
        boolean transactionSucceeded = queryHelper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                // Save the modified entities
                if (null != objectsToSave) {
                    for (SyncObject entity : objectsToSave) {
                        try {
                            // Catches any exception, so one bad entity ends the whole save loop
                            // instead of crashing the sync thread.
                            entity.save();
                        } catch (Exception e) {
                            CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + entity, e);
                            return false;
                        }
                        db.yieldIfContendedSafely();
                    }
                }

                // Delete the necessary items
                if (null == objectsToDelete) {
                    // With no deleted_items in the response, the saves alone make the transaction
                    // a success.
                    return true;
                }

                for (SyncObject syncObject : objectsToDelete) {
                    // Assumes the deleted_items rows were deserialized as DeletedItem; any other
                    // type would throw ClassCastException here.
                    DeletedItem deleteObj = (DeletedItem) syncObject;
                    deleteObj.deleteLocalItem(false);
                    db.yieldIfContendedSafely();
                }

                return true;
            }
        });

        // Runs whatever the transaction result, so observers of the selected event's "invitations"
        // URI are notified even after a failed commit.
        Event event = Event.getSelectedEvent();
        if (event != null) {
            Uri uri = EventContentProvider.buildEntityUri(event, "invitations").build();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
        }

        return transactionSucceeded;
    }
}
