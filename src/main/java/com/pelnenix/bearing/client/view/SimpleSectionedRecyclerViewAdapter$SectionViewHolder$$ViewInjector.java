/*
 * Binds the list_header_title view found in the source into a SectionViewHolder's title field,
 * casting it to TextView; reset clears the field again.
 */
package com.pelnenix.bearing.client.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnenix.appiZ6sQucn1b.R;

// Generated code from Butter Knife. Do not modify!
public class SimpleSectionedRecyclerViewAdapter$SectionViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SimpleSectionedRecyclerViewAdapter.SectionViewHolder target, Object source) {
    View view;
    // The field description is used in the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.list_header_title, "field 'title'");
    target.title = (TextView) view;
  }

  public static void reset(SimpleSectionedRecyclerViewAdapter.SectionViewHolder target) {
    target.title = null;
  }
}
