package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one Volley request queue (hub requests made with Volley: attendee sync, user
 * aggregate, badge, attendee-list visibility, lead upload, images), plus the header and cache
 * rules those requests share.
 */
public class NetworkQueue {

    /** How long a reply cached by parseIgnoreCacheHeaders is served without asking again. */
    private static final long SOFT_TTL_MILLIS = 3 * 60 * 1000L;
    /** How long such a reply stays in the cache at all. */
    private static final long TTL_MILLIS = 24 * 60 * 60 * 1000L;

    private static NetworkQueue instance;

    private final RequestQueue requestQueue;

    private NetworkQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized NetworkQueue getInstance() {
        if (instance == null) {
            instance = new NetworkQueue(ApplicationDelegate.getContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }

    /**
     * The headers every hub request carries (the versioned API header) added to a request's own;
     * the given map may be Volley's immutable empty map, so a copy is returned.
     */
    public static Map<String, String> insertStandardHeaders(Map<String, String> headers) {
        Map<String, String> all = new HashMap<String, String>();
        if (headers != null) {
            all.putAll(headers);
        }
        Context context = ApplicationDelegate.getContext();
        all.put(context.getString(R.string.versioned_api_header), context.getString(R.string.cc_api_release));
        return all;
    }

    /**
     * A cache entry for a reply whatever its cache headers say (the hub sends no-cache): served
     * from the cache for three minutes, kept for a day, revalidated with its ETag.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headers != null ? headers.get("ETag") : null;
        String date = headers != null ? headers.get("Date") : null;
        entry.serverDate = date != null ? HttpHeaderParser.parseDateAsEpoch(date) : 0;
        entry.softTtl = now + SOFT_TTL_MILLIS;
        entry.ttl = now + TTL_MILLIS;
        entry.responseHeaders = headers;
        return entry;
    }
}
