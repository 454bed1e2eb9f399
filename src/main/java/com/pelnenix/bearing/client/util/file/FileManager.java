package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app: each downloaded event keeps its unpacked assets (images, documents, map
 * tiles, theme.json) in a folder of its own under the app's files folder.
 */
public class FileManager {

    /** The event whose files are in use (the selected event); set by StorageManager. */
    private static volatile String selectedEventOid;

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }

    /** The asset folder of the selected event. */
    public static String getEventAssetAbsolutePath() {
        return getEventAssetAbsolutePath(selectedEventOid);
    }

    /** The asset folder of an event: files/events/&lt;event oid&gt;. */
    public static String getEventAssetAbsolutePath(String eventOid) {
        File folder = new File(new File(ApplicationDelegate.getContext().getFilesDir(), "events"), String.valueOf(eventOid));
        return folder.getAbsolutePath();
    }

    /**
     * Copies src to dest (its folder is made when missing, an existing dest is replaced) and
     * returns the number of bytes written.
     */
    public static int copy(File src, File dest) throws IOException {
        File folder = dest.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("unable to create " + folder);
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                }
                return total;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
