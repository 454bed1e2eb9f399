package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentValues;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the sync tasks share: the sync dates they keep in the event's settings, and a blocking hub
 * request made through the app's network queue (so it carries the standard headers). Blocking
 * requests must be made off the main thread.
 */
public class DownSyncHelper {
    private static final String TAG = DownSyncHelper.class.getSimpleName();

    /**
     * Stores a sync date (as milliseconds since the epoch, UTC) under name in the event settings.
     */
    public static void persistSyncEventSetting(final String name, final Date date) {
        EventSetting.saveSettingValueForName(String.valueOf(date.getTime()), name);
    }

    /**
     * The sync date stored under name, or null when none is stored.
     */
    public static Date fetchSyncEventSetting(final String name) {
        final String value = EventSetting.settingValueForName(name);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new Date(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A hub reply: its HTTP status (-1 when no response arrived) and its parsed body (a
     * JSONObject, a JSONArray, or null for an empty body or a failed request).
     */
    public static class HubReply {
        public final int statusCode;
        public final Object body;

        HubReply(final int statusCode, final Object body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }

        public JSONObject getJSONObject() {
            return body instanceof JSONObject ? (JSONObject) body : null;
        }
    }

    public static HubReply get(final String url) throws InterruptedException {
        return send(Request.Method.GET, url, null);
    }

    /**
     * Sends a request with an optional JSON body and waits for the reply.
     *
     * @param method one of Volley's Request.Method values
     */
    public static HubReply send(final int method, final String url, final JSONObject body) throws InterruptedException {
        final RequestFuture<Object> future = RequestFuture.newFuture();
        final int[] status = {-1};
        final Request<Object> request = new JsonRequest<Object>(method, url,
                body == null ? null : body.toString(), future, future) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return NetworkQueue.insertStandardHeaders(super.getHeaders());
            }

            @Override
            protected Response<Object> parseNetworkResponse(final NetworkResponse response) {
                status[0] = response.statusCode;
                final String text = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8).trim();
                try {
                    final Object parsed;
                    if (text.isEmpty()) {
                        parsed = null;
                    } else if (text.startsWith("[")) {
                        parsed = new JSONArray(text);
                    } else {
                        parsed = new JSONObject(text);
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        request.setShouldCache(false);
        future.setRequest(request);
        NetworkQueue.getInstance().addToRequestQueue(request);
        try {
            final Object parsed = future.get();
            return new HubReply(status[0], parsed);
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            int code = -1;
            if (cause instanceof VolleyError && ((VolleyError) cause).networkResponse != null) {
                code = ((VolleyError) cause).networkResponse.statusCode;
            }
            CCLogger.warn(TAG, "send", method + " " + url + " failed: " + cause);
            return new HubReply(code, null);
        }
    }

    /**
     * The columns the local table has (the hub may send more than this database knows).
     */
    public static Set<String> columnsOf(final DatabaseQueryHelper helper, final String table) {
        final Set<String> columns = new HashSet<String>();
        for (ContentValues column : helper.resultsForQuery("PRAGMA table_info(" + table + ")", DBContext.DBContextType.EVENT)) {
            columns.add(column.getAsString("name"));
        }
        return columns;
    }

    /**
     * Saves a hub row in a table of the event database: the row of the same oid is updated, or a
     * new one inserted. Only the table's columns are written; the hub's pk is not the local one.
     */
    public static void saveRow(final DatabaseQueryHelper helper, final String table, final Set<String> columns,
                                final JSONObject row) {
        final ContentValues values = new ContentValues();
        final Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            if ("pk".equals(key) || !columns.contains(key)) {
                continue;
            }
            final Object value = row.opt(key);
            if (value == null || JSONObject.NULL.equals(value)) {
                values.putNull(key);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else {
                values.put(key, value.toString());
            }
        }
        final String oid = row.optString("oid");
        if (helper.update(DBContext.DBContextType.EVENT, table, values, "oid = ?", new String[]{oid}) == 0) {
            helper.insertOrThrow(DBContext.DBContextType.EVENT, table, null, values);
        }
    }
}
