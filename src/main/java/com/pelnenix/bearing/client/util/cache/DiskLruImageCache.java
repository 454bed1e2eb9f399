/*
 * Keeps bitmaps as compressed files named by their keys in one folder under the cache directory,
 * plus an access-ordered map from key to file size and a running byte total. put writes the file,
 * records its size and evicts from the eldest end of the map until the total fits. getBitmap
 * decodes a file and marks its key as recently used. The public methods synchronize on the cache,
 * so the map and the total change together.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept as files in a sub-folder of the app's cache directory, up to a byte limit; the
 * least recently used files are removed first. Entries found on disk at start count as used in
 * the order they were last modified.
 */
public class DiskLruImageCache {

    private static final String TAG = DiskLruImageCache.class.getSimpleName();

    private final File directory;
    private final long maxBytes;
    private final Bitmap.CompressFormat format;
    private final int quality;
    /** key to file size, in access order (eldest first). */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * Sum of the file sizes in entries; put, remove and clearCache keep it in step with the map.
     */
    private long size;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat format, int quality) {
        this.directory = new File(context.getCacheDir(), uniqueName);
        this.maxBytes = diskCacheSize;
        this.format = format;
        this.quality = quality;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            CCLogger.warn(TAG, "DiskLruImageCache", "cannot create " + directory);
        }
        File[] files = directory.listFiles();
        if (files != null) {
            // Inserting the oldest-modified files first makes the eldest map entry the least
            // recently touched file, because getBitmap refreshes the modified time on each hit.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                entries.put(file.getName(), file.length());
                size += file.length();
            }
        }
    }

    public synchronized boolean containsKey(String key) {
        // A map entry can outlive its file, since a failed write deletes the file, so both are
        // checked; containsKey does not change the access order.
        return entries.containsKey(key) && fileFor(key).exists();
    }

    public synchronized void put(String key, Bitmap bitmap) {
        File file = fileFor(key);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(format, quality, out)) {
                    throw new IOException("compress failed");
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "put", "failed to write " + key + ": " + e.getMessage());
            file.delete();
            return;
        }
        // Replacing a key counts only the difference: an old 40000-byte file rewritten as 50000
        // bytes adds 10000 to size.
        Long old = entries.put(key, file.length());
        size += file.length() - (old == null ? 0 : old);
        trimToSize();
    }

    public synchronized Bitmap getBitmap(String key) {
        // get, unlike containsKey, moves the key to the most recent end of the access order.
        if (entries.get(key) == null) {
            return null;
        }
        File file = fileFor(key);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (bitmap == null) {
            // A missing or undecodable file is dropped from both the map and the total.
            remove(key);
        } else {
            file.setLastModified(System.currentTimeMillis());
        }
        return bitmap;
    }

    public synchronized void clearCache() {
        for (String key : entries.keySet()) {
            fileFor(key).delete();
        }
        entries.clear();
        size = 0;
    }

    private void trimToSize() {
        // Evicts from the eldest end until the total fits, so a single file larger than maxBytes
        // is removed too and leaves the cache empty.
        while (size > maxBytes && !entries.isEmpty()) {
            Map.Entry<String, Long> eldest = entries.entrySet().iterator().next();
            remove(eldest.getKey());
        }
    }

    private void remove(String key) {
        Long length = entries.remove(key);
        if (length != null) size -= length;
        fileFor(key).delete();
    }

    private File fileFor(String key) {
        return new File(directory, key);
    }
}
