package com.pelnenix.bearing.client.global.model.list;

/**
 * The data behind a list, loaded (and re-loaded) on request; delegates hear about every change.
 */
public interface IModel {
    boolean isEmpty();

    boolean hasMore();

    void loadWithMore(boolean more);

    void cancel();

    void addDelegate(IModelDelegate delegate);

    void removeDelegate(IModelDelegate delegate);
}
