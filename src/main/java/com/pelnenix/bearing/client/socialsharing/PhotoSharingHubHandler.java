/*
 * Uploads the photo attached to a CompassItem in three server steps, then waits for its thumbnail.
 * add checks the item, login and network. reserveSpot posts the photo's caption and entity to get
 * an oid, an upload form and a finish target. uploadPhoto hands the form to ImageUploader. On
 * success finalizePhoto runs an AsyncTask that sends a synchronous PUT and then polls the
 * thumbnail with HEAD requests. The instance fields thumbnailUrl and attempts are shared between
 * that task and waitForThumbnail. The delegate hears of a start from the reserve step, of errors
 * from any step, and of success only from the finalize PUT. update takes a separate path through
 * CompassHubHandler.doUpdate.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSharingHubHandler {

    public static final String TAG = PhotoSharingHubHandler.class.getSimpleName();

    /**
     * Used only by update; the add chain builds its own requests.
     */
    private CompassHubHandler handler = new CompassHubHandler();
    /**
     * Milliseconds slept between thumbnail content-type checks in waitForThumbnail.
     */
    private int WAIT_TIME = 5000; // 5 secs
    /**
     * attempts counts up from 0, so up to 6 sleeps of 5000 ms are possible, 30 s in all, with up
     * to 7 HEAD requests.
     */
    private int MAX_ATTEMPTS = 6; // 30 secs
    /**
     * Written inside the finalize task's background work and read by waitForThumbnail on the same
     * thread.
     */
    private String thumbnailUrl;
    /**
     * Reset to 0 before each polling run so the limit applies per upload on this instance.
     */
    private int attempts;
    private Event event = Event.getSelectedEvent();

    /**
     * Adds a new photo to CompassHQ
     */
    public void add(final CompassItem compassItem, final HttpClientResultCallback delegate)
    {
        // A null item is only logged and the delegate is not called, since there is no status to
        // set.
        if (compassItem == null)
        {
            CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
            return;
        }

        // The item is marked failed but the delegate gets no callback on this path or the offline
        // one.
        if (!AuthenticationHelper.isAuthenticated())
        {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
        if (NetworkAvailabilityCheck.isNetworkAvailable())
        {
            reserveSpot(builder, compassItem, delegate);
        }
        else
        {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  Device is not online! compassItem=" + compassItem);
        }
    }
    
    /**
     * Makes an initial request to reserve a spot for the photo on Compass servers.
     */
    private void reserveSpot(final CompassUriBuilder builder, final CompassItem compassItem, final HttpClientResultCallback delegate)
    {
        String url = builder.toString();
        HttpClientResultCallback reserveCallback;

        // Errors mark the item failed and are forwarded. A reserve response moves the chain on to
        // uploadPhoto. The start event is forwarded only from here, because the upload callback
        // ignores it.
        reserveCallback = new HttpClientResultCallback() {
            @Override
            public void didFinishWithError(HubError error) 
            {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if (delegate != null)
                {
                    delegate.didFinishWithError(error);
                }
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] responseHeaders, Object result) 
            {
                if (DebugConstants.DEBUG)
                {
                    CCLogger.log(TAG, "reserveSpot : didFinishRequest", String.format("Reserve finished with result = %s", result));
                }
                // The reserve response body is expected to be a JSONObject; uploadPhoto casts it.
                uploadPhoto(result, compassItem, delegate);
            }

            @Override
            public void didStartRequest() 
            {
                if (delegate != null)
                {
                    delegate.didStartRequest();
                }
            }
        };

        try
        {
            // Body shape: {"photo": {caption, entity_type, entity_oid}, "access_token": token}.
            // entity_type is the model class name mapped from the item's table name. The finalize
            // step repeats these same photo fields.
            JSONObject postData = new JSONObject();
            JSONObject photo = new JSONObject();
            photo.put("caption", compassItem.getMessage());
            photo.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photo.put("entity_oid", compassItem.getEntityRecordOid());
            postData.put("photo", photo);
            postData.put("access_token", AuthenticationHelper.getLocalAccessToken());
            CompassHttpClient.getInstance().post(url, postData, reserveCallback);
        }
        catch (Exception e) 
        {
            // An exception while building or posting is only logged; the item status and the
            // delegate are left as they were.
            CCLogger.error(TAG, "reserveSpot", String.format("Exception occurred while reserving spot for photo, message : %s", e.getMessage()), e);
        }
    } 
    
    /**
     * Uploads a photo
     */
    private void uploadPhoto(Object result, final CompassItem compassItem, final HttpClientResultCallback delegate)
    {
        // Execution continues past this log. A null result then throws at the debug toString or
        // the cast below, and the catch at the end turns that into a failed item and a delegate
        // error.
        if (result == null)
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");

        try
        {
            if (DebugConstants.DEBUG)
            {
                CCLogger.log(TAG, "uploadPhoto", String.format("Result : %s", result.toString()));
            }

            // A body that is not a JSONObject throws ClassCastException here, which is handled by
            // the same catch.
            JSONObject photoResult = (JSONObject) result;
            // The reserve response must carry photo.oid, _upload_form and _finish_form.target. A
            // missing key throws JSONException; the catch below marks the item failed and tells
            // the delegate, and the chain stops there.
            final String oid = photoResult.getJSONObject("photo").getString("oid");
            JSONObject uploadForm = photoResult.getJSONObject("_upload_form");
            final String finishTarget = photoResult.getJSONObject("_finish_form").getString("target");
            
            // finishTarget and oid are final so this callback can carry them into finalizePhoto
            // once the upload completes.
            HttpClientResultCallback uploadCallback =  new HttpClientResultCallback()
            {
                @Override
                public void didFinishWithError(HubError error)
                {
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    if (delegate != null)
                    {
                        delegate.didFinishWithError(error);
                    }
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] responseHeaders, Object message)
                {
                    if (DebugConstants.DEBUG)
                    {
                        CCLogger.log(TAG, "uploadPhoto : didFinishRequest", String.format("Upload finished with result = %s", message));
                    }
                    // Only a completed upload reaches the finalize step; the upload's own message
                    // is logged and otherwise unused.
                    finalizePhoto(finishTarget, oid, compassItem, delegate);
                }
                
                @Override
                public void didStartRequest() 
                {
                    //No implementation
                }
            };

            ImageUploader.upload(uploadForm, compassItem, uploadCallback);
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            if (delegate != null)
            {
                delegate.didFinishWithError(new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, e.getMessage()));
            }
        }
    }

    /**
     * Finalizes the photo on Compass server
     */
    private void finalizePhoto(final String finishTarget, final String oid, final CompassItem compassItem, 
            final HttpClientResultCallback delegate)
    {
        if (DebugConstants.DEBUG)
        {
            CCLogger.log(TAG, "finalizePhoto", String.format("finishTarget : %s, oid : %s", finishTarget, oid));
        }
        
        // The PUT is synchronous and the thumbnail wait sleeps, so both run in doInBackground off
        // the main thread. onPostExecute then reports to the delegate on the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Carries the PUT result from doInBackground to onPostExecute.
            CompassHttpResult httpResult;
            
            @Override
            protected Void doInBackground(Void ... params)
            {
                JSONObject postData = new JSONObject();
                JSONObject photoModelName = new JSONObject();
                
                // First, handle register share action
                if (compassItem instanceof IUpSyncable)
                {
                    // For syncable items the body starts from the up-sync parameters, which may
                    // hold the "share" object read for metrics. The keys id, photo and
                    // access_token are then added, replacing any with the same name.
                    postData = UpSyncHelper.getParamsForSyncObject(compassItem, true);
                }

                // Then finalize the photo upload
                try
                {
                    photoModelName.put("caption", compassItem.getMessage());
                    photoModelName.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
                    photoModelName.put("entity_oid", compassItem.getEntityRecordOid());
                    postData.put("id", oid);
                    postData.put("photo", photoModelName);
                    postData.put("access_token", AuthenticationHelper.getLocalAccessToken());
                }
                catch (JSONException e)
                {
                    // On a JSON error the PUT is still sent with whatever keys were set before the
                    // failure.
                    CCLogger.error(TAG, "finalizePhoto", String.format("Exception occurred while finalizing photo, message : %s", e.getMessage()), e);
                }

                logPhotoSocialShareMetrics(oid, postData);
                
                // finishTarget is the URL the reserve response gave in _finish_form.target.
                httpResult = CompassHttpClient.getInstance().synchronousPut(finishTarget, postData);
                
                HubError error = httpResult.getError();
                if (error == null)
                {
                    Result hubResult = httpResult.getResult();
                    Object photoResult = hubResult.getObject();
                    // A thumbnail is looked for only when the PUT returned a JSON object.
                    if (photoResult instanceof JSONObject)
                    {
                        thumbnailUrl = parseThumbnailUrl((JSONObject)photoResult);
                        // parseThumbnailUrl returns null when photo.asset_thumb_url is missing, so
                        // no polling happens then. onPostExecute runs only after any polling ends,
                        // so the delegate's success waits for the thumbnail or the attempt limit.
                        if (thumbnailUrl != null)
                        {
                            attempts = 0;
                            waitForThumbnail();
                        }
                    }
                }
                return null;
            }
            
            private void logPhotoSocialShareMetrics(String photoOid, JSONObject postData)
            {
                JSONObject shareParams = postData.optJSONObject("share");
                String authType = null;
                if (shareParams != null)
                {
                    // optString gives "" rather than null when "socials" is absent, so authType is
                    // then "". A JSON array value comes back as its text.
                    authType = shareParams.optString("socials");
                    if (authType != null)
                    {
                        // Strips the array syntax, e.g. ["x","y"] becomes x,y, giving a
                        // comma-separated provider list.
                        authType = authType.replace("[", "").replace("]", "").replace("\"", "");
                    }
                }
                
                // Log Metrics
                TrackedParameterMap params = new TrackedParameterMap();
                params.put(TrackedParameterType.ACTION, TrackedParameterValue.SOCIAL_SHARE);
                params.put(TrackedParameterType.AUTH_PROVIDER, authType);
                // The photo oid from the reserve step is used as the record id, and the entity
                // table is the fixed social-share-photo value.
                params.put(TrackedParameterType.ENTITY_RECORD_OID, photoOid); // Photo OID
                params.put(TrackedParameterType.ENTITY_TABLE_NAME, TrackedParameterValue.SOCIAL_SHARE_PHOTO);
                AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params);
                
            }
            
            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                if (delegate != null)
                {
                    // httpResult was set in doInBackground before this runs.
                    HubError error = httpResult.getError();
                    
                    if (error != null)
                    {
                        delegate.didFinishWithError(error);
                    }
                    else
                    {
                        // Success carries the status, headers and body of the finalize PUT, not of
                        // the reserve or upload requests.
                        delegate.didFinishRequest(httpResult.getStatusCode(), httpResult.getHeaders(), httpResult.getResult().getObject());
                    }
                }
                
            }
        };
        task.execute();
     }

    /**
     * Parses the thumbnail url from a JSON object
     * 
     * @return thumbnailUrl
     */
    private String parseThumbnailUrl(JSONObject jsonObject)
    {
        // Stays null if either key is missing, after logging the JSONException.
        String thumbnailUrl = null;
        try
        {
            String url = jsonObject.getJSONObject("photo").getString("asset_thumb_url");
            // The raw asset_thumb_url goes through BucketUtil.parseThumbBucketFlag, and that
            // result is what gets polled.
            thumbnailUrl = BucketUtil.parseThumbBucketFlag(url);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
        }
        return thumbnailUrl;
    }

    /**
     * Checks to see if it is a JPEG
     * 
     * @return true if image is jpeg
     */
    public static boolean isJPEG(String contentType)
    {
        // Exact, case-sensitive match: "image/jpeg" gives true, while "image/png", null, or a
        // value with parameters such as "image/jpeg; q=1" gives false.
        return contentType != null && contentType.equals("image/jpeg");
    }

    /**
     * Request the header of the resource pointed to by the specified URL to find out the content type. 
     * 
     * @return contentType
     * @throws MalformedURLException
     * @throws IOException
     */
    public static String getContentType(String urlString) throws MalformedURLException, IOException
    {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try
        {
            // HEAD fetches only the headers. getContentType returns the Content-Type header, or
            // null if the server sends none.
            connection.setRequestMethod("HEAD");
            connection.connect();
            return connection.getContentType();
        }
        finally
        {
            // Runs on both success and exception so the connection is released each time.
            connection.disconnect();
        }
    }

    /**
     * Waits until the contentType is jpeg, up to a maximum number of attempts
     */
    private void waitForThumbnail()
    {
        // Stays null if the HEAD request fails, which isJPEG treats as not ready, so a failed
        // request is retried like a wrong type.
        String contentType = null;
        try
        {
            contentType = getContentType(thumbnailUrl);
            if (DebugConstants.DEBUG)
            {
                CCLogger.log(TAG, "waitForThumbnail", String.format("Actual content type: %s", contentType));
            }
        }
        catch (MalformedURLException e)
        {
            CCLogger.error(TAG, "waitForThumbnail", String.format("Malformed url: %s", e.getMessage()), e);
        }
        catch (IOException e)
        {
            CCLogger.error(TAG, "waitForThumbnail", String.format("IOException: %s", e.getMessage()), e);
        }
        
        boolean isJPEG = isJPEG(contentType);
        
        // There is a maximum number of trials
        if (attempts++ < MAX_ATTEMPTS)
        {
            // If contentType is jpeg, it terminates, otherwise sleep and retry
            if (!isJPEG)
            {
                try 
                {
                    Thread.sleep(WAIT_TIME);
                    // Retries recursively on the same thread; depth is bounded by MAX_ATTEMPTS.
                    waitForThumbnail();
                }
                catch (InterruptedException e) { }
            }
        }
    }
    
    /**
     * Updates an existing photo to CompassHQ
     */
    public void update(final CompassItem compassItem, final HttpClientResultCallback delegate)
    {
        
        //Requires an authenticated user and an item
        if (!AuthenticationHelper.isAuthenticated() || compassItem == null)
        {
            // A null item returns silently; only the not-logged-in case with an item is logged.
            // The delegate is not called either way.
            if(compassItem != null)
            {
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
            }
            return;
        }
        
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
        // Targets the same upload URL with the item's oid appended as an encoded path segment.
        builder.appendEncodedPath(compassItem.getOid());
        // The update request and its callbacks to delegate are handled entirely by
        // CompassHubHandler.
        handler.doUpdate(builder.toString(), compassItem, delegate);
    }
}
