package com.pelnenix.net;

/**
 * Listener of a long-running process (such as an event download). Each call names the object doing
 * the work, so one delegate can tell several processes apart.
 */
public interface ILongRunningProcessDelegate {

    void processDidBeginTask(Object runningObject, String message);

    void processDidUpdateToPercentComplete(Object runningObject, int percentComplete);

    void processDidError(Object runningObject, String errorMessage, Exception exception);

    void processDidComplete(Object runningObject, String message);
}
