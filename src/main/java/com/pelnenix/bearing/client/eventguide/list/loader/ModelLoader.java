/*
 * Loads a CursorModel for the loader framework: loadInBackground fills ongoingModel on a worker
 * thread, and deliverResult records it as deliveredModel and passes it on while started. A change
 * at the observed content URI swaps ongoingModel for a clean duplicate of the shown model before
 * asking for a reload, so the shown model is not refilled in place. Cursors are closed when a
 * delivered model is replaced, when a canceled result is not needed, and on reset.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.util.CCLogger;

/**
 * Loads a CursorModel off the main thread and loads it again when its content URI changes: the
 * new load runs on a clean duplicate, so the shown model and its cursor stay usable until the new
 * one is delivered; the old cursor is closed then.
 */
public class ModelLoader<T> extends AsyncTaskLoader<CursorModel<?>> {

    private static final String TAG = ModelLoader.class.getSimpleName();

    /**
     * Volatile because loadInBackground reads it on a worker thread while onContentChanged
     * replaces it on the main thread.
     */
    private volatile CursorModel<?> ongoingModel;
    private CursorModel<?> deliveredModel;
    private Uri observedUri;
    /**
     * The main-looper handler makes onChange, and so onContentChanged, run on the main thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public ModelLoader(Context context, CursorModel<?> model) {
        super(context);
        this.ongoingModel = model;
    }

    /** The model being loaded, or the last one loaded. */
    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    protected void setOngoingModel(CursorModel<?> model) {
        this.ongoingModel = model;
    }

    @Override
    public CursorModel<?> loadInBackground() {
        // A local copy keeps one model for the whole load even if the field is swapped meanwhile.
        CursorModel<?> model = ongoingModel;
        if (model != null) {
            model.loadWithMore(false);
        }
        return model;
    }

    @Override
    public void onContentChanged() {
        CursorModel<?> current = ongoingModel;
        // Only the shown model is duplicated; a model that has not been delivered yet is loaded
        // again as it is. If cloning fails, the shown model itself is reloaded.
        if (current != null && current == deliveredModel) {
            try {
                ongoingModel = (CursorModel<?>) current.cleanDuplicate();
            } catch (CloneNotSupportedException e) {
                CCLogger.warn(TAG, "onContentChanged", "model cannot be duplicated, reloading in place");
            }
        }
        super.onContentChanged();
    }

    @Override
    public void deliverResult(CursorModel<?> model) {
        // After reset a result is dropped and its cursor closed, since nothing will hold it.
        if (isReset()) {
            if (model != null && model.hasCursor()) model.closeCursor();
            return;
        }
        CursorModel<?> old = deliveredModel;
        deliveredModel = model;
        if (isStarted()) {
            super.deliverResult(model);
        }
        // The old cursor is closed only after the new model is passed on, and not when the new
        // model shares it, so a reload into the same model or cursor never closes what is shown.
        if (old != null && old != model && old.getMergeCursor() != null
                && old.getMergeCursor() != (model == null ? null : model.getMergeCursor()) && !old.isClosed()) {
            old.closeCursor();
        }
    }

    @Override
    protected void onStartLoading() {
        registerObserver();
        // A restart hands back the cached result at once and loads only if content changed while
        // stopped or nothing was loaded yet.
        if (deliveredModel != null) {
            deliverResult(deliveredModel);
        }
        if (takeContentChanged() || deliveredModel == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * The cursor is also kept when it is the delivered one or shares the delivered merge cursor,
     * so cancelling never closes what is on screen.
     */
    @Override
    public void onCanceled(CursorModel<?> model) {
        // The ongoing model is loaded again by the next load, unless this loader is abandoned or reset.
        if (model != null && model != deliveredModel && (model != ongoingModel || isAbandoned() || isReset())
                && model.hasCursor() && !model.isClosed()
                && model.getMergeCursor() != (deliveredModel == null ? null : deliveredModel.getMergeCursor())) {
            model.closeCursor();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Stops change callbacks; clearing observedUri makes the next start register again.
        getContext().getContentResolver().unregisterContentObserver(observer);
        observedUri = null;
        if (deliveredModel != null && deliveredModel.hasCursor()) {
            deliveredModel.closeCursor();
        }
        deliveredModel = null;
    }

    private void registerObserver() {
        CursorModel<?> model = ongoingModel;
        Uri uri = model == null ? null : model.getContentUri();
        // Re-registers only when the URI differs; the true flag also reports changes under
        // descendant URIs.
        if (uri != null && !uri.equals(observedUri)) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
            observedUri = uri;
        }
    }
}
