/*
 * Gives a LinearLayout its themed background. The layout is neither a TextView nor an ImageView,
 * so only the background step of applyStyle acts on it. When both are set, cc_themeBackground is
 * used and cc_themeBackgroundColor is ignored. Its themed image is its background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelnenix.view.util.StyleManager;

/**
 * A LinearLayout whose background comes from the theme.
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable {

    private StyleManager.Style style;

    public StyledLinearLayout(Context context) {
        // Without attributes the style stays null, so refreshThemeValues leaves the background as
        // it is.
        super(context);
    }

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        style = StyleManager.readStyle(context, attrs);
        StyleManager.applyStyle(this, style, true);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    @Override
    public void refreshThemeValues() {
        StyleManager.applyStyle(this, style, true);
    }
}
