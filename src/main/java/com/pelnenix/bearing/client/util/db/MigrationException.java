package com.pelnenix.bearing.client.util.db;

/**
 * The schema of an event database could not be read or changed while migrating it.
 */
public class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
