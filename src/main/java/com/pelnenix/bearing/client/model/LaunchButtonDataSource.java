package com.pelnenix.bearing.client.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of the event guide's home: the selected event's launch items the user may see
 * (group restrictions), in their order, read once and kept until clear(). inflateItem makes the
 * view of a button; a tap goes to the activity when it listens for clicks (the tag is the item).
 */
public class LaunchButtonDataSource {

    private final Activity activity;
    private final ListBitmapHandler bitmapHandler;
    private List<LaunchItem> launchItems;

    /** A data source that only lists the items. */
    public LaunchButtonDataSource() {
        this(null, null);
    }

    public LaunchButtonDataSource(Activity activity, ListBitmapHandler bitmapHandler) {
        this.activity = activity;
        this.bitmapHandler = bitmapHandler;
    }

    public synchronized List<LaunchItem> getLaunchItems() {
        if (launchItems == null) {
            launchItems = new ArrayList<LaunchItem>();
            for (LaunchItem item : SyncObject.findByCriteria(LaunchItem.class, null, "sort_index")) {
                if (GroupRestriction.isUserAllowedToViewEntity("launch_items", item.getOid())) {
                    launchItems.add(item);
                }
            }
        }
        return launchItems;
    }

    public synchronized void clear() {
        launchItems = null;
    }

    public int getCount() {
        return getLaunchItems().size();
    }

    public View inflateItem(int position, ViewGroup parent) {
        LaunchItem item = getLaunchItems().get(position);
        View view = LayoutInflater.from(activity).inflate(R.layout.launch_button, parent, false);
        ((TextView) view.findViewById(R.id.launch_button_title)).setText(item.getDisplayName());
        LoadableImageView icon = (LoadableImageView) view.findViewById(R.id.launch_button_icon);
        if (bitmapHandler != null) {
            icon.setBitmapHandler(bitmapHandler);
        }
        icon.setLoadable(item.getLoadable(activity.getResources()));
        view.setTag(item);
        if (activity instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) activity);
        }
        return view;
    }
}
