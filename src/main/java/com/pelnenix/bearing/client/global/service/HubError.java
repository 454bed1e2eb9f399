package com.pelnenix.bearing.client.global.service;

import org.json.JSONObject;

/**
 * A failed request to the hub: what kind of failure (HubErrorCode), the HTTP status when the hub
 * answered, and the hub's own message (the "error" field of its JSON reply) when it sent one.
 */
public class HubError {

    public enum HubErrorCode {
        /** No network: the request was not sent. */
        DEVICE_OFFLINE,
        /** 304: nothing changed since the If-Modified-Since date. */
        NOT_MODIFIED,
        /** 401 / 403: the access token is missing, wrong, or not allowed here. */
        UNAUTHORIZED_REQUEST,
        /** Any other error status: the hub could not process the request. */
        ERROR_PROCESSING_ITEM,
        /** The request failed on this side (connection, I/O, unreadable reply). */
        GENERIC_EXCEPTION
    }

    private HubErrorCode statusCode = HubErrorCode.GENERIC_EXCEPTION;
    private int httpStatus;
    private String message;

    public HubError() {
    }

    public HubError(HubErrorCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * The error for an HTTP error status and its body; the hub's message is the body's "error"
     * field (or the body text when it is not JSON).
     */
    public static HubError fromResponse(int httpStatus, String body) {
        HubErrorCode code;
        if (httpStatus == 304) {
            code = HubErrorCode.NOT_MODIFIED;
        } else if (httpStatus == 401 || httpStatus == 403) {
            code = HubErrorCode.UNAUTHORIZED_REQUEST;
        } else if (httpStatus == 0) {
            code = HubErrorCode.GENERIC_EXCEPTION;
        } else {
            code = HubErrorCode.ERROR_PROCESSING_ITEM;
        }
        String message = body;
        if (body != null) {
            try {
                JSONObject json = new JSONObject(body);
                message = json.optString("error", body);
            } catch (Exception notJson) {
                // the body text is the message
            }
        }
        HubError error = new HubError(code, message);
        error.httpStatus = httpStatus;
        return error;
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    /** The hub's message (or the local failure's), for showing to the user. */
    public String getMessage() {
        return message;
    }

    /** Code, HTTP status and message in one line, for logs. */
    public String getHubErrorMessage() {
        return statusCode + (httpStatus != 0 ? " (HTTP " + httpStatus + ")" : "") + ": " + message;
    }

    @Override
    public String toString() {
        return getHubErrorMessage();
    }
}
