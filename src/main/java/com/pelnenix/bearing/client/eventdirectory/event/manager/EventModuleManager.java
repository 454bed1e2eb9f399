/*
 * Fetches an event's database zip and each of its asset zips over HTTP on a worker thread, unpacks
 * them into the event's database file and asset folder, and then saves the event as downloaded.
 * Progress is spread over one step per zip and sent, together with start, completion and errors,
 * to the delegate from that worker thread. cancel sets a flag that fetch checks between reads and
 * download checks again before marking the event done, so a cancelled run stops without callbacks.
 * removeEvent undoes a download by deleting the same files and clearing the downloaded mark.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.net.Uri;

/**
 * Downloads an event module: the event's database (database_url) and its asset packages
 * (asset_packages), unpacks them where the app reads them, and marks the event downloaded. Reports
 * through an ILongRunningProcessDelegate; a lost connection is a DownloadException, so the
 * download can be resumed. Also removes a downloaded event.
 */
public class EventModuleManager {
    private static final String TAG = EventModuleManager.class.getSimpleName();

    /**
     * The event's download entry as given; its oid, database_url, asset_packages and event_secret
     * keys are read here, and it is handed to Event.fromJSON when no saved event exists.
     */
    private final JSONObject eventDownloadInfo;
    private ILongRunningProcessDelegate delegate;
    /**
     * Volatile because cancel is called from a different thread than the one running download,
     * which reads it.
     */
    private volatile boolean cancelled;

    public EventModuleManager(JSONObject eventDownloadInfo) {
        this.eventDownloadInfo = eventDownloadInfo;
    }

    public void setDelegate(ILongRunningProcessDelegate delegate) {
        this.delegate = delegate;
    }

    public String getEventOid() {
        return eventDownloadInfo.optString("oid");
    }

    public JSONObject getEventDownloadInfo() {
        return eventDownloadInfo;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Starts the download on a thread of its own. */
    public void downloadAndInflateEventModule() {
        // Returns at once; every delegate callback of this run is made on this new thread, not on
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG).start();
    }

    private void download() {
        if (delegate != null) {
            delegate.processDidBeginTask(this, "downloading event " + getEventOid());
        }
        try {
            JSONArray packages = assetPackages();
            // One progress step for the database and one per asset package; e.g. two packages give
            // 3 steps, with the database as step 0 and the packages as steps 1 and 2.
            int steps = 1 + packages.length();

            File database = new File(DatabaseHelper.getEventDBFullPathForOid(getEventOid()));
            // Closes the event's open database before its file is overwritten by the downloaded
            // one.
            StorageManager.getInstance().closeEventDatabase(getEventOid());
            // The database zip is unpacked next to the final database path, its entry written
            // under the database file's own name.
            unzip(fetch(eventDownloadInfo.optString("database_url"), 0, steps), database.getParentFile(), database.getName());

            File assets = new File(FileManager.getEventAssetAbsolutePath(getEventOid()));
            for (int i = 0; i < packages.length(); i++) {
                unzip(fetch(packages.getString(i), i + 1, steps), assets, null);
            }
            // A cancel that lands after fetch's last read, for instance while unzipping, is only
            // caught here; returning skips the downloaded mark and the completion callbacks.
            if (cancelled) {
                return;
            }
            markDownloaded(true);
            if (delegate != null) {
                delegate.processDidUpdateToPercentComplete(this, 100);
                delegate.processDidComplete(this, "downloaded event " + getEventOid());
            }
        } catch (DownloadException e) {
            // Errors after a cancel are dropped, since fetch turns a cancel into a
            // DownloadException as well.
            if (!cancelled && delegate != null) {
                delegate.processDidError(this, e.getMessage(), e);
            }
        } catch (IOException | JSONException e) {
            // Covers a zip that cannot be read or written, and a JSON error while reading the
            // package list.
            if (!cancelled && delegate != null) {
                delegate.processDidError(this, "failed to unpack event " + getEventOid(), e);
            }
        }
    }

