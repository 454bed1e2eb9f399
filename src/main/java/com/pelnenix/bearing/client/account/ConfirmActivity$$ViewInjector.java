/*
 * Binds ConfirmActivity's views once its layout is set. inject looks up each required view by id
 * in source, stores the two text views in the activity's fields, and wires the cancel and allow
 * buttons to onCancel and onAllowAccess through debouncing click listeners. reset clears only the
 * stored fields and leaves the listeners on the views.
 */
package com.pelnenix.bearing.client.account;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelnenix.appiZ6sQucn1b.R;

public class ConfirmActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pelnenix.bearing.client.account.ConfirmActivity target, Object source) {
    View view;
    // The description string names the field or method that needs the view, for the error raised
    // when the id is missing from source.
    view = finder.findRequiredView(source, R.id.cc_account_email, "field 'accountEmail'");
    target.accountEmail = (TextView) view;
    view = finder.findRequiredView(source, R.id.cc_confirm_header, "field 'authorizeAppHeader'");
    target.authorizeAppHeader = (TextView) view;
    view = finder.findRequiredView(source, R.id.cc_confirm_cancel, "method 'onCancel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancel(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.cc_confirm_allow, "method 'onAllowAccess'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAllowAccess(p0);
        }
      });
  }

  public static void reset(com.pelnenix.bearing.client.account.ConfirmActivity target) {
    target.accountEmail = null;
    target.authorizeAppHeader = null;
  }
}
