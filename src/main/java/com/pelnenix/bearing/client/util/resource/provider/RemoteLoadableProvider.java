/*
 * Handles loadables whose image must first be fetched: canProvideBitmap accepts only a non-bundled
 * file missing from disk that has both a URL and a path. load with a view returns an async
 * placeholder drawable linked to a DownloadTask. The task downloads in the background, asks the
 * handler to load the now-local file, then sets the result only if the view still shows that
 * task's placeholder. A static set of in-flight paths makes concurrent tasks for one path wait
 * instead of downloading twice. Context, callback and handler are held weakly.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.TaskExecutionManager;
import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.IThemeable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves loadables whose file is not on disk yet: downloads the loadable's URL to its asset path
 * in the background, then has the handler load the file and puts the result on the view. Until
 * then (and when the download fails) the view shows the placeholder.
 */
public class RemoteLoadableProvider implements ILoadableProvider {

    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();
    /**
     * Used for both connect and read, so a stalled server fails the connection or a single read
     * after 15 seconds instead of blocking the worker.
     */
    private static final int TIMEOUT_MS = 15000;
    /** Paths being downloaded now, so one file is not fetched twice at once. */
    private static final Set<String> inFlight = new HashSet<String>();

    private final WeakReference<Context> context;
    private WeakReference<IProviderCallback> callback;
    private WeakReference<ILoadableHandler> handler;
    /**
     * Volatile because onFinish writes it on one thread while worker threads read it in
     * doInBackground.
     */
    private volatile boolean finished;

    public RemoteLoadableProvider(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    @Override
    public void setCallback(IProviderCallback callback) {
        this.callback = new WeakReference<IProviderCallback>(callback);
    }

    @Override
    public void setHandler(ILoadableHandler handler) {
        this.handler = new WeakReference<ILoadableHandler>(handler);
    }

    private ILoadableHandler getHandler() {
        return handler == null ? null : handler.get();
    }

    private static ILoadable fileOf(ILoadable loadable) {
        // A PendingLoadable is judged and downloaded by its primary; the fallback is never fetched
        // here.
        return loadable instanceof PendingLoadable ? ((PendingLoadable) loadable).getPrimary() : loadable;
    }

    @Override
    public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
        ILoadable file = fileOf(loadable);
        // All conditions must hold; a file already on disk, or one without a URL, is refused.
        return file != null && !file.isBundled() && !file.exists()
                && !TextUtils.isEmpty(file.getAssetUrl()) && !TextUtils.isEmpty(file.getAssetPath());
    }

