package com.pelnenix.bearing.client.navigator;

import android.net.Uri;

/**
 * What kind of target a URL points at, which decides how Navigator opens it.
 */
public enum NavigationType {
    WEB, EMAIL, TEL, PDF, SURVEY, IMAGE_MAP_DETAIL, MAP_DETAIL, ACTIVITY, FRAGMENT, INVALID;

    public static NavigationType typeForUrl(String urlString) {
        if (urlString == null || urlString.trim().length() == 0) {
            return INVALID;
        }
        String url = urlString.trim();
        // Only the scheme checks use this lowercased copy; hosts and UrlMap lookups see the
        // trimmed original, so they match case-sensitively.
        String lower = url.toLowerCase();
        if (lower.startsWith("mailto:")) {
            return EMAIL;
        }
        if (lower.startsWith("tel:")) {
            return TEL;
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            String path = Uri.parse(url).getPath();
            return path != null && path.toLowerCase().endsWith(".pdf") ? PDF : WEB;
        }
        if (!lower.startsWith("nx://")) {
            return INVALID;
        }
        String host = Uri.parse(url).getHost();
        if ("survey".equals(host)) {
            return SURVEY;
        }
        if ("imageMapDetail".equals(host)) {
            return IMAGE_MAP_DETAIL;
        }
        if ("mapDetail".equals(host)) {
            return MAP_DETAIL;
        }
        UrlMap map = UrlMap.getInstance();
        // Controller lookup comes before fragment lookup, so a URL known to both is ACTIVITY.
        if (map.isController(url)) {
            return ACTIVITY;
        }
        if (map.isFragment(url)) {
            return FRAGMENT;
        }
        return INVALID;
    }

    /** A click page: nx://click/shortName. */
    public static boolean isClickUrl(String urlString) {
        return urlString != null && urlString.trim().startsWith("nx://click");
    }
}
