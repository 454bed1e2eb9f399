package com.pelnenix.bearing.client.eventguide.eventcompass;

/**
 * Told when the content slider's model starts loading and when a load it deferred has finished.
 */
public interface ISmartContentSliderModelDelegate {
    void onStartLoad();

    void onDelayedLoad();
}
