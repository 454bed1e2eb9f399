package com.pelnenix.bearing.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the authenticator of the device-wide account (CCAccountAuthenticator) to the system's
 * AccountManager, which binds it for the action android.accounts.AccountAuthenticator.
 */
public class CCAccountAuthenticatorService extends Service {
    private CCAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new CCAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
