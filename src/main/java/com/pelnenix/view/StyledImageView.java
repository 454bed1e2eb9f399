/*
 * Gives an ImageView its themed image, background and tint from the resource ids in its layout.
 * The ids are read once into a Style, and refreshThemeValues applies them again, image included,
 * because withImage is true. Its themed image is the foreground drawable.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.view.util.StyleManager;

/**
 * An ImageView whose image, background and tint come from the theme.
 */
public class StyledImageView extends ImageView implements IThemeable {

    private StyleManager.Style style;

    public StyledImageView(Context context) {
        // A view created in code has a null style, so none of the theme values are ever applied to
        // it.
        super(context);
    }

    public StyledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        style = StyleManager.readStyle(context, attrs);
        StyleManager.applyStyle(this, style, true);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void refreshThemeValues() {
        StyleManager.applyStyle(this, style, true);
    }
}
