/*
 * On a background thread, downloads the zip at the first URL argument to a temp file in the cache
 * directory and unpacks its first file entry to a second temp file. It then closes the event's
 * open database and moves the unpacked file onto the event's database path, copying the bytes when
 * the rename fails. Each stage posts an empty message to the sync handler, and any IOException
 * ends in the fail message. Both temp files are deleted in finally, whether the load succeeds or
 * fails.
 */
package com.pelnenix.bearing.client.global.service;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The "big sync": downloads a whole event database from the hub (a zip holding the database
 * file), unpacks it and puts it in place of the event's database file. Tells the sync handler its
 * state as it goes: 2 downloading, 3 unpacking, 4 clean (done), 5 failed. isSuccess() tells the
 * outcome once it has run.
 */
public class AsyncDatabaseLoading extends AsyncTask<String, Void, ObjectUtils.Null> {

    private static final String TAG = AsyncDatabaseLoading.class.getSimpleName();

    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_UNPACKING = 3;
    private static final int STATE_CLEAN = 4;
    private static final int STATE_FAIL = 5;

    private final SyncHandler syncHandler;
    private final String eventOid;
    /**
     * Volatile because it is written on the worker thread and read through isSuccess on other
     * threads.
     */
    private volatile boolean success;

    public AsyncDatabaseLoading(SyncHandler syncHandler, String eventOid) {
        this.syncHandler = syncHandler;
        this.eventOid = eventOid;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected ObjectUtils.Null doInBackground(String... urls) {
        Context context = ApplicationDelegate.getContext();
        File download = null;
        File unpacked = null;
        try {
            // Throwing here sends missing input down the same fail path as a failed download,
            // before any temp file exists.
            if (urls.length == 0 || urls[0] == null || eventOid == null) {
                throw new IOException("no database url or event");
            }
            syncHandler.sendEmptyMessage(STATE_DOWNLOADING);
            download = File.createTempFile("event-db", ".zip", context.getCacheDir());
            fetch(context, urls[0], download);

            syncHandler.sendEmptyMessage(STATE_UNPACKING);
            unpacked = File.createTempFile("event-db", ".db", context.getCacheDir());
            unpack(download, unpacked);

            File target = new File(DatabaseHelper.getEventDBFullPathForOid(eventOid));
            // Closed before the file is replaced, so no open connection keeps using the old
            // database.
            StorageManager.getInstance().closeEventDatabase(eventOid);
            // The journal file beside the old database is removed, so it is not left paired with
            // the new file.
            new File(target.getPath() + "-journal").delete();
            // Creates the database directory when it does not exist yet.
            target.getParentFile().mkdirs();
            // renameTo can fail, for example when the cache and database directories lie on
            // different file systems; the copy then writes the bytes instead.
            if (!unpacked.renameTo(target)) {
                copy(unpacked, target);
            }
            // Set before the clean message is sent, so a handler that reads isSuccess on that
            // message sees true.
            success = true;
            syncHandler.sendEmptyMessage(STATE_CLEAN);
        } catch (IOException e) {
            CCLogger.error(TAG, "doInBackground", "loading the event database failed", e);
            syncHandler.sendEmptyMessage(STATE_FAIL);
        } finally {
            // After a successful rename the unpacked temp file no longer exists, so its delete
            // does nothing.
            if (download != null) {
                download.delete();
            }
            if (unpacked != null) {
                unpacked.delete();
            }
        }
        return null;
    }

    private static void fetch(Context context, String url, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty(context.getString(R.string.versioned_api_header), context.getString(R.string.cc_api_release));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails the load; the message carries the status code
                // and the URL.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                write(in, to);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The zip's one file is the database. */
    private static void unpack(File zip, File to) throws IOException {
        ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
        try {
            ZipEntry entry = in.getNextEntry();
            // Directory entries are skipped; the first file entry is taken and any later ones are
            // ignored.
            while (entry != null && entry.isDirectory()) {
                entry = in.getNextEntry();
            }
            if (entry == null) {
                throw new IOException("empty database package");
            }
            // ZipInputStream reads only the current entry's data, so this stops at the end of that
            // entry.
            write(in, to);
        } finally {
            in.close();
        }
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new java.io.FileInputStream(from);
        try {
            write(in, to);
        } finally {
            in.close();
        }
    }

    private static void write(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and each pass writes only the n bytes just read,
            // for example 8192 and then a shorter last chunk.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
