/*
 * Binds each widget field of a schedule list row holder to its view in the row layout, and clears
 * those fields again. inject looks up each of the ten views by resource id through the ButterKnife
 * finder; the description string names the field in the error reported for a missing required
 * view. reset nulls the same ten fields so the holder stops referencing the row's views.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.view.Circle;

public class ScheduleRecyclerAdapter$ViewHolder$$ViewInjector {
  /**
   * Each cast assumes the id refers to a view of that widget type in the inflated layout; a
   * different type fails here with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final ScheduleRecyclerAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_location, "field 'location'");
    target.location = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_track, "field 'track'");
    target.track = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_track_circle, "field 'circle'");
    target.circle = (Circle) view;
    view = finder.findRequiredView(source, R.id.list_start_time, "field 'startTime'");
    target.startTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_start_date, "field 'startDate'");
    target.startDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_end_time, "field 'endTime'");
    target.endTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_end_date, "field 'endDate'");
    target.endDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_item_async_image, "field 'icon'");
    target.icon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.list_add_schedule, "field 'scheduleToggle'");
    target.scheduleToggle = (ImageButton) view;
  }

  /**
   * Clears exactly the fields inject assigned, so calling it without a later inject leaves every
   * widget field null.
   */
  public static void reset(ScheduleRecyclerAdapter.ViewHolder target) {
    target.name = null;
    target.location = null;
    target.track = null;
    target.circle = null;
    target.startTime = null;
    target.startDate = null;
    target.endTime = null;
    target.endDate = null;
    target.icon = null;
    target.scheduleToggle = null;
  }
}
