package com.pelnenix.bearing.client.account;

/**
 * Told when the personal data has been wiped after a logout.
 */
public interface CleanupLogoutTaskDelegate {
    void cleanupFinished();
}
