package com.pelnenix.bearing.client.util;

import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

/**
 * Runs a one-parameter AsyncTask on the shared thread pool, or on the serial executor when the
 * pool refuses more work.
 */
public class TaskExecutionManager<T> {

    @SuppressWarnings("unchecked")
    public void execute(AsyncTask<T, ?, ?> task, T param) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } catch (RejectedExecutionException e) {
            task.execute(param);
        }
    }
}
