package com.pelnenix.bearing.client.util.file;

import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the files of the selected event's bundle (its unpacked asset folder). Paths
 * are relative to that folder; an absolute path is taken as it is.
 */
public class FilesystemUtil {

    private static final String TAG = FilesystemUtil.class.getSimpleName();

    public static String getFullLocalPathFor(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        if (new File(relativePath).isAbsolute()) {
            return relativePath;
        }
        return new File(FileManager.getEventAssetAbsolutePath(), relativePath).getAbsolutePath();
    }

    public static boolean bundledFileExists(String relativePath) {
        String path = getFullLocalPathFor(relativePath);
        return path != null && new File(path).isFile();
    }

    /** The bytes of a bundle file, or null when it is missing or unreadable. */
    public static byte[] readDataFromBundle(String relativePath) {
        if (!bundledFileExists(relativePath)) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(getFullLocalPathFor(relativePath));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "readDataFromBundle", "unable to read " + relativePath, e);
            return null;
        }
    }

    /** Writes the bytes to the file (made with its folder when missing); false when that fails. */
    public static boolean saveDataToFile(byte[] data, String path) {
        File file = new File(getFullLocalPathFor(path));
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "saveDataToFile", "unable to write " + path, e);
            return false;
        }
    }
}
