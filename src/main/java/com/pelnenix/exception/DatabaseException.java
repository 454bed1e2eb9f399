package com.pelnenix.exception;

/**
 * A database call failed, or could not be made (for example no event is selected, so the event
 * database is not open). A "db assert" marks the second kind: a state the caller should not be in,
 * reported briefly rather than with the whole query.
 */
public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private boolean dbAssert;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isDbAssert() {
        return dbAssert;
    }

    public void setDbAssert(boolean dbAssert) {
        this.dbAssert = dbAssert;
    }
}
