package com.pelnenix.bearing.client.eventguide.contacts.export;

/** Writing contacts into the device's address book failed; the message says why. */
public class ContactExportException extends Exception {

    public ContactExportException(String message) {
        super(message);
    }

    public ContactExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
