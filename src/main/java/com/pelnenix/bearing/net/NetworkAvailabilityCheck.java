/*
 * Reports whether the active network is connected, using the application context so callers need
 * none of their own. A missing ConnectivityManager or no active network gives false.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Whether the device has a connected network right now.
 */
public class NetworkAvailabilityCheck {

    public static boolean isNetworkAvailable() {
        Context context = ApplicationDelegate.getContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
