package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation ScreenLocker fixes (phones stay in portrait).
 * Activities implement it with their own orientation methods.
 */
public interface IScreenLockable {
    int getRequestedOrientation();

    void setRequestedOrientation(int requestedOrientation);

    /** Fixes the orientation again (ScreenLocker.updateLockState). */
    void updateLockState();
}
