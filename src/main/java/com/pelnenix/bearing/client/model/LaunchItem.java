package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.content.res.Resources;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A button of the event guide's home: its title, its icon (icon_name: the theme's image under that
 * key, else the app's drawable "ic_" + key) and the page it opens. A button may need a signed-in
 * user or an attendee of the event; it is locked for anyone else.
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject implements Parcelable, INavigable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("url", String.class);
        toReturn.put("sort_index", Integer.class);
        toReturn.put("requires_login", Boolean.class);
        toReturn.put("requires_attendee", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getDisplayName() { return getAsString("display_name"); }

    public String getIconName() { return getAsString("icon_name"); }

    @Override
    public String getUrl() { return getAsUrl("url"); }

    public int getSortIndex() { return getAsIntPrimitive("sort_index"); }

    /** Locked while the button needs a sign-in or an attendee the user is not. */
    public boolean isLocked() {
        if (getAsBoolean("requires_login") && !User.getInstance().isAuthenticated()) {
            return true;
        }
        return getAsBoolean("requires_attendee") && !User.getInstance().isAssociatedWithEvent(Event.getSelectedEventOid());
    }

    /** The button's icon: this item's key with the drawable "ic_" + key as its default. */
    public ILoadable getLoadable(Resources resources) {
        return getLoadable(getIconName(), "ic_" + getIconName(), resources);
    }

    /**
     * The icon for a key: the event theme's image under images.&lt;key&gt; (shown over the app's
     * drawable of that name until it is ready), else the app's drawable; null when neither exists.
     */
    public static ILoadable getLoadable(String key, String drawableName, Resources resources) {
        int drawableId = resources.getIdentifier(drawableName, "drawable", "com.pelnenix.appiZ6sQucn1b");
        ResLoadable fallback = drawableId == 0 ? null : new ResLoadable(drawableId);
        JSONObject theme = Theme.getThemeAsJson();
        JSONObject images = theme == null ? null : theme.optJSONObject("images");
        JSONObject image = images == null || key == null ? null : images.optJSONObject(key);
        if (image != null) {
            ThemedLoadable themed = new ThemedLoadable(image);
            return fallback == null ? themed : new PendingLoadable(themed, fallback);
        }
        return fallback;
    }

    @Override
    public String toString() {
        return "LaunchItem " + getFormattedValues("oid", "display_name", "url");
    }

    public LaunchItem() {
        super();
    }

    private LaunchItem(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {
        @Override
        public LaunchItem createFromParcel(Parcel in) {
            return new LaunchItem(in);
        }

        @Override
        public LaunchItem[] newArray(int size) {
            return new LaunchItem[size];
        }
    };
}
