package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * An image of the event theme: either an entry of the theme JSON (its asset_path, downloaded from
 * asset_url into the event's asset folder) or a file bundled in the app's assets (the default the
 * theme replaces). Its id is the drawable or string resource it stands for.
 */
public class ThemedLoadable extends BaseLoadable {

    private final String path;
    private final String url;
    private int id;
    private boolean bundled;

    public ThemedLoadable(JSONObject themeImage) {
        this(themeImage.optString("asset_path", null), themeImage.optString("asset_url", null));
    }

    public ThemedLoadable(String path) {
        this(path, null);
    }

    public ThemedLoadable(String path, String url) {
        this.path = path;
        this.url = url;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    @Override
    public boolean isBundled() {
        return bundled;
    }

    @Override
    public String getAssetUrl() {
        return url;
    }

    /** Bundled: the path inside the app's assets; otherwise the local file. */
    @Override
    public String getAssetPath() {
        return bundled ? path : ListLoadable.localPathFor(path);
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public boolean exists() {
        if (TextUtils.isEmpty(path)) return false;
        if (bundled) return FilesystemUtil.bundledFileExists(path);
        File file = new File(getAssetPath());
        return file.exists() && file.length() > 0;
    }

    @Override
    public void didStartLoad(boolean success) {
    }

    @Override
    public void didFinishLoad(boolean success) {
    }

    @Override
    public void didFailLoad(boolean success) {
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThemedLoadable)) return false;
        ThemedLoadable other = (ThemedLoadable) o;
        return id == other.id && bundled == other.bundled && TextUtils.equals(path, other.path)
                && TextUtils.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return id * 31 + (path == null ? 0 : path.hashCode());
    }
}
