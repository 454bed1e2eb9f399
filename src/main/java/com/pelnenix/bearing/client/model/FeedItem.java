package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the event's social wall, in activity-stream form: who (actor) did what (verb) to
 * which object, about which target (a record of the event, named by objectType and id), when
 * (published). actor, object and target are kept as JSON text. The first page of the wall is
 * cached: the filtered wall in feed_items, the unfiltered one in unfiltered_feed_items.
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject implements Parcelable {

    private static final String TAG = FeedItem.class.getSimpleName();

    static final String FILTERED_TABLE = "feed_items";
    static final String UNFILTERED_TABLE = "unfiltered_feed_items";

    /** The record an entry is about. */
    public static class Target {
        private final String objectType;
        private final String oid;

        Target(JSONObject json) {
            this.objectType = json.optString("objectType", null);
            this.oid = json.optString("id", null);
        }

        public String getObjectType() {
            return objectType;
        }

        public String getOid() {
            return oid;
        }
    }

    public FeedItem() {
        super();
    }

    /** An entry of the hub's feed: {"id", "verb", "published", "actor", "object", "target"}. */
    public FeedItem(JSONObject json) {
        this();
        setOid(json.optString("id", null));
        put("verb", json.optString("verb", null));
        put("published", json.optString("published", null));
        putJSON("actor", json.optJSONObject("actor"));
        putJSON("object", json.optJSONObject("object"));
        putJSON("target", json.optJSONObject("target"));
        setUpdatedBy("S");
    }

    private FeedItem(Parcel in) {
        super(in);
    }

    private void putJSON(String key, JSONObject value) {
        put(key, value == null ? null : value.toString());
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("verb", String.class);
        toReturn.put("published", String.class);
        toReturn.put("actor", String.class);
        toReturn.put("object", String.class);
        toReturn.put("target", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getVerb() {
        return getAsString("verb");
    }

    public String getPublished() {
        return getAsString("published");
    }

    public JSONObject getActor() {
        return json("actor");
    }

    public JSONObject getObject() {
        return json("object");
    }

    /** The target, or null when the entry has none. */
    public Target getTarget() {
        JSONObject target = json("target");
        return target == null ? null : new Target(target);
    }

    private JSONObject json(String key) {
        String text = getAsString(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            CCLogger.error(TAG, "json", "bad " + key + " of feed item " + getOid(), e);
            return null;
        }
    }

    /**
     * Caches the entry with the wall it came from (a SocialWallModel.Type: UNFILTERED goes to
     * unfiltered_feed_items, FILTERED to feed_items).
     */
    public long save(Enum<?> wallType) {
        if (wallType != null && "UNFILTERED".equals(wallType.name())) {
            ContentValues values = new ContentValues();
            for (String column : propertyNames()) {
                if (!"pk".equals(column) && get(column) != null) {
                    values.put(column, String.valueOf(get(column)));
                }
            }
            String[] oid = new String[]{String.valueOf(getOid())};
            long updated = getStorageManager().getDatabaseQueryHelper().update(DBContextType.EVENT, UNFILTERED_TABLE, values, "oid = ?", oid);
            return updated > 0 ? updated : getStorageManager().getDatabaseQueryHelper().insertOrThrow(DBContextType.EVENT, UNFILTERED_TABLE, "last_sync", values);
        }
        return save();
    }

    public static List<FeedItem> getAllFeedItems() {
        return SyncObject.findByCriteria(FeedItem.class, null, "published DESC");
    }

    public static List<FeedItem> getAllUnfilteredFeedItems() {
        return SyncObject.findByRawQuery(FeedItem.class, "SELECT * FROM " + UNFILTERED_TABLE + " ORDER BY published DESC");
    }

    /** The filtered wall without the user's own shares to the event (what a signed-out user sees). */
    public static List<FeedItem> getSocialWallItems() {
        List<FeedItem> items = new ArrayList<FeedItem>();
        for (FeedItem item : getAllFeedItems()) {
            if (!item.isEventShare()) {
                items.add(item);
            }
        }
        return items;
    }

    /** A share of the user to the event itself. */
    boolean isEventShare() {
        Target target = getTarget();
        return "share".equals(getVerb()) && target != null && "event".equalsIgnoreCase(target.getObjectType());
    }

    public static void deleteAllFilteredFeeds() {
        getStorageManager().getDatabaseQueryHelper().deleteAll(DBContextType.EVENT, FILTERED_TABLE);
    }

    public static void deleteAllUnfilteredFeeds() {
        getStorageManager().getDatabaseQueryHelper().deleteAll(DBContextType.EVENT, UNFILTERED_TABLE);
    }

    /** On sign-out: the user's shares to the event leave the cached filtered wall. */
    public static void deleteAllEventShareInFilteredFeeds() {
        for (FeedItem item : getAllFeedItems()) {
            if (item.isEventShare()) {
                item.delete();
            }
        }
    }

    /** On sign-out: the cached unfiltered wall no longer marks entries as liked by the user. */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        for (FeedItem item : getAllUnfilteredFeedItems()) {
            JSONObject object = item.getObject();
            JSONObject likes = object == null ? null : object.optJSONObject("likes");
            if (likes != null && likes.optBoolean("includes_you")) {
                try {
                    likes.put("includes_you", false);
                } catch (JSONException e) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("object", object.toString());
                getStorageManager().getDatabaseQueryHelper().update(DBContextType.EVENT, UNFILTERED_TABLE, values, "oid = ?", new String[]{String.valueOf(item.getOid())});
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
