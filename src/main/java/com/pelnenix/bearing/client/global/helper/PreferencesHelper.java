package com.pelnenix.bearing.client.global.helper;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.UUID;

/**
 * App-wide settings kept in the default shared preferences.
 */
public final class PreferencesHelper {

    static final String KEY_FIRST_LOAD = "is_first_load";
    static final String KEY_FALLBACK_GUID = "fallback_guid";
    static final String KEY_LAST_USER = "last_user";
    /** Account type of the device-wide account shared by the event apps. */
    static final String ACCOUNT_TYPE = "com.pelnenix.login.android";

    private PreferencesHelper() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    /** True until setIsFirstLoad(false): the app has not finished a first start yet. */
    public static boolean getIsFirstLoad() {
        return prefs().getBoolean(KEY_FIRST_LOAD, true);
    }

    public static void setIsFirstLoad(boolean firstLoad) {
        prefs().edit().putBoolean(KEY_FIRST_LOAD, firstLoad).apply();
    }

    /** A random id made once per install, used when no other device id can be had. */
    public static synchronized String getFallbackGuid() {
        String guid = prefs().getString(KEY_FALLBACK_GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_FALLBACK_GUID, guid).apply();
        }
        return guid;
    }

    /** The package of the app that registered the shared account's authenticator, or null. */
    public static String getAuthenticatorPackageName() {
        AuthenticatorDescription[] types = AccountManager.get(ApplicationDelegate.getContext()).getAuthenticatorTypes();
        if (types != null) {
            for (AuthenticatorDescription type : types) {
                if (ACCOUNT_TYPE.equals(type.type)) {
                    return type.packageName;
                }
            }
        }
        return null;
    }

    public static String getLastUser() {
        return prefs().getString(KEY_LAST_USER, "");
    }

    public static void setLastUser(String user) {
        prefs().edit().putString(KEY_LAST_USER, user).apply();
    }
}
