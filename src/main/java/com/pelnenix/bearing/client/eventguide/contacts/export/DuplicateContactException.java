package com.pelnenix.bearing.client.eventguide.contacts.export;

/**
 * Some of the contacts to export are already in the chosen account; nothing was written. The
 * handler's getDuplicates() names them.
 */
public class DuplicateContactException extends ContactExportException {

    public DuplicateContactException(String message) {
        super(message);
    }
}
