package com.zenlavo.pollingsdk.exception;

/**
 * Thrown when survey data cannot be written to the device storage.
 */
public class FailedToSave extends Exception {

    public FailedToSave(String message) {
        super(message);
    }

    public FailedToSave(String message, Throwable cause) {
        super(message, cause);
    }
}
