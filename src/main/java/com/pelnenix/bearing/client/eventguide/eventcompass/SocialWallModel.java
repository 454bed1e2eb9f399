/*
 * Loads a paged social feed into memory and keeps a database cache and paging settings for it.
 * loadWithMore(false) clears the next-page URL, which makes the next fetch a first-page request.
 * That request's URL comes from the selected event's feeds JSON and it carries an
 * If-Modified-Since value from stored settings. A 200 response stores the Last-Modified header and
 * parses the items into data and entityMapping. On the first page the response also rewrites the
 * cached feed rows and stores the second-page URL. When no items are shown and the request errors,
 * including "not modified", the cached items are loaded from the database in the background and
 * the stored second-page URL is restored. FILTERED and UNFILTERED models keep separate settings,
 * tables and URLs. The Parcelable fields travel in a fixed order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWallModel extends Model<List<FeedItem>> implements Parcelable {
    private static final String TAG = SocialWallModel.class.getSimpleName();

    // MARK: Private Members
    private final List<FeedItem> data = new ArrayList<FeedItem>();
    /**
     * Maps a feed item to the object type and oid of its target. Items without a target have no
     * entry.
     */
    private final Map<FeedItem, ParsedEntity> entityMapping = new HashMap<FeedItem, ParsedEntity>();

    /**
     * When this is null or empty, isFirstPage is true and the next fetch builds a first-page URL.
     */
    private String urlToNextPage;
    /**
     * Starts true before any load has run.
     */
    private boolean hasMore = true;
    private Type modelType = Type.FILTERED;

    public enum Type {
        FILTERED(0),
        UNFILTERED(1);

        private final int value;
        Type(int value) { this.value = value; }
        public int value() { return value; }
        /**
         * Any int other than 0 or 1 maps to UNFILTERED.
         */
        public static Type valueOf(int type) {
            Type regionType = UNFILTERED;
            switch (type) {
                case 0:
                    regionType = FILTERED;
                    break;
                case 1:
                    regionType = UNFILTERED;
                    break;
            }
            return regionType;
        }
    }

    public SocialWallModel(Parcel in) {
        readFromParcel(in);
    }

    public SocialWallModel(Type modelType) {
        this.modelType = modelType;
    }

    public List<FeedItem> getData() {
        return data;
    }

    public int getCount() {
        return getData().size();
    }

    public Object getItem(int position) {
        return getData().get(position);
    }

    /**
     * Passing false discards paging so the feed restarts from the first page. Passing true
     * continues from urlToNextPage, or from the first page if no URL is held.
     */
    public void loadWithMore(boolean more) {
        if (!more) {
            urlToNextPage = null;
        }
        fetchSocialFeed(more);
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Returns null for an item with no target. A position outside data makes List.get throw.
     */
    public ParsedEntity getParsedEntity(int position) {
        FeedItem item = (FeedItem)getItem(position);
        return entityMapping.get(item);
    }

    private void fetchSocialFeed(boolean more) {
        String url = getFetchSocialFeedsUrl();
        // With no URL, no request is made and the load ends at once.
        if (TextUtils.isEmpty(url)) {
            setHasMore(false);
            didFinishLoad();
        } else {
            List<Header> headers = new ArrayList<Header>();

            // Only first-page requests are conditional; later pages are sent without
            // If-Modified-Since.
            if (!more) {
                String lastModified = "";
                switch (modelType) {
                    case UNFILTERED:
                        lastModified = EventSetting.settingValueForName("unfilteredSocialWallLastModified");
                        break;
                    default:
                        // The filtered feed keeps its timestamp under "Last-Modified" and the
                        // unfiltered feed under its own key, so each feed is revalidated on its
                        // own.
                        lastModified = EventSetting.settingValueForName("Last-Modified");;
                }
                headers.add(new BasicHeader("If-Modified-Since", lastModified));
            }

            Context context = ApplicationDelegate.getContext();
            // Every request carries the versioned API header. Both its name and its value come
            // from string resources.
            headers.add(new BasicHeader(context.getString(R.string.versioned_api_header), context.getString(R.string.cc_api_release)));
            CompassHttpClient compassClient = new CompassHttpClient(headers.toArray(new Header[0]));
            compassClient.get(url, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                    didStartLoad();
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                    // While sharing is disabled, any response is ignored: nothing is parsed and
                    // hasMore becomes false.
                    if (SocialSharingHandler.isSharingDisabled()) {
                        setHasMore(false);
                        didFinishLoad();
                    } else {
                        // Only status 200 changes data. Any other status that reaches this
                        // callback just finishes the load and leaves data and hasMore as they
                        // were.
                        if (200 == statusCode) {
                            for (Header header : headers) {
                                if (header.getName().equals("Last-Modified")) {
                                    switch (modelType) {
                                        case UNFILTERED:
                                            EventSetting.saveSettingValueForName(header.getValue(), "unfilteredSocialWallLastModified");
                                            break;
                                        default:
                                            EventSetting.saveSettingValueForName(header.getValue(), "Last-Modified");
                                            break;
                                    }
                                    // Only the first header named exactly "Last-Modified" is
                                    // stored; the name comparison is case-sensitive.
                                    break;
                                }
                            }
                            parseFeedsResult(result);
                        }
                        didFinishLoad();
                    }
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    if (SocialSharingHandler.isSharingDisabled()) {
                        setHasMore(false);
                        didFinishLoad();
                    } else {
                        // The cache is loaded only when nothing is shown, so an error on a later
                        // page keeps the items already loaded. The cache load finishes on its own
                        // later and calls didFinishLoad again.
                        if (data.size() == 0) {
                            loadCachedSocialFeeds();
                        }
                        setHasMore(false);
                        if (hubError != null) {
                            // For "not modified", urlToNextPage is restored from the stored
                            // second-page URL. If that value is non-empty, isFirstPage becomes
                            // false and hasMore goes back to true, so paging can continue from the
                            // cached first page.
                            if (HubError.HubErrorCode.NOT_MODIFIED == hubError.getStatusCode()) {
                                switch (modelType) {
                                    case UNFILTERED:
                                        urlToNextPage = EventSetting.settingValueForName("unfilteredFeedsSecondPageUrl");
                                        break;
                                    default:
                                        urlToNextPage = EventSetting.settingValueForName("secondPageUrl");
                                        break;
                                }
                                if (!isFirstPage()) {
                                    setHasMore(true);
                                }
                            }
                            // This is logged for every non-null error, "not modified" included.
                            CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode=" + hubError.getStatusCode() + "  hubError=" + hubError.getHubErrorMessage());
                        } else {
                            CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
                        }
                        didFinishLoad();
                    }
                }
            });
        }
    }

    /**
     * Builds the mapping off the main thread from a copy of data, so changes to data during the
     * run do not affect it. onPostExecute then replaces the whole mapping on the main thread and
     * reports the load as finished.
     */
    public void refreshEntityMappings() {
        final List<FeedItem> snapshot = new ArrayList<FeedItem>(data);
        AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>> task = new AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>>() {
            @Override
            protected Map<FeedItem, ParsedEntity> doInBackground(Void... params) {
                Map<FeedItem, ParsedEntity> theMap = new HashMap<FeedItem, ParsedEntity>();
                generateEntityMappings(snapshot, theMap);
                return theMap;
            }

            @Override
            protected void onPostExecute(Map<FeedItem, ParsedEntity> map) {
                super.onPostExecute(map);
                entityMapping.clear();
                entityMapping.putAll(map);
                didFinishLoad();
            }
        };
        task.execute();
    }

    private void loadCachedSocialFeeds() {
        // Filled in the background and merged in onPostExecute, so entityMapping itself is only
        // changed on the main thread.
        final Map<FeedItem, ParsedEntity> cachedMapping = new HashMap<FeedItem, ParsedEntity>();
        AsyncTask<Void,Void,List<FeedItem>> task = new AsyncTask<Void,Void,List<FeedItem>>() {
            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                List<FeedItem> cached;
                switch (modelType) {
                    case UNFILTERED:
                        cached = FeedItem.getAllUnfilteredFeedItems();
                        break;
                    default:
                        // For the filtered type, the cache source depends on whether the user is
                        // signed in.
                        if (AuthenticationHelper.isAuthenticated()) {
                            cached = FeedItem.getAllFeedItems();
                        } else {
                            cached = FeedItem.getSocialWallItems();
                        }
                }

                generateEntityMappings(cached, cachedMapping);

                return cached;
            }

            @Override
            protected void onPostExecute(List<FeedItem> result) {
                // Existing mapping entries are kept, and the cached ones are added or overwritten.
                // data is then fully replaced by the cached list.
                entityMapping.putAll(cachedMapping);
                data.clear();
                data.addAll(result);
                didFinishLoad();
            }
        };
        task.execute();
    }

    private void generateEntityMappings(List<FeedItem> items, Map<FeedItem, ParsedEntity> theMap) {

        // A null map sends the entries straight into entityMapping.
        Map<FeedItem, ParsedEntity> map = theMap != null ? theMap : entityMapping;
        for (FeedItem feedItem : items) {
            generateEntityMapping(feedItem, map);
        }
    }

    private void generateEntityMapping(FeedItem feedItem, Map<FeedItem, ParsedEntity> entityMapping) {
        FeedItem.Target target = feedItem.getTarget();

        if (target != null) {
            String type = target.getObjectType();
            String oid = target.getOid();

            ParsedEntity entity = new ParsedEntity(type, oid);
            entityMapping.put(feedItem, entity);
        }
    }

    /**
     * Checks whether the target's entity is stored locally. The type is capitalised into a class
     * name, mapped to a table and then to a model class, and the oid is looked up in it. For
     * example, type "activity" becomes "Activity". The result is false when there is no target, no
     * matching class or no row with that oid.
     */
    public boolean feedItemExists(FeedItem feedItem) {
        boolean exists = false;

        FeedItem.Target target = feedItem.getTarget();

        if (target != null) {
            String type = target.getObjectType();
            String oid = target.getOid();

            String tableName = EntityMetadata.tableNameForClassName(StringUtils.capitalize(type));
            Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(tableName);

            if (clazz != null) {
                SyncObject entity = SyncObject.findFirstByOid(clazz, oid);
                exists = entity != null;
            }
        }

        return exists;
    }

    protected String getEntityName(FeedItem feedItem) {
        ParsedEntity entity = entityMapping.get(feedItem);
        // Null when the item has no mapping entry.
        return entity != null ? entity.getName() : null;
    }

    /**
     * Later pages use urlToNextPage unchanged. A first-page URL comes from the selected event's
     * feeds JSON: the "user" template with :user_oid replaced when the user is signed in,
     * otherwise "common". For UNFILTERED, "/all" is appended, so ".../feeds" becomes
     * ".../feeds/all". The result is null when there is no event, no feeds, or a key is missing.
     */
    private String getFetchSocialFeedsUrl() {
        String url = null;
        if (!isFirstPage()) {
            url = urlToNextPage;
        } else {
            Event event = Event.getSelectedEvent();

            if (event != null) {
                String feeds = event.getFeeds();
                if (feeds != null) {

                    try {
                        JSONObject feedsJson = new JSONObject(feeds);

                        if (AuthenticationHelper.isAuthenticated()) {
                            url = feedsJson.getString("user");
                            url = url.replace(":user_oid", User.getInstance().getOid());
                        } else {
                            url = feedsJson.getString("common");
                        }
                        if (modelType == Type.UNFILTERED) {
                            url = url + "/all";
                        }
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "getFetchSocialFeedUrl", "Unable to parse feeds " + feeds);
                        url = null;
                    }
                }
            }
        }

        return url;
    }

    private void parseFeedsResult(Object result) {
        if (result != null && result instanceof JSONObject) {
            try {
                // On the first page, the stored rows and the in-memory data for this type are
                // cleared before the new items are added. If the delete throws DatabaseException,
                // the feed table is created instead and data is not cleared.
                if (isFirstPage()) {
                    try {
                        switch (modelType) {
                            case UNFILTERED: {
                                FeedItem.deleteAllUnfilteredFeeds();
                                break;
                            }
                            default: {
                                FeedItem.deleteAllFilteredFeeds();
                                break;
                            }
                        }
                        getData().clear();
                    } catch (DatabaseException e) {
                        DatabaseQueryHelper helper = new DatabaseQueryHelper();

                        String tableName = "feed_items";

                        if (modelType == Type.UNFILTERED) {
                            tableName = "unfiltered_feed_items";
                        }

                        helper.createFeedItemTable(tableName);
                    }
                }

                JSONObject JSONResult = (JSONObject)result;

                JSONArray items = JSONResult.getJSONArray("items");

                for (int i=0; i<items.length(); i++) {
                    FeedItem item = new FeedItem(items.getJSONObject(i));
                    try {
                        // An equal item already present is removed and added again, so it moves to
                        // the end with the new values. Only first-page items are saved to the
                        // database; later pages live only in memory.
                        if (getData().contains(item)) {
                            data.remove(item);
                        }
                        data.add(item);
                        generateEntityMapping(item, entityMapping);
                        if (isFirstPage()) item.save(modelType);
                    } catch (Exception e) {
                        // A save failure is logged and the loop goes on. The item has already been
                        // added to data and the mapping.
                        CCLogger.warn(TAG, "parseFeedsResult", "Unable to save feed item " + item);
                    }
                }

                // A "next" entry drives paging; without one, hasMore becomes false.
                if (JSONResult.has("next")) {
                    String next = JSONResult.optString("next");

                    // This is checked before urlToNextPage is updated below, so only the first
                    // page's "next" is stored. That stored value is what a later "not modified"
                    // response restores.
                    if (isFirstPage()) {
                        switch (modelType) {
                            case UNFILTERED:
                                EventSetting.saveSettingValueForName(next, "unfilteredFeedsSecondPageUrl");
                                break;
                            default:
                                EventSetting.saveSettingValueForName(next, "secondPageUrl");
                                break;
                        }
                    }

                    urlToNextPage = next;
                    setHasMore(true);
                } else {
                    setHasMore(false);
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "parseFeedsResult", "Unable to parse result " + result);
            }
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Any non-empty next-page URL means the model is past the first page.
     */
    private boolean isFirstPage() {
        return StringUtility.isNullOrEmpty(urlToNextPage);
    }

    public Type getModelType() {
        return modelType;
    }

    // MARK: Parcelable stuff

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly: superclass fields, data, hasMore as 0 or 1,
     * urlToNextPage, the mapping as a count followed by pairs, and the type as an int.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // readList appends into the final data list rather than replacing it.
        in.readList(data, FeedItem.class.getClassLoader());
        setHasMore(in.readInt() == 1);
        urlToNextPage = in.readString();
        readEntityMapping(in);
        modelType = Type.valueOf(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeList(data);
        out.writeInt(hasMore() ? 1 : 0);
        out.writeString(urlToNextPage);
        writeEntityMapping(out, flags);
        out.writeInt(modelType.value());
    }

    private void readEntityMapping(Parcel in) {
        entityMapping.clear();
        // Each of the count entries is a FeedItem key followed by its ParsedEntity, in the same
        // order writeEntityMapping writes them.
        int count = in.readInt();
        for (int i=0; i<count; i++) {
            FeedItem feedItem = (FeedItem)in.readParcelable(FeedItem.class.getClassLoader());
            ParsedEntity parsedEntity = (ParsedEntity)in.readParcelable(ParsedEntity.class.getClassLoader());
            entityMapping.put(feedItem, parsedEntity);
        }
    }

    private void writeEntityMapping(Parcel out, int flags) {
        // The count comes first so readEntityMapping knows how many key/value pairs follow.
        out.writeInt(entityMapping.size());
        for (Iterator<FeedItem> iterator = entityMapping.keySet().iterator(); iterator.hasNext();) {
            FeedItem feedItem  = iterator.next();
            out.writeParcelable(feedItem, flags);
            out.writeParcelable(entityMapping.get(feedItem), flags);
        }
    }

    public static final Parcelable.Creator<SocialWallModel> CREATOR
            = new Parcelable.Creator<SocialWallModel>() {
        public SocialWallModel createFromParcel(Parcel in) {
            return new SocialWallModel(in);
        }

        public SocialWallModel[] newArray(int size) {
            return new SocialWallModel[size];
        }
    };
}