    @Override
    public boolean canLoadViewLater(View view) {
        // Only views whose current drawable taskOf can read qualify, since the task checks that
        // link before setting its result.
        return view instanceof IThemeable || view instanceof ImageView;
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        WorkerTask<?> current = taskOf(view);
        // Comparing by equals lets a repeated bind to the same image keep the running download
        // instead of restarting it.
        if (current instanceof DownloadTask && loadable.equals(((DownloadTask) current).loadable)) {
            // Already loading this one into the view: keep its placeholder (and the task's link).
            return view instanceof IThemeable ? ((IThemeable) view).getThemedImage() : ((ImageView) view).getDrawable();
        }
        // A task for a different image is cancelled so its late result cannot replace this one.
        if (current != null) {
            current.cancel(true);
        }
        Bitmap placeholder = null;
        IProviderCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            // Without a callback the placeholder bitmap stays null.
            placeholder = cb.getDefaultBitmap(context.get(), loadable);
        }
        DownloadTask task = new DownloadTask(loadable, view, processor);
        // The task is made first so the drawable can hold the link that taskOf and onPostExecute
        // later compare against.
        Drawable drawable = processor.getAsyncDrawable(new Bitmap[]{placeholder}, view.getResources(), task);
        start(task, loadable);
        return drawable;
    }

    /** Starts the download only; the caller shows something else meanwhile. */
    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        // Without a view the task's viewReference is empty, so doInBackground stops right after
        // the download: the file lands on disk, finish is reported, and no drawable is built.
        start(new DownloadTask(loadable, null, processor), loadable);
        return null;
    }

    private void start(DownloadTask task, ILoadable loadable) {
        // The loadable is passed as the task parameter, though doInBackground reads the task's own
        // field.
        new TaskExecutionManager<ILoadable>().execute(task, loadable);
    }

    @Override
    public void onFinish() {
        // Running tasks still finish their downloads; the flag only stops them from loading and
        // setting a drawable afterwards.
        finished = true;
    }

    private static WorkerTask<?> taskOf(View view) {
        Drawable drawable = null;
        if (view instanceof IThemeable) {
            drawable = ((IThemeable) view).getThemedImage();
        } else if (view instanceof ImageView) {
            drawable = ((ImageView) view).getDrawable();
        }
        // Null when the view shows a plain drawable or the weakly held task is gone.
        return drawable instanceof IAsyncDrawable ? ((IAsyncDrawable) drawable).getWorkerTask() : null;
    }

    /**
     * Downloads url to path through a temporary file, so a broken download never leaves a partial
     * image at the path. Returns false when the server does not answer 200 with content.
     */
    static boolean download(String url, String path) {
        File target = new File(path);
        File parent = target.getParentFile();
        // Creates missing folders; fails only when the parent is absent and cannot be made.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // The partial file sits beside the target, so the final rename stays within one directory.
        File temp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CCLogger.warn(TAG, "download", "HTTP " + connection.getResponseCode() + " for " + url);
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long total = 0;
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
            } finally {
                // Closing before the rename makes sure every byte reaches the temp file.
                out.close();
                in.close();
            }
            // A 200 with an empty body still fails; when the rename fails, finally removes the
            // temp file.
            return total > 0 && temp.renameTo(target);
        } catch (IOException e) {
            CCLogger.warn(TAG, "download", "failed to download " + url + ": " + e.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename temp no longer exists, so this only clears what a failed
            // or empty download left.
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Inner class, so it can read the provider's handler and finished flag.
     */
    class DownloadTask extends WorkerTask<Drawable> {
        final ILoadable loadable;
        private final WeakReference<View> viewReference;
        private final IDrawableProcessor processor;
        /**
         * Set in doInBackground and read in onPostExecute. A null result alone does not mean
         * failure, because a dropped view or a finished provider also returns null.
         */
        private boolean failed;

        DownloadTask(ILoadable loadable, View view, IDrawableProcessor processor) {
            this.loadable = loadable;
            this.viewReference = new WeakReference<View>(view);
            this.processor = processor;
        }

        @Override
        protected void onPreExecute() {
            loadable.didStartLoad(true);
        }

        @Override
        protected Drawable doInBackground(ILoadable... params) {
            ILoadable file = fileOf(loadable);
            String path = file.getAssetPath();
            synchronized (inFlight) {
                // Waits while another task owns this path; notifyAll wakes every waiter and each
                // re-checks the set, so only one proceeds per path at a time.
                while (inFlight.contains(path)) {
                    try {
                        inFlight.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                inFlight.add(path);
            }
            try {
                // exists() is checked after the wait, so when another task has just fetched the
                // same path this one skips the network and goes straight to loading.
                if (!file.exists() && !download(file.getAssetUrl(), path)) {
                    failed = true;
                    return null;
                }
            } finally {
                // Released in finally so an exception cannot leave the path blocked for later
                // tasks.
                synchronized (inFlight) {
                    inFlight.remove(path);
                    inFlight.notifyAll();
                }
            }
            ILoadableHandler h = getHandler();
            if (viewReference.get() == null || h == null || finished || isCancelled()) {
                return null;
            }
            // The file is now on disk, so this provider's canProvideBitmap rejects it.
            Drawable drawable = h.load(file, processor);
            failed = drawable == null;
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (failed) {
                loadable.didFailLoad(true);
                return;
            }
            loadable.didFinishLoad(true);
            View view = viewReference.get();
            // Checking taskOf(view) == this makes sure the view still shows this task's
            // placeholder; if it was rebound to another image, the drawable is dropped.
            if (view != null && drawable != null && taskOf(view) == this) {
                ThemeableHelper.setPendingDrawable(view, drawable);
            }
        }

        @Override
        protected void onCancelled(Drawable drawable) {
            // A cancelled task is reported to its loadable as a failed load.
            loadable.didFailLoad(true);
        }
    }
}
