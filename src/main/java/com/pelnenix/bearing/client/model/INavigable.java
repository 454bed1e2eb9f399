package com.pelnenix.bearing.client.model;

/**
 * Something that opens a page when tapped: an nx:// or http(s) url.
 */
public interface INavigable {

    String getUrl();
}
