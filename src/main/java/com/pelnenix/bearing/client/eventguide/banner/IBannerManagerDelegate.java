package com.pelnenix.bearing.client.eventguide.banner;

/** Told by BannerManager each time its rotation timer fires, so the next banner is shown. */
public interface IBannerManagerDelegate {
    void bannerTimerFired(BannerManager bannerManager);
}
