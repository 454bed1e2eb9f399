package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

/**
 * Image view whose picture is chosen by a launch-item key and whose tint follows the
 * event_icons_tint colour.
 */
public class LaunchIconImageView extends LoadableImageView {

  private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
  private static String TAG = LaunchIconImageView.class.getSimpleName();

  private String key;

  /**
   * Chains to the full constructor with no attributes and defStyle 0.
   */
  public LaunchIconImageView(Context context) {
    this(context, null);
  }

  public LaunchIconImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public LaunchIconImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * A null key is only recorded; the displayed loadable is left as it was.
   */
  public void setKey(String key)
  {
    if (DEBUG) CCLogger.log(TAG , "setKey", "Setting key to " + key);
    this.key = key;

    // The resource name is "ic_" plus the key, so key "maps" looks up "ic_maps".
    if (this.key != null)
    {
      // Get the currently displayed loadable
      ILoadable cur = getLoadable();
      // Get the loadable for the key
      ILoadable loadable = LaunchItem.getLoadable(this.key, "ic_" + this.key, getResources());

      // The same loadable is only resent when it is tintable and its tint color has changed;
      // otherwise a new loadable is always set.
      if (cur != null && cur.equals(loadable))
      {
        if (cur.isTintable() && loadable.getThemedTintColor() != cur.getThemedTintColor())
        {
          setLoadable(loadable);
        }
      }
      else
      {
        if (DEBUG) CCLogger.log(TAG , "refreshThemeValues", "Setting loadable - key = "+this.key+", loadable = " + loadable);
        setLoadable(loadable);
      }
    }
  }

  public String getKey()
  {
    return key;
  }

  public String toString()
  {
    String s = "key=" + key;
    return super.toString() + "{" + s + "}";
  }

  @Override
  public void refreshThemeValues()
  {
    // Only retint when the tint color actually differs; the view is refreshed either way.
    boolean notify = false;
    // The tint is changed on the current loadable itself; an absent or non-tintable loadable
    // refreshes with notify false.
    if (getLoadable() != null && getLoadable().isTintable())
    {
      int curTint = getLoadable().getThemedTintColor();
      int newTint = getResources().getColor(R.color.event_icons_tint);
      if (curTint != newTint)
      {
        getLoadable().setThemedTintColor(newTint);
        notify = true;
      }
    }
    refreshThemeValues(notify);
  }

}
