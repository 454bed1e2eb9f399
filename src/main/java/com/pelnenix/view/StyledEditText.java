/*
 * Gives an EditText the themed text colour and background named in its layout attributes. The ids
 * are read once in init and applied again by refreshThemeValues, so a theme change takes effect
 * without inflating the view again. Its themed image is its background drawable.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelnenix.view.util.StyleManager;

/**
 * An EditText whose text colour and background come from the theme.
 */
public class StyledEditText extends EditText implements IThemeable {

    private StyleManager.Style style;

    public StyledEditText(Context context) {
        // The style stays null here, so later theme refreshes leave the field unchanged.
        super(context);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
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
