package com.pelnenix.bearing.client.util.resource;

import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Screen density buckets. Asset URLs from the server may carry the bucket flag "{bucket}", which
 * is replaced by the lower-case name of the device's bucket (thumbnails: one bucket smaller), so
 * the server sends an image made for the screen.
 */
public final class BucketUtil {

    public static final String BUCKET_FLAG = "{bucket}";

    public enum DisplayBucket {
        LDPI(DisplayMetrics.DENSITY_LOW),
        MDPI(DisplayMetrics.DENSITY_MEDIUM),
        HDPI(DisplayMetrics.DENSITY_HIGH),
        XHDPI(DisplayMetrics.DENSITY_XHIGH),
        XXHDPI(DisplayMetrics.DENSITY_XXHIGH),
        XXXHDPI(DisplayMetrics.DENSITY_XXXHIGH);

        private final int maxDpi;

        DisplayBucket(int maxDpi) {
            this.maxDpi = maxDpi;
        }

        /** The smallest bucket that covers the density (above xxxhdpi: xxxhdpi). */
        public static DisplayBucket valueOf(int densityDpi) {
            for (DisplayBucket bucket : values()) {
                if (densityDpi <= bucket.maxDpi) return bucket;
            }
            return XXXHDPI;
        }

        DisplayBucket smaller() {
            return ordinal() == 0 ? this : values()[ordinal() - 1];
        }
    }

    private BucketUtil() {
    }

    static DisplayBucket deviceBucket() {
        return DisplayBucket.valueOf(ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi);
    }

    public static String parseBucketFlag(String url) {
        return replaceFlag(url, deviceBucket());
    }

    public static String parseThumbBucketFlag(String url) {
        return replaceFlag(url, deviceBucket().smaller());
    }

    private static String replaceFlag(String url, DisplayBucket bucket) {
        if (url == null || !url.contains(BUCKET_FLAG)) return url;
        return url.replace(BUCKET_FLAG, bucket.name().toLowerCase(java.util.Locale.ENGLISH));
    }
}
