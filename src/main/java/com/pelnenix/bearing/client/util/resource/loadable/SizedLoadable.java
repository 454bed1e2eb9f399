package com.pelnenix.bearing.client.util.resource.loadable;

import java.lang.ref.WeakReference;

/**
 * A remote image decoded down to about the requested size (thumbnails, full-screen photos). Its
 * listener hears when loading starts, finishes or fails.
 */
public class SizedLoadable extends ListLoadable {

    private final int width;
    private final int height;
    private WeakReference<LoadableListener> listener;

    public SizedLoadable(String path, String url, int width, int height) {
        super(path, url);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    public void setLoadableCallBack(LoadableListener listener) {
        this.listener = new WeakReference<LoadableListener>(listener);
    }

    private LoadableListener getListener() {
        return listener == null ? null : listener.get();
    }

    @Override
    public void didStartLoad(boolean notify) {
        if (notify && getListener() != null) getListener().didStartLoading(this);
    }

    @Override
    public void didFinishLoad(boolean notify) {
        if (notify && getListener() != null) getListener().didFinishLoading(this);
    }

    @Override
    public void didFailLoad(boolean notify) {
        if (notify && getListener() != null) getListener().didFailLoading(this);
    }
}
