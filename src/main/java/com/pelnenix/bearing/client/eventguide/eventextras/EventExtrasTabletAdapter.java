/*
 * Binds event-extra JSON rows to list views for the tablet layout, keeping one inflated view per
 * position and choosing how each row's thumbnail loads. getView reuses or inflates the view for a
 * position, binds a view holder, and passes JSON object items to loadView, which reaches
 * loadThumbnail. Rows flagged as launch items get their icon through the LaunchIconImageView key
 * lookup. Other rows clear that key and use the parent adapter's thumbnail loading.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides binding for the list items to the list view for the
 * tablet flow.
 */
public class EventExtrasTabletAdapter extends EventExtrasAdapter {

  private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
  private static String TAG = EventExtrasAdapter.class.getSimpleName();
  
  /**
   * Cache of inflated views, one per position
   */
  private Map<Integer, View> convertViews = new HashMap<Integer, View>();

  public EventExtrasTabletAdapter(Context context, Model<JSONArray> model,
      String[] mappings, int[] resourceIds, ImageBinder imageBinder) throws RuntimeException {
    super(context, model, R.layout.list_item_event_extras_launch_item, mappings, resourceIds, imageBinder);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The passed-in convertView is ignored. Each position keeps the view first inflated for it, so
    // the cache grows with the number of distinct positions shown and views are never shared
    // between rows.
    View view = convertViews.get(position);
    if (view == null) {
      view = _inflater.inflate(_layoutResource, parent, false);
      convertViews.put(position, view);
    }
    
    JSONListAdapter.ViewHolder holder = bindViewHolder(view);

    Object obj = getItem(position);
    // Items that are not JSON objects skip loadView, so the view keeps its earlier or freshly
    // inflated content.
    if (obj instanceof JSONObject)
    {
      loadView(holder, (JSONObject) obj, position);
    }

    // Tag the row with its position
    view.setContentDescription(String.valueOf(position));

    return view;
  }
  
  @Override
  protected void loadThumbnail(LoadableImageView widget, JSONObject item) 
  {
	// Assumes every thumbnail widget here is a LaunchIconImageView; any other image view type
	// throws ClassCastException.
	LaunchIconImageView themedView = ((LaunchIconImageView) widget);
    if (isLaunchItem(item))
    {
      if (DEBUG) CCLogger.log(TAG , "loadThumbnail", "Loading launch item");

      // If image_name is missing, imageName stays null, and setKey(null) leaves the currently
      // shown image in place.
      String imageName = null;
      try {
    	// Launch icons are looked up by image name only
        imageName = (String) item.get("image_name");
      }
      catch (JSONException e) {} 

      // Set the specified image key
      themedView.setKey(imageName);
    }
    else
    {
      if (DEBUG) CCLogger.log(TAG , "loadThumbnail", "Loading event extra");

      // Clear out any previous key
      themedView.setKey(null);

      // Event Extras follow the regular flow
      super.loadThumbnail(widget, item);
    }
  }

  private boolean isLaunchItem(JSONObject item)
  {
    // A missing or non-boolean launch_item value counts as false, so that row follows the event
    // extra path.
    boolean launchItem = false;
    try {
      launchItem = item.getBoolean("launch_item");
    }
    catch (JSONException e) {}

    return launchItem;
  }
}
