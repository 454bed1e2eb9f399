package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

import org.apache.http.Header;

/**
 * Told about one hub request made through CompassHttpClient: when it starts, its parsed reply
 * (result is a com.pelnenix.net.response.Result's object: a JSONObject, JSONArray, text or null)
 * or the HubError it ended with. Called on the thread that made the request when it has a looper.
 */
public interface HttpClientResultCallback {

    void didStartRequest();

    void didFinishRequest(int statusCode, Header[] headers, Object result);

    void didFinishWithError(HubError hubError);
}
