package com.pelnenix.bearing.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.account.CCAccountManager;
import com.pelnenix.util.CCLogger;

/**
 * Removes the device-wide account of a user who signed out. Apps that share the account start
 * it by explicit component in the app that owns the account authenticator, with the user's
 * "ident" as an extra.
 */
public class CCAccountLogoutService extends Service {
    private static final String TAG = CCAccountLogoutService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String ident = intent != null ? intent.getStringExtra("ident") : null;
        if (ident == null) {
            CCLogger.warn(TAG, "onStartCommand", "no ident, no account removed");
        } else {
            CCAccountManager.logout(ident);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
