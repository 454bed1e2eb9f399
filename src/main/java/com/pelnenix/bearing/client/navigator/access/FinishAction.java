package com.pelnenix.bearing.client.navigator.access;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Told how an attendee registration ended.
 */
public interface FinishAction {
    void finishedWithSuccess();

    void finishedWithFailure(HubError error);
}
