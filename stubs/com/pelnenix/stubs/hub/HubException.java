/*
 * Stand-in for the app's back end (the "hub"): thrown by a hub stand-in handler to answer with an
 * error status; the server turns it into HubResponse.error(status, message).
 */
package com.pelnenix.stubs.hub;

public class HubException extends Exception {

    final int status;

    public HubException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int status() { return status; }
}