    /**
     * asset_packages may be a JSON array or a string holding one; anything else, a missing key
     * included, gives no packages, so only the database is fetched.
     */
    private JSONArray assetPackages() throws JSONException {
        Object packages = eventDownloadInfo.opt("asset_packages");
        if (packages instanceof JSONArray) {
            return (JSONArray) packages;
        }
        if (packages instanceof String && ((String) packages).trim().startsWith("[")) {
            return new JSONArray((String) packages);
        }
        return new JSONArray();
    }

    /** The body of the URL, with the event's secret; progress runs over step of steps. */
    private byte[] fetch(String url, int step, int steps) throws DownloadException {
        // The secret is added as an event_secret query parameter, encoded by the Uri builder;
        // without a secret the URL is used as is.
        String secret = eventSecret();
        if (secret != null) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("event_secret", secret).build().toString();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Any status other than 200 fails the download, with the status in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("download of " + url + " answered " + status);
            }
            // -1 when the server sends no length; then no progress is reported inside this step.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            int lastPercent = -1;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per read, so a cancel stops the transfer within one buffer and
                // surfaces as a DownloadException.
                if (cancelled) {
                    throw new DownloadException("download cancelled");
                }
                out.write(buffer, 0, read);
                if (length > 0 && delegate != null) {
                    // Overall percent is the step's start plus the fraction read so far, over all
                    // steps. E.g. with 3 steps and half the database read: (0 + 0.5) * 100 / 3 =
                    // 16; the last package fully read gives (2 + 1) * 100 / 3 = 100.
                    int percent = (int) ((step + (double) out.size() / length) * 100 / steps);
                    // A callback is sent only when the whole-number percent changes, not on every
                    // buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        delegate.processDidUpdateToPercentComplete(this, percent);
                    }
                }
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A broken connection or read becomes a DownloadException, the type download reports
            // with its own message.
            throw new DownloadException("download of " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String eventSecret() {
        String secret = eventDownloadInfo.optString("event_secret", null);
        // A missing or empty secret, or the text null, falls back to the secret of the event saved
        // in the app database; no saved event means no secret.
        if (secret == null || secret.length() == 0 || "null".equals(secret)) {
            Event saved = SyncObject.findFirstByOid(Event.class, getEventOid());
            secret = saved == null ? null : saved.getEventSecret();
        }
        return secret;
    }

    /** Unpacks a zip into the folder; with a name, its single entry is written under that name. */
    private static void unzip(byte[] zip, File folder, String singleName) throws IOException {
        folder.mkdirs();
        ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // With singleName every file entry goes to that one name, so a later entry
                // overwrites an earlier one; otherwise the entry's own relative path is kept.
                File target = new File(folder, singleName != null ? singleName : entry.getName());
                // An entry whose resolved path lies outside the folder, such as one named with
                // ../, stops the unpacking with an IOException.
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    throw new IOException("zip entry outside its folder: " + entry.getName());
                }
                // Creates the subfolders of nested entry paths such as a/b.png.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /** Keeps the event's row in the app database with its downloaded state. */
    private void markDownloaded(boolean downloaded) {
        // Prefers the saved event so its other fields are kept; only when none exists is one built
        // from the download entry.
        Event event = SyncObject.findFirstByOid(Event.class, getEventOid());
        if (event == null) {
            event = Event.fromJSON(eventDownloadInfo);
        }
        if (event == null) {
            CCLogger.warn(TAG, "markDownloaded", "no event for " + getEventOid());
            return;
        }
        event.setIsDownloaded(downloaded);
        event.save();
    }

    /** Deletes the event's database and assets and marks it not downloaded. */
    public void removeEvent() {
        String oid = getEventOid();
        StorageManager.getInstance().closeEventDatabase(oid);
        String path = DatabaseHelper.getEventDBFullPathForOid(oid);
        // Without a database path only the asset folder is removed.
        if (path != null) {
            File database = new File(path);
            database.delete();
            // Also removes SQLite's rollback journal kept beside the database file.
            new File(path + "-journal").delete();
        }
        deleteRecursively(new File(FileManager.getEventAssetAbsolutePath(oid)));
        // Runs whether or not any files were found, so the event ends up marked not downloaded
        // whenever a saved or buildable event exists.
        markDownloaded(false);
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain or missing file, so the recursion stops there and only
        // the delete below runs; folders are emptied first because a non-empty folder cannot be
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
