/*
 * Uploads a local image as a multipart request described by a JSON upload form. Each public
 * overload fixes a size limit (2048x1536 for a CompassItem's attachment, 1024x1024 for a plain
 * path) and passes it to uploadPhoto. On a background thread, uploadPhoto scales the bitmap,
 * encodes it as JPEG and builds the form fields. Then, on the main thread, it hands the target URL
 * and fields to the shared HTTP client, whose callback receives the outcome.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {
    private static final String TAG = ImageUploader.class.getSimpleName();

    public static void upload(JSONObject uploadForm, CompassItem compassItem, HttpClientResultCallback delegate) {
        // A null item starts no upload, so the delegate is never called.
        if (compassItem != null) {
            uploadPhoto(uploadForm, compassItem.getAttachmentPath(), delegate, 2048.0f, 1536.0f);
        }
    }

    /**
     * Copies every entry of the form's "params" object as a string field. It then adds the JPEG
     * bytes as a stream under the field named by "file_param", using the "key" value from params
     * as the file name. A missing "key" throws JSONException, which uploadPhoto catches.
     */
    private static RequestParams getRequestParams(byte[] data, JSONObject uploadForm) throws JSONException {
        JSONObject params = uploadForm.optJSONObject("params");
        RequestParams requestParams = new RequestParams();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            requestParams.put(key, params.optString(key));
        }
        requestParams.put(uploadForm.optString("file_param"), new ByteArrayInputStream(data), params.getString("key"));

        return requestParams;
    }

    public static void upload(JSONObject uploadForm, String imagePath, HttpClientResultCallback delegate) {
        uploadPhoto(uploadForm, imagePath, delegate, 1024.0f, 1024.0f);
    }

    private static void uploadPhoto(final JSONObject uploadForm, final String imagePath, final HttpClientResultCallback delegate, final float maxImageWidth, final float maxImageHeight) {
        // A null form or an empty path returns before any background work, and the delegate is not
        // called.
        if (uploadForm == null || StringUtility.isNullOrEmpty(imagePath)) {
            return;
        }
        new AsyncTask<String, Void, Void>() {
            // These two fields are written in doInBackground and read in onPostExecute. They stay
            // null when scaling, encoding or form parsing does not succeed.
            RequestParams requestParams = null;
            String targetURL = null;

            @Override
            protected Void doInBackground(String... imageURL) {
                String imagePath = imageURL[0];
                Bitmap bitmap = BitmapTransformer.getSizedBitmap(imagePath, maxImageWidth, maxImageHeight);
                if (bitmap == null) {
                    CCLogger.error(TAG, "upload", String.format("Unable to get sized bitmap for %s", imagePath));
                } else {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Quality 90 is on a 0 to 100 scale. If compress returns false, neither field
                    // is set.
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                        byte[] data = os.toByteArray();
                        try {
                            targetURL = uploadForm.getString("target");
                            requestParams = getRequestParams(data, uploadForm);
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "upload", String.format("Exception when parse uploadForm to requestParams. uploadForm=%s, exceptionMessage=%s", uploadForm, e.getMessage()), e);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground returns, so it sees the fields that
                // doInBackground set.
                CompassHttpClient.getInstance().uploadFile(targetURL, requestParams, delegate);
            }
        }.execute(imagePath);
    }
}
