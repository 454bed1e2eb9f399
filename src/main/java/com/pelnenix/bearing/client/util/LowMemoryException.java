package com.pelnenix.bearing.client.util;

/**
 * Thrown instead of decoding an image that would not fit in the memory left.
 */
public class LowMemoryException extends Exception {

    public LowMemoryException(String message) {
        super(message);
    }

    public LowMemoryException(Throwable cause) {
        super(cause);
    }
}
