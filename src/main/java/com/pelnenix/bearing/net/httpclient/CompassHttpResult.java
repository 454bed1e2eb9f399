package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.apache.http.Header;

/**
 * The outcome of a synchronous CompassHttpClient request: the status and headers the hub sent,
 * the parsed body (Result), and the HubError when the request failed (null on success).
 */
public class CompassHttpResult {

    private final int statusCode;
    private final Header[] headers;
    private final Result result;
    private final HubError error;

    public CompassHttpResult(int statusCode, Header[] headers, Result result, HubError error) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public Result getResult() {
        return result;
    }

    public HubError getError() {
        return error;
    }
}
