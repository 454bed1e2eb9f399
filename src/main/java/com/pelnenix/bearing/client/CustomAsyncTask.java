/*
 * Base AsyncTask that tracks an owning activity and, when the app is an ApplicationDelegate,
 * registers itself there while it runs. onPreExecute adds the task with its activity;
 * onPostExecute or onCancelled removes it, so subclass overrides must call super. setActivity
 * calls onActivityDetached for null and onActivityAttached otherwise.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Base class for most AsyncTasks in the application. Use this rather than using
 * AsyncTask directly.
 */
@SuppressWarnings("unused")
public abstract class CustomAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {

    private Activity activity;
    /**
     * Set only in the constructor; it stays null when there is no activity or its application is
     * not an ApplicationDelegate, which turns registration off.
     */
    private ApplicationDelegate application;

    public Activity getActivity() {
        return activity;
    }

    public CustomAsyncTask(Activity activity) {
        this.activity = activity;
        if (this.activity != null && activity.getApplication() instanceof ApplicationDelegate) {
            application = (ApplicationDelegate) this.activity.getApplication();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (this.activity == null) {
            onActivityDetached();
        }
        else {
            onActivityAttached();
        }
    }

    protected void onActivityAttached() {

    }

    protected void onActivityDetached() {

    }

    @Override
    protected void onPreExecute() {
        if (application != null) {
            application.addTask(activity, this);
        }
    }

    @Override
    protected void onPostExecute(TResult result) {
        if (application != null) {
            application.removeTask(this);
        }
    }
    @Override
    protected void onCancelled() {
        if (application != null) {
            application.removeTask(this);
        }
    }


}
