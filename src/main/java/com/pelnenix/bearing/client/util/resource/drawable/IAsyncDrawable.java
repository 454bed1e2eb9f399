package com.pelnenix.bearing.client.util.resource.drawable;

/**
 * A placeholder drawable shown while its loading task runs; the task is found through the view's
 * drawable.
 */
public interface IAsyncDrawable {
    WorkerTask<?> getWorkerTask();
}
