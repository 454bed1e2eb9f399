/*
 * Sets the requested screen orientation of an IScreenLockable: phones are fixed to portrait and
 * tablets follow the sensor. Callers use updateLockState, which wraps the object in a short-lived
 * locker and applies the rule once.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Utility class for locking/unlocking the screen.
 */
public class ScreenLocker {
	private static final String TAG = ScreenLocker.class.getSimpleName();
	private IScreenLockable lockable;

	/**
	 * A helper for estabilishing the lock state of an object. 
	 */
	public static void updateLockState(IScreenLockable lockable) {
		ScreenLocker locker = new ScreenLocker(lockable);
		locker.lockScreen();
	}

	private ScreenLocker(IScreenLockable lockable) {
		this.lockable = lockable;
	}

	/**
	 * Despite its name, this also unlocks: only non-tablets get portrait, while tablets are set to
	 * SCREEN_ORIENTATION_SENSOR.
	 */
	public void lockScreen() {
		if(!ApplicationDelegate.isTablet()) {
			if(DebugConstants.DEBUG) CCLogger.log(TAG, "lockScreen", "locking portrait!");
			lockPortrait();
		}
		else {
			if(DebugConstants.DEBUG) CCLogger.log(TAG, "lockScreen", "unlocking portrait");
			unlockPortrait();
		}
	}
	
	/**
	 * Reads the current request first and sets portrait only when it differs, so a repeat call
	 * makes no change.
	 */
	private void lockPortrait() {
		int currentOrientation = lockable.getRequestedOrientation();
		if( currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
			lockable.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
    }
	
	/**
	 * Same check as lockPortrait, setting SCREEN_ORIENTATION_SENSOR only when another orientation
	 * is requested.
	 */
	private void unlockPortrait() {
		int currentOrientation = lockable.getRequestedOrientation();
		if( currentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR ) {
			lockable.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );
		}
	}
}
