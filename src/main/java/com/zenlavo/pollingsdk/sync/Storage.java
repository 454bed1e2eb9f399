/*
 * Reads and writes SDK files by relative name under the app's files directory, and keeps string
 * settings in a private SharedPreferences file. Reads return null for a missing or unreadable
 * file. Writes go through a ".tmp" sibling and a rename, and throw FailedToSave when any step
 * fails. Writes are serialized on the instance, but reads are not.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavo.pollingsdk.exception.FailedToSave;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * App-private file storage of the SDK (under files/pollingsdk) and its few settings. Files are
 * written to a temporary name first and then renamed, so a reader never sees half a file.
 */
public class Storage {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Context context;

    public Storage(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        // Keeping the application context, when there is one, avoids holding on to a short-lived
        // context such as an activity; a null context throws here.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public File file(String name) {
        return new File(new File(context.getFilesDir(), "pollingsdk"), name);
    }

    public String read(String name) {
        byte[] data = readBytes(name);
        return data == null ? null : new String(data, UTF8);
    }

    public byte[] readBytes(String name) {
        File f = file(name);
        // A directory or a missing file reads as absent, the same as a read error.
        if (!f.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public void write(String name, String data) throws FailedToSave {
        writeBytes(name, data.getBytes(UTF8));
    }

    public synchronized void writeBytes(String name, byte[] data) throws FailedToSave {
        File f = file(name);
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            // Creates missing folders such as "r/" or "images/" on the first write; the result is
            // not checked, so a failure shows up when the stream opens.
            f.getParentFile().mkdirs();
            out = new FileOutputStream(tmp);
            out.write(data);
            // The stream is closed before the rename so the bytes are complete; out is set to null
            // so the finally block does not close it twice.
            out.close();
            out = null;
            // When the rename fails, the old file and the .tmp file are left in place.
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot rename " + tmp);
            }
        } catch (IOException e) {
            throw new FailedToSave("cannot write " + f, e);
        } finally {
            close(out);
        }
    }

    /**
     * @return the time the file was last written, 0 when there is none
     */
    public long lastModified(String name) {
        return file(name).lastModified();
    }

    public String getSetting(String name) {
        return prefs().getString(name, null);
    }

    public void putSetting(String name, String value) {
        // apply() writes to disk in the background; a read right after it still sees the new value
        // from memory.
        prefs().edit().putString(name, value).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("pollingsdk", Context.MODE_PRIVATE);
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
