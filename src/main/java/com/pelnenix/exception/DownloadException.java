package com.pelnenix.exception;

/**
 * A download failed in a way that can be retried (connection lost, server unreachable, bad
 * response). The event download treats it as recoverable and pauses instead of failing.
 */
public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
