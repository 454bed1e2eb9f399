package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How nx://gallery shows its photos (the "galleryMode" parameter).
 */
public enum GalleryMode {
    GRID
}
