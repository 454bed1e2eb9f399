package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.support.v4.app.FragmentTabHost;
import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds and unbinds the tab host of ThemeUpdateableTabbedFragment (its subclasses' layouts hold it).
 */
public class ThemeUpdateableTabbedFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ThemeUpdateableTabbedFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.tabhost, "field 'tabHost'");
    target.tabHost = (FragmentTabHost) view;
  }

  public static void reset(ThemeUpdateableTabbedFragment target) {
    target.tabHost = null;
  }
}
