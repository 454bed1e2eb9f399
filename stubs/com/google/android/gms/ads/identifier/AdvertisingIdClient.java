/*
 * Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
 * (the advertising-id service is part of Play services, which are not on this machine). It answers
 * as the real client does on a device without Play services: not available.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    /** Play services' error code SERVICE_MISSING. */
    private static final int SERVICE_MISSING = 1;
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** The user's advertising id and the opt-out flag. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * The id comes from the Play services app; where that app is not installed the answer is
     * GooglePlayServicesNotAvailableException, and where it is, this stand-in cannot bind to it.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
        }
        throw new IOException("the advertising id service of " + PLAY_SERVICES_PACKAGE + " cannot be bound here");
    }
}
