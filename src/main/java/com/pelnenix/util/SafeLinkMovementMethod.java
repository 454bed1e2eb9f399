package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that does not crash on a link nothing can open: the tap is logged and
 * ignored instead of throwing ActivityNotFoundException.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "onTouchEvent", String.format("No activity can open the link: %s", e.getMessage()));
            return true;
        }
    }
}
