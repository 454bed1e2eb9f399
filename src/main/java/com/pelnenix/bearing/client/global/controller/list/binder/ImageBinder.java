package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * Binds a list row's JSON to the loadable its thumbnail view (getBoundResource, -1 for none)
 * shows.
 */
public abstract class ImageBinder {

    private final int boundResource;

    protected ImageBinder(int boundResource) {
        this.boundResource = boundResource;
    }

    public int getBoundResource() {
        return boundResource;
    }

    /** The row's thumbnail, or null when the row has none. */
    public abstract ILoadable getLoadable(JSONObject item);

    /** False when the binder was given no keys to read a thumbnail from. */
    public abstract boolean hasLoadableKeys();

    /** A contact row's thumbnail: the contact's avatar, or null when it has none. */
    public ILoadable getLoadable(Contact contact) {
        return contact == null ? null : contact.getIcon();
    }
}
