package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Table of the banner images, holding their asset urls and asset paths for phone and tablet.
 */
@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject implements INavigable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);

        toReturn.put("name", String.class);
        toReturn.put("caption", String.class);

        toReturn.put("asset_url", String.class);
        toReturn.put("asset_path", String.class);

        toReturn.put("asset_tablet_path", String.class);
        toReturn.put("asset_tablet_url", String.class);

        toReturn.put("url", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String url) {
        put("asset_path", url);
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public void setAssetUrl(String assetFileName) {
        put("asset_url", assetFileName);
    }

    @Override
    public String getUrl() {
        return getAsString("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getAssetTabletPath() {
        return getAsString("asset_tablet_path");
    }

    public void setAssetTabletPath(String path) {
        put("asset_tablet_path", path);
    }

    public String getAssetTabletUrl() {
        return getAsString("asset_tablet_url");
    }

    public void setAssetTabletUrl(String url) {
        put("asset_tablet_url", url);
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

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }

    /**
     * Creates a Loadable object that will appropriately load the banner both as a phone
     * or tablet device.
     * @param isIcon
     *       Is this banner to be displayed as an icon
     * @return
     *      Loadable object.
     */
    public ILoadable getLoadable(boolean isIcon) {
        ILoadable toReturn = null;

        if (ApplicationDelegate.isTablet()) {
            toReturn = getTabletLoadable(isIcon);
        }
        //if it's not a tablet or it is a tablet, but the banner does not have a tablet image, then
        // use the non-tablet image.
        if (toReturn == null) {
            ILoadable loadableReplacementImage;
            // Icons load without a fallback. Full banners are wrapped so the default banner
            // drawable shows while the asset is pending or unavailable.
            if (isIcon) {// icon image
                toReturn = new ListLoadable(getAssetPath(), getAssetUrl());
            } else {//non icon image
                loadableReplacementImage = new ThemedLoadable(getAssetPath(), getAssetUrl());
                toReturn = new PendingLoadable(loadableReplacementImage, new ResLoadable(R.drawable.ic_default_banner));
            }

        }

        return toReturn;
    }

    /**
     * Creates a Loadable object that will load the banner's tablet image.
     *
     * @param isIcon
     *        Is this banner to be displayed as an icon
     * @return
     *      Loadable object, or null if there is no tablet image.
     */
    private ILoadable getTabletLoadable(boolean isIcon) {
        ILoadable toReturn = null;
        ILoadable loadableReplacementImage;

        //check if a tablet image exists, if so, use it.
        if (!StringUtility.isNullOrEmpty(getAssetTabletUrl())) { //Tablet
            if (isIcon) {// icon image
                toReturn = new ListLoadable(getAssetTabletPath(), getAssetTabletUrl());
            } else {//non icon image
                loadableReplacementImage = new ThemedLoadable(getAssetTabletPath(), getAssetTabletUrl());
                toReturn = new PendingLoadable(loadableReplacementImage, new ResLoadable(R.drawable.ic_default_banner));
            }
        }
        return toReturn;
    }

    /**
     * Only asset_path and asset_url are compared, so banners differing in name, caption or url are
     * still equal. Anything other than a Banner, including null, is unequal.
     */
    @Override
    public boolean equals(Object otherBanner) {
        boolean isEqual = false;

        if (otherBanner != null && otherBanner instanceof Banner) {
            isEqual = true;
            Banner compareTo = (Banner) otherBanner;
            //only test on a key set of values
            if (!safeGetAssetPath().equals(compareTo.safeGetAssetPath()) ||
                    !safeGetAssetUrl().equals(compareTo.safeGetAssetUrl())) {
                isEqual = false;
            }
        }

        return isEqual;
    }

    /**
     * Null maps to "" so equals needs no null checks. As a result, a null path and an empty path
     * compare equal.
     */
    private String safeGetAssetPath() {
        String toReturn = getAssetPath();
        if (toReturn == null) {
            toReturn = "";
        }
        return toReturn;
    }

    private String safeGetAssetUrl() {
        String toReturn = getAssetUrl();
        if (toReturn == null) {
            toReturn = "";
        }
        return toReturn;
    }

    @Override
    public int hashCode() {
        // Hashes only asset_path and asset_url, the columns compared by equals; null hashes as "".
        return 31 * safeGetAssetPath().hashCode() + safeGetAssetUrl().hashCode();
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", "name", "url", "asset_path");
    }
}
