package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * Told when ActivityUserPhotosFetcher has the photos users posted for a session, or failed to get them.
 */
public interface UserPhotosWatcher {
    void photosFinishedDownloading(List<Asset> assets);

    void photosFinishedDownloadingWithError(String message);
}
