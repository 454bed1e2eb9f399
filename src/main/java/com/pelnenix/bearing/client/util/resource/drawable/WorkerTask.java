package com.pelnenix.bearing.client.util.resource.drawable;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Thread for our worker class to run on.
 */
public abstract class WorkerTask<T> extends AsyncTask<ILoadable, Void, T> {

}
