package com.zenlavo.pollingsdk.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A button (a layout holding its label) that can look disabled while it still takes clicks, so a
 * click can tell the user why it cannot go on.
 */
public class SoftDisableButton extends LinearLayout {
    private boolean enabledSoft = true;

    public SoftDisableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSoft(boolean enabled) {
        enabledSoft = enabled;
        setAlpha(enabled ? 1.0f : 0.4f);
    }

    public boolean isEnabledSoft() {
        return enabledSoft;
    }
}
