/*
 * Keeps a ScrollView's background in step with the theme. Its layout attributes are read once into
 * a StyleManager.Style, applied at construction and again on each refresh StyleManager makes. Its
 * themed image is its background, which an image loader may replace.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.pelnenix.view.util.StyleManager;

/**
 * A ScrollView whose background comes from the theme.
 */
public class StyledScrollView extends ScrollView implements IThemeable {

    private StyleManager.Style style;

    public StyledScrollView(Context context) {
        // Built without attributes, style stays null, so applyStyle returns at once here and on
        // each later refresh.
        super(context);
    }

    public StyledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyledScrollView(Context context, AttributeSet attrs, int defStyle) {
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
