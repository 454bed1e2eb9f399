package com.pelnenix.bearing.client.global.model;

/**
 * Something a screen attaches while it shows it (an adapter listening to its model) and detaches
 * when it goes away.
 */
public interface IAttachable {
    void onAttach();

    void onDetach();
}
