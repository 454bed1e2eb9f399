package com.pelnenix.bearing.client.eventguide.contacts;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * Binds a contact's avatar (its avatar_url, cached until the contact changes) to the row's
 * thumbnail view.
 */
public class ContactImageBinder extends ImageBinder {

    private static final String AVATAR_URL = "avatar_url";

    public ContactImageBinder(int imageViewId) {
        super(imageViewId);
    }

    @Override
    public ILoadable getLoadable(Contact contact) {
        return contact == null ? null : contact.getIcon();
    }

    /** A contact given as a JSON row (the contacts table's columns). */
    @Override
    public ILoadable getLoadable(JSONObject item) {
        if (item == null || TextUtils.isEmpty(item.optString(AVATAR_URL, null))) {
            return null;
        }
        Contact contact = new Contact();
        contact.setAvatarUrl(item.optString(AVATAR_URL));
        return contact.getIcon();
    }

    @Override
    public boolean hasLoadableKeys() {
        return true;
    }
}
