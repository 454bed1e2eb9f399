package com.pelnenix.bearing.client.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs a one-parameter AsyncTask on the shared thread pool, or on the serial executor when the
 * pool refuses more work.
 */
public class TaskExecutionManager<T> {

    private static final Executor POOL_OR_SERIAL_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            try {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
            } catch (RejectedExecutionException e) {
                AsyncTask.SERIAL_EXECUTOR.execute(command);
            }
        }
    };

    /**
     * The parameters arrive as an array of the task's parameter type (made at the call site), which
     * the task's doInBackground needs.
     */
    @SafeVarargs
    public final void execute(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(POOL_OR_SERIAL_EXECUTOR, params);
    }
}
