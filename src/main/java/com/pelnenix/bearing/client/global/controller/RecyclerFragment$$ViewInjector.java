/*
 * Binds RecyclerFragment's list and progress fields to views found by id in the given source, and
 * reset clears both fields again. Both views are required, so a layout lacking either id fails
 * during inject.
 */
package com.pelnenix.bearing.client.global.controller;

import android.view.View;

import butterknife.ButterKnife;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.view.EmptyRecyclerView;

public class RecyclerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pelnenix.bearing.client.global.controller.RecyclerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_list, "field 'recyclerView'");
    target.recyclerView = (EmptyRecyclerView) view;
    view = finder.findRequiredView(source, R.id.progress_indicator, "field 'progress'");
    target.progress = view;
  }

  public static void reset(com.pelnenix.bearing.client.global.controller.RecyclerFragment target) {
    target.recyclerView = null;
    target.progress = null;
  }
}
