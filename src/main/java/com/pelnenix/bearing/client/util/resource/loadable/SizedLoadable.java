package com.pelnenix.bearing.client.util.resource.loadable;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A remote image decoded down to about the requested size (thumbnails, full-screen photos). Its
 * listener hears when loading starts, finishes or fails.
 */
public class SizedLoadable extends ListLoadable {

    private static final int STARTED = 0, FINISHED = 1, FAILED = 2;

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
        if (notify) tell(STARTED);
    }

    @Override
    public void didFinishLoad(boolean notify) {
        if (notify) tell(FINISHED);
    }

    @Override
    public void didFailLoad(boolean notify) {
        if (notify) tell(FAILED);
    }

    /** The listener (a screen, which touches its views) hears on the main thread, also of a load done by a worker. */
    private void tell(final int what) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tell(what);
                }
            });
            return;
        }
        LoadableListener l = getListener();
        if (l == null) return;
        if (what == STARTED) l.didStartLoading(this);
        else if (what == FINISHED) l.didFinishLoading(this);
        else l.didFailLoading(this);
    }
}
