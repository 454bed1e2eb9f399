package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;

import com.pelnenix.util.CCLogger;

/**
 * Runs the event directory's sync off the main thread. needsUpdate tells, once it is done, whether
 * events changed (the directory then reloads on the change broadcast).
 */
public class AsyncSyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = AsyncSyncTask.class.getSimpleName();

    private final EventSyncTask task;
    public boolean needsUpdate;

    public AsyncSyncTask(EventSyncTask task) {
        this.task = task;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            task.sync();
            needsUpdate = task.getChangedEvents() > 0;
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "doInBackground", "event sync interrupted");
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        task.interrupt();
        super.onCancelled();
    }
}
