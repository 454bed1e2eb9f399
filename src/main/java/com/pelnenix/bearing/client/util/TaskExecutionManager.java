package com.pelnenix.bearing.client.util;

import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

/**
 * Runs a one-parameter AsyncTask on the shared thread pool, or on the serial executor when the
 * pool refuses more work.
 */
public class TaskExecutionManager<T> {

    /**
     * The parameters arrive as an array of the task's parameter type (made at the call site), which
     * the task's doInBackground needs.
     */
    @SafeVarargs
    public final void execute(AsyncTask<T, ?, ?> task, T... params) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (RejectedExecutionException e) {
            task.execute(params);
        }
    }
}
