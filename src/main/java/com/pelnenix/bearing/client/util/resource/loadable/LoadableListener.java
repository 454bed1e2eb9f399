package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told when a loadable starts, finishes or fails loading.
 */
public interface LoadableListener {
    void didStartLoading(ILoadable loadable);

    void didFinishLoading(ILoadable loadable);

    void didFailLoading(ILoadable loadable);
}
