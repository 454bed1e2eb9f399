package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import org.json.JSONObject;

/**
 * A thumbnail downloaded from the URL under urlKey (its bucket flag filled in), kept at the asset
 * path under pathKey when the row has one, else in the image cache of the given database context.
 */
public class RemoteImageBinder extends ImageBinder {

    private final String pathKey;
    private final String urlKey;
    private final DBContextType dbContext;

    public RemoteImageBinder(int viewId, String pathKey, String urlKey) {
        this(viewId, pathKey, urlKey, DBContextType.EVENT);
    }

    public RemoteImageBinder(int viewId, String pathKey, String urlKey, DBContextType dbContext) {
        super(viewId);
        this.pathKey = pathKey;
        this.urlKey = urlKey;
        this.dbContext = dbContext;
    }

    @Override
    public ILoadable getLoadable(JSONObject item) {
        String url = urlKey == null ? null : BucketUtil.parseBucketFlag(item.optString(urlKey, null));
        String path = pathKey == null ? null : item.optString(pathKey, null);
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            return null;
        }
        return TextUtils.isEmpty(path) ? new ListLoadable(url, dbContext) : new ListLoadable(path, url);
    }

    @Override
    public boolean hasLoadableKeys() {
        return urlKey != null;
    }
}
