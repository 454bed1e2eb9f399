/*
 * Binds the fragment's views. inject first lets the parent recycler fragment bind its own views,
 * then looks up the day spinner by id; a missing view fails the lookup. reset clears the parent's
 * bindings and the spinner reference.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.view.View;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment$$ViewInjector;

public class ScheduleFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment target, Object source) {
    RecyclerFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.cc_event_guide_schedule_spinner, "field 'daySpinner'");
    target.daySpinner = (Spinner) view;
  }

  public static void reset(com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment target) {
    RecyclerFragment$$ViewInjector.reset(target);
    target.daySpinner = null;
  }
}
