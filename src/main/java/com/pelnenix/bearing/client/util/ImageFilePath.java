/*
 * getPath first checks the scheme and then tries each known document provider by authority,
 * reading ids out of the document id. It falls back to a _data query for other content Uris. All
 * database lookups go through getDataColumn, which turns an empty result or a query failure into
 * null.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri of a picked or captured photo into a file path: file: URIs directly, documents of
 * the external-storage, downloads and media providers through their ids, other content: URIs
 * through their _data column. Null when no path can be found.
 */
public final class ImageFilePath {

    private ImageFilePath() {
    }

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps later colons in the path, e.g. "primary:DCIM/a:b.jpg" gives
            // ["primary", "DCIM/a:b.jpg"].
            String[] parts = documentId.split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority) && parts.length == 2) {
                // Only the primary volume is mapped, e.g. "primary:DCIM/x.jpg" becomes the
                // external storage directory plus "/DCIM/x.jpg"; other volumes give null.
                return "primary".equalsIgnoreCase(parts[0])
                        ? Environment.getExternalStorageDirectory() + "/" + parts[1] : null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id already holds the file path after the prefix.
                if (parts.length == 2 && "raw".equals(parts[0])) {
                    return parts[1];
                }
                // Otherwise the last part must be a numeric download id; a non-number throws
                // NumberFormatException out of getPath, because getDataColumn's catch does not
                // cover this call.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(parts[parts.length - 1]));
                return getDataColumn(context, contentUri, null, null);
            }
            if ("com.android.providers.media.documents".equals(authority) && parts.length == 2) {
                Uri contentUri;
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // e.g. "image:42" queries the Images table for the row with _id 42.
                return getDataColumn(context, contentUri, "_id=?", new String[]{parts[1]});
            }
            return null;
        }
        // Plain content Uris, such as a gallery's, are queried directly.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            // Only the first row is read; an empty cursor falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
