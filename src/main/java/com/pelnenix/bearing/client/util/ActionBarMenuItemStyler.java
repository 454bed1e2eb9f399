/*
 * A single static factory with no state. titleColor is a colour value, while the two other colours
 * are resource ids resolved through the activity's resources. The view is built entirely in code,
 * with a fixed text size, padding, caps and centring.
 */
package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Builds a text button for the action bar (e.g. "Save", "Block") in the bar's title colour, with
 * a pressed background.
 */
public final class ActionBarMenuItemStyler {

    private ActionBarMenuItemStyler() {
    }

    public static TextView getStyledTextActionView(Activity activity, int titleColor, int pressedColorRes,
                                                   int backgroundColorRes, View.OnClickListener listener) {
        TextView view = new TextView(activity);
        view.setTextColor(titleColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setAllCaps(true);
        view.setGravity(Gravity.CENTER);
        // 12dp in pixels for the screen's density, e.g. 36px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        view.setPadding(padding, 0, padding, 0);

        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed state must be added
        // before the empty, match-all state.
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(activity.getResources().getColor(pressedColorRes)));
        background.addState(new int[0], new ColorDrawable(activity.getResources().getColor(backgroundColorRes)));
        view.setBackgroundDrawable(background);

        // Makes the bare TextView react to touches so the pressed state and the listener fire.
        view.setClickable(true);
        view.setOnClickListener(listener);
        return view;
    }
}
