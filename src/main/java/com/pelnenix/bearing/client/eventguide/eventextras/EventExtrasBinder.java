package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * The icon of an event-extras row. Fixed rows name their drawable under resIdKey. Rows made from
 * the event's launch items (marked "launch_item") name a themed image under imageNameKey; the
 * binder loads those only when it is told it shows launch items (where no view of their own
 * loads them).
 */
public class EventExtrasBinder extends ImageBinder {

    private final String imageNameKey;
    private final String resIdKey;
    private final ResourceProxy resources;
    private boolean usingLaunchItems;

    public EventExtrasBinder(int imageViewId, String imageNameKey, String resIdKey, ResourceProxy resources) {
        super(imageViewId);
        this.imageNameKey = imageNameKey;
        this.resIdKey = resIdKey;
        this.resources = resources;
    }

    public void setUsingLaunchItems(boolean usingLaunchItems) {
        this.usingLaunchItems = usingLaunchItems;
    }

    @Override
    public ILoadable getLoadable(JSONObject item) {
        if (item == null || resources == null) {
            return null;
        }
        if (item.optBoolean("launch_item", false)) {
            String imageName = imageNameKey == null ? null : item.optString(imageNameKey, null);
            return usingLaunchItems && imageName != null ? resources.getLoadable(imageName) : null;
        }
        int resId = resIdKey == null ? 0 : item.optInt(resIdKey, 0);
        return resources.getLoadable(resId);
    }

    @Override
    public boolean hasLoadableKeys() {
        return imageNameKey != null || resIdKey != null;
    }
}
