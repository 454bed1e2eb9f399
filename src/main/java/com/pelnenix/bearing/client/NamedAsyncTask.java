package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * For debugging purposes it helps to identify tasks by class name rather than
 * by their generic "AsyncTask #N."
 */
public abstract class NamedAsyncTask<TParams, TProgress, TResult>
        extends AsyncTask<TParams,TProgress,TResult> {

    @Override
    @SafeVarargs
    final protected TResult doInBackground(TParams... args) {
        String name = Thread.currentThread().getName();
        // The pooled thread is renamed to the subclass name while the work runs, then its previous
        // name is put back for reuse.
        Thread.currentThread().setName(getClass().getSimpleName());
        TResult result = doNamedInBackground(args);
        Thread.currentThread().setName(name);
        return result;
    }

    /**
     * Subclasses implement this method, because doInBackground is final.
     */
    protected abstract TResult doNamedInBackground(TParams... args);
}
