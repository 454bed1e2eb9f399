/*
 * Adapts a model holding a JSONArray to list rows built from one layout. Each key in fromKeys is
 * read from the row's JSONObject and shown in the TextView at the same index of toResources, and
 * that view is hidden when the value is empty. getView inflates or reuses a row, bindViewHolder
 * caches the view lookups in a ViewHolder, and loadView fills the text, an optional thumbnail
 * through the ImageBinder and an optional bookmark button through the BookmarkHelper. The bitmap
 * handler is attached to an image view only when its holder is bound.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONListAdapter extends ADataSourceAdapter {

    protected int _layoutResource;
    /**
     * Parallel to _toResources: key i fills the view id at index i, so _toResources needs at least
     * as many entries.
     */
    protected String[] _fromKeys;
    protected int[] _toResources;
    protected LayoutInflater _inflater;
    private BookmarkHelper _bookmarkHelper;

    /** Binds for thumbnails */
    ImageBinder imageBinder;

    /** The LoadableHandler instance used to load the bitmaps */
    private ILoadableHandler _handler;

    /**
     * The arrays are kept as given; their lengths are not compared here.
     */
    public JSONListAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] fromKeys, int[] toResources) throws RuntimeException {
        setModel(model);
        _layoutResource = layoutResource;
        _fromKeys = fromKeys;
        _toResources = toResources;
        _inflater = LayoutInflater.from(context);
    }

    /**
     * Same as the four-argument form, plus the binder that supplies thumbnails; without it no row
     * binds an image view.
     */
    public JSONListAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] fromKeys, int[] toResources, ImageBinder binder) throws RuntimeException {
        this(context, model, layoutResource, fromKeys, toResources);
        imageBinder = binder;
    }

    public void setBookmarkHelper(BookmarkHelper helper) {
        _bookmarkHelper = helper;
    }

    /**
     * Bookmark buttons are bound and loaded only while a helper is set.
     */
    public boolean bookmarksEnabled() {
        return _bookmarkHelper != null;
    }

    private BookmarkHelper getBookmarkHelper() {
        return _bookmarkHelper;
    }

    protected LayoutInflater getInflater() {
        return _inflater;
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        _handler = handler;
    }

    public ILoadableHandler getBitmapHandler() {
        return _handler;
    }

    protected ILoadable getLoadable(JSONObject item) {
        // The binder is queried only after isLoadable has confirmed that it exists and that the
        // item is non-empty.
        return !isLoadable(item) ? null : imageBinder.getLoadable(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A view without a tag is not treated as a recycled row, so a fresh one is inflated and
        // given a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = _inflater.inflate(_layoutResource, parent, false);
            holder = bindViewHolder(convertView);
            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Object oo = getItem(position);
        // Only JSONObject items are loaded; for any other item, including null, the view is
        // returned as inflated or recycled.
        if (oo instanceof JSONObject) {
            JSONObject item = (JSONObject) oo;
            loadView(holder, item, position);
        }

        if (convertView != null) {
            // The content description carries the row position, e.g. "3" for the fourth row.
            convertView.setContentDescription(String.valueOf(position));
        }

        return convertView;
    }

    /**
     * Bind a view to a viewHolder.  This gives you a chance to bind non-standard views before loading.
     *
     * @return the bound holder
     */
    protected ViewHolder bindViewHolder(View convertView, ViewHolder holder) {
        // -1 means the binder names no image view; the bitmap handler current at bind time is
        // attached to the view.
        if (imageBinder != null && imageBinder.getBoundResource() != -1) {
            holder.imageView = (LoadableImageView) convertView.findViewById(imageBinder.getBoundResource());

            if (holder.imageView != null) {
                holder.imageView.setBitmapHandler(getBitmapHandler());
            }
        }

        // The button is looked up and initialised once per inflated row, not on every bind.
        if (bookmarksEnabled()) {
            holder.bookmark = (ImageButton) convertView.findViewById(getBookmarkHelper().getButtonResource());
            getBookmarkHelper().initButton(holder.bookmark);
        }

        // One TextView slot per key, filled from the matching id in _toResources.
        holder.textViews = new TextView[_fromKeys.length];

        int count = _fromKeys.length;
        for (int i = 0; i < count; i++) {
            holder.textViews[i] = (TextView) convertView.findViewById(_toResources[i]);
        }

        return holder;
    }

    protected ViewHolder bindViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        return bindViewHolder(convertView, holder);
    }

    /**
     * Checks if an item is loadable.
     */
    boolean isLoadable(JSONObject item) {
        // An empty JSONObject or a binder without loadable keys yields no thumbnail.
        return ((item != null) && (imageBinder != null) && (imageBinder.hasLoadableKeys()) && (item.length() > 0));
    }

    public void loadView(ViewHolder holder, JSONObject item, int position) {
        // A null holder or item leaves the row untouched.
        if (holder == null || item == null) {
            return;
        }

        if (holder.imageView != null) {
            loadThumbnail(holder.imageView, item);
        }

        if (bookmarksEnabled()) {
            // The button is shown only when the helper reports true for this item; otherwise it
            // takes no space.
            if (getBookmarkHelper().loadBookmark(holder.bookmark, item, position, this)) {
                holder.bookmark.setVisibility(View.VISIBLE);
            } else {
                holder.bookmark.setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < _fromKeys.length; i++) {
            String key = _fromKeys[i];
            // optString returns an empty string for a missing key, so setupHolder hides that text
            // view.
            String data = item.optString(key);

            setupHolder(holder.textViews[i], data);
        }
    }

    protected void setupHolder(TextView textView, String data) {
        // GONE rather than INVISIBLE, so empty fields collapse the row.
        if (!StringUtility.isNullOrEmpty(data)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(data);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    protected void loadThumbnail(LoadableImageView holder, JSONObject item) {
        ILoadable loadable = getLoadable(item);
        holder.setLoadable(loadable);
        if (loadable != null) {
            holder.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the image's space, so rows without a thumbnail keep the same layout.
            holder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Per-row cache stored as the view tag; textViews is indexed like _fromKeys.
     */
    public static class ViewHolder {
        public LoadableImageView imageView;
        public TextView[] textViews;
        public ImageButton bookmark;
    }
}
