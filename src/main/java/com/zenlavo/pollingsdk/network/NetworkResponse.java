package com.zenlavo.pollingsdk.network;

import java.nio.charset.Charset;

/**
 * Status and body of a survey server call. A call that reached no server has status -1.
 */
public class NetworkResponse {
    private final int responseCode;
    private final byte[] body;

    public NetworkResponse(int responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyString() {
        return body == null ? null : new String(body, Charset.forName("UTF-8"));
    }
}
