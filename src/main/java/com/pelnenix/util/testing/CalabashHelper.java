package com.pelnenix.util.testing;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Support for integration test runs (Calabash). In such a build TESTING_INTEGRATION is on and the
 * URLs the app reads from its data are pointed at the test server named by the string resource
 * cc_testing_integration_base_url, so a run never reaches the real hosts.
 */
public final class CalabashHelper {

    private CalabashHelper() {
    }

    /** On only in builds made for integration test runs. */
    public static final boolean TESTING_INTEGRATION = false;

    /**
     * Replaces the scheme, host and port of an http(s) URL with the test server's base URL, keeping
     * the path and query. Other URLs, and all URLs while no base URL is set, come back unchanged.
     */
    public static String mapUrl(String url) {
        String base = ApplicationDelegate.getContext().getString(R.string.cc_testing_integration_base_url);
        if (url == null || base.isEmpty()) {
            return url;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^https?://[^/?#]*").matcher(url);
        if (!m.find()) {
            return url;
        }
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return root + url.substring(m.end());
    }
}
