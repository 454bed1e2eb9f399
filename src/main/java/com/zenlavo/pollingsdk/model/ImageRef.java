package com.zenlavo.pollingsdk.model;

/**
 * Reference to an image held by the survey server.
 */
public class ImageRef {
    private String url;

    public String getUrl() {
        return url;
    }
}
