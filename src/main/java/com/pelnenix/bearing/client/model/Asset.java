/*
 * Holds one image or document row linked to another record, and turns its path and url columns
 * into loadables for display. getLoadable picks between thumbnail and full image by purpose.
 * getFullLoadable sizes to the current screen, and getThumbnailLoadable sizes to a box the caller
 * gives. The Parcelable parts hand the row's values to and from SyncObject's parcel form, so an
 * asset can be passed between screens.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationDelegate;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * An image or document of a record (entity_table_name / entity_record_oid). asset_type is one of
 * IMAGE_MAIN, IMAGE_DETAIL, IMAGE_USER, DOCUMENT; the file is at asset_path in the event bundle or
 * at asset_url on the server, with an optional smaller thumbnail.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject implements Parcelable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first, then the asset columns in this order. propertyNames
        // returns this same key set.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("asset_type", String.class);
        toReturn.put("asset_path", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("thumbnail_path", String.class);
        toReturn.put("thumbnail_url", String.class);
        toReturn.put("caption", String.class);
        toReturn.put("original_asset_size", Long.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getAssetType() {
        return getAsString("asset_type");
    }

    public void setAssetType(String assetType) {
        put("asset_type", assetType);
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public String getAssetUrl() {
        // Both url getters read through getAsUrl rather than getAsString, unlike the path getters.
        return getAsUrl("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    public String getThumbnailPath() {
        return getAsString("thumbnail_path");
    }

    public void setThumbnailPath(String thumbnailPath) {
        put("thumbnail_path", thumbnailPath);
    }

    public String getThumbnailUrl() {
        return getAsUrl("thumbnail_url");
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        put("thumbnail_url", thumbnailUrl);
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }

    /** The size in bytes of the original file, 0 when unknown. */
    public long getOriginalAssetSize() {
        return getAsLongPrimitive("original_asset_size");
    }

    /** True for the IMAGE_* types. */
    public boolean isImageAssetType() {
        // The check is a plain prefix match. "IMAGE_DETAIL" gives true, while "DOCUMENT" and a
        // null type give false.
        return getAssetType() != null && getAssetType().startsWith("IMAGE");
    }

    /** A GIF (by its path or url) is shown animated. */
    public boolean isAnimated() {
        // When a path is set, only the path is checked, even if the url ends in .gif. Locale.US
        // keeps the lowercasing the same on every device, so "photo.GIF" always becomes
        // "photo.gif".
        String name = getAssetPath() != null ? getAssetPath() : getAssetUrl();
        return name != null && name.toLowerCase(Locale.US).endsWith(".gif");
    }

    /** The icon form uses the thumbnail when the asset has one. */
    public ILoadable getLoadable(boolean isIcon) {
        // A thumbnail path or a thumbnail url alone is enough. Both are handed to ListLoadable, so
        // one of them may be null.
        if (isIcon && (getThumbnailPath() != null || getThumbnailUrl() != null)) {
            return new ListLoadable(getThumbnailPath(), getThumbnailUrl());
        }
        // Non-icon requests, and icons for assets without a thumbnail, both get the screen-sized
        // full image.
        return getFullLoadable();
    }

    /** The whole image, decoded down to about the screen's size (full-screen photos). */
    public SizedLoadable getFullLoadable() {
        // The metrics are those of the display at call time. After a rotation, width and height
        // swap, so a loadable made before it keeps the old box.
        android.util.DisplayMetrics screen = ApplicationDelegate.getContext().getResources().getDisplayMetrics();
        return new SizedLoadable(getAssetPath(), getAssetUrl(), screen.widthPixels, screen.heightPixels);
    }

    public SizedLoadable getThumbnailLoadable(int width, int height) {
        boolean hasThumbnail = getThumbnailPath() != null || getThumbnailUrl() != null;
        // Without a thumbnail, the full file is loaded instead, scaled to the same requested width
        // and height.
        return hasThumbnail ? new SizedLoadable(getThumbnailPath(), getThumbnailUrl(), width, height)
                : new SizedLoadable(getAssetPath(), getAssetUrl(), width, height);
    }

    @Override
    public String toString() {
        return "Asset " + getFormattedValues("oid", "asset_type", "asset_path", "entity_table_name", "entity_record_oid");
    }

    public Asset() {
        super();
    }

    private Asset(Parcel in) {
        // All stored values are restored by SyncObject's parcel constructor. CREATOR below calls
        // it.
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
