package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to fetch the user photos for a given activity's OID.
 */
public class ActivityUserPhotosFetcher {
    /**
     * Log tag, taken from the class name.
     */
    private static final String TAG = ActivityUserPhotosFetcher.class.getSimpleName();

    /**
     * Watchers are notified in the order they were added.
     */
    private List<UserPhotosWatcher> watchers = new ArrayList<UserPhotosWatcher>();


    /**
     * This method is used to add someone who would like to be notified of when photos have finished
     * downloading.
     *
     * @param watcher
     */
    public void addWatcher(UserPhotosWatcher watcher){
        // A watcher that is already registered is not added again, so it gets each notification
        // once. contains() compares with equals().
        if(!watchers.contains(watcher)){
            watchers.add(watcher);
        }
    }


    /**
     * This method is used to remove someone from the watchers that are notified of when photos
     * have finished downloading.
     *
     * @param watcher
     */
    public boolean removeWatcher(UserPhotosWatcher watcher){
       // Returns false when the watcher was not registered.
       return watchers.remove(watcher);
    }


    /**
     * This method is used to issue a fetch for the photos associated with an activity's OID.
     *
     * @param activityOid The activity's oid whose photos are to be fetched.
     */
    public void fetchPhotosFor(String  activityOid){

        if(DebugConstants.DEBUG){
            CCLogger.log(TAG, "fetchPhotosFor", String.format("Fetching photos for %s", activityOid));
        }

        // Verify the activityOid is acceptable
        if(StringUtility.isNullOrEmpty(activityOid)){
            // A null or empty oid never reaches the network. Watchers get the error synchronously,
            // before this method returns.
            notifyWatchersOfError("Failed to fetch photos - invalid activity oid");
            return;
        }

        // The request is asynchronous. Watchers registered when the callback fires are the ones
        // notified, not those present at the time of this call.
        CompassHttpClient.getInstance().get(getUrlForOid(activityOid), new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                // Do nothing
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.error(TAG, "fetchPhotosFor", String.format("Failed to fetch photos, hubError : %s",
                        hubError.getHubErrorMessage()));
                notifyWatchersOfError(hubError.getHubErrorMessage());
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                // Parsing failures are reported through the same error path as network errors.
                parsePhotos(result);
            }
        });
    }


    /**
     * Helper method called to inform watchers when photo downloading has completed.
     *
     * @param assets The assets downloaded for the given activity.
     */
    private void notifyWatchers(List<Asset> assets){
        // A watcher must not add or remove watchers from inside this callback. The for-each over
        // an ArrayList would throw ConcurrentModificationException.
        for(UserPhotosWatcher watcher : watchers){
            watcher.photosFinishedDownloading(assets);
        }
    }


    /**
     * Helper method called to inform watchers when an error has occurred while trying to download
     * photos.
     *
     * @param message The specific message about what went wrong.
     */
    private void notifyWatchersOfError(String message){
        for(UserPhotosWatcher watcher : watchers){
            watcher.photosFinishedDownloadingWithError(message);
        }
    }


    /**
     * Converts the response into Assets. It expects a JSONObject holding a "photos" array. Any
     * missing key or non-object element fails the whole batch with one error, and no partial list
     * is delivered. An empty array is delivered as a successful, empty list.
     */
    private void parsePhotos(Object result){
        try{

            if(DebugConstants.DEBUG){
                CCLogger.log(TAG, "parsePhotos", String.format("Parsing photos for result = %s", result));
            }

            // The result of this call is expected to be a json object
            if(!(result instanceof JSONObject)){
                String errorMsg = String.format("Unexpected result = %s", result);
                CCLogger.error(TAG, "parsePhotos", errorMsg);
                notifyWatchersOfError(errorMsg);
                return;
            }

            // Fetch the json data
            JSONObject resultObject = (JSONObject)result;
            // Throws JSONException if "photos" is absent or is not an array.
            JSONArray jsonAssets = resultObject.getJSONArray("photos");

            // Convert those json values into the corresponding model
            List<Asset> assets = new ArrayList<Asset>(jsonAssets.length());
            Asset asset;
            JSONObject json;
            // One malformed element aborts the loop, and the assets already converted are
            // discarded.
            for(int i = 0; i < jsonAssets.length(); i++){
                json = jsonAssets.getJSONObject(i);
                asset = jsonToAsset(json);
                assets.add(asset);
            }

            // Tell the people who care that it's done
            notifyWatchers(assets);
        }
        catch (JSONException e){
            // The raw result is included in the message, and watchers receive that same text.
            String errorMsg = String.format("Unable to parse photos for result = %s", result);
            CCLogger.error(TAG, "parsePhotos", errorMsg, e);
            notifyWatchersOfError(errorMsg);
        }
    }


    /**
     * Builds the gallery URL with the oid as a path segment, then appends the access token.
     */
    private String getUrlForOid(String activityOid){
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL);
        uriBuilder.appendPath(activityOid);
        uriBuilder.appendAccessToken();
        return uriBuilder.build().toString();
    }


    /**
     * Helper method used to convert json values into an Asset.
     *
     * @param json The json values of the asset.
     * @return The fully parsed Asset.
     * @throws JSONException
     */
    private Asset jsonToAsset(JSONObject json)throws JSONException{
        Asset asset = new Asset();
        // Every asset from this endpoint is tagged as a user image, whatever the JSON says.
        asset.setAssetType("IMAGE_USER");
        // Each getString() throws JSONException when the key is missing, which fails the whole
        // batch.
        asset.setAssetUrl(json.getString("asset_url"));
        asset.setAssetPath(json.getString("asset_path"));
        asset.setThumbnailUrl(json.getString("asset_thumb_url"));
        asset.setThumbnailPath(json.getString("asset_thumb_path"));
        asset.setCaption(json.getString("caption"));
        asset.setEntityRecordOid(json.getString("entity_oid"));
        asset.setEntityTableName(json.getString("entity_type"));
        asset.setCreatedAt(DateUtility.stringToDate(json.getString("created_at")));
        asset.setUpdatedAt(DateUtility.stringToDate(json.getString("updated_at")));

        return asset;
    }

}
