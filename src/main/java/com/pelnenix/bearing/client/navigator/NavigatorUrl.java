package com.pelnenix.bearing.client.navigator;

import android.net.Uri;

import java.util.Hashtable;

/**
 * Builds and reads nx:// URLs.
 */
public class NavigatorUrl {

    private NavigatorUrl() {
    }

    /** The query parameters of a URL; throws IllegalArgumentException when it cannot be read. */
    public static Hashtable<String, String> parseQueryParameters(String urlString) throws IllegalArgumentException {
        if (urlString == null) {
            throw new IllegalArgumentException("no url");
        }
        Uri uri = Uri.parse(urlString.trim());
        // Uri's query methods throw UnsupportedOperationException on opaque URIs such as mailto:x,
        // so those become the documented IllegalArgumentException instead.
        if (uri.isOpaque()) {
            throw new IllegalArgumentException("not a hierarchical url: " + urlString);
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter gives the first, decoded value of a name, so a repeated name keeps
            // only its first value.
            String value = uri.getQueryParameter(name);
            if (value != null) {
                params.put(name, value);
            }
        }
        return params;
    }

    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        return new Uri.Builder().scheme("nx").authority("detail")
                .appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid).build().toString();
    }

    /** The map screen for a map, with a location marked on it. */
    public static String detailMapUrlWithTableNameAndOid(String mapOid, String locationOid) {
        Uri.Builder builder = new Uri.Builder().scheme("nx").authority("map");
        if (mapOid != null) {
            builder.appendQueryParameter("oid", mapOid);
        }
        if (locationOid != null) {
            builder.appendQueryParameter("locationOids", locationOid);
        }
        return builder.build().toString();
    }
}
