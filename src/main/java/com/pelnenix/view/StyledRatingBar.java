/*
 * Colours a RatingBar's filled stars from the theme, switching to a separate rated colour once
 * setHasRated(true) is called. init reads the common Style and the extra cc_ratedColor id. Each
 * refresh then applies the Style and tints only the progress layer of the progress drawable.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleManager;

/**
 * RatingBar whose filled stars take the theme colour, and a second theme colour once the user has
 * rated (cc_ratedColor).
 */
public class StyledRatingBar extends RatingBar implements IThemeable {

    private StyleManager.Style style;
    private int ratedColor;
    private boolean hasRated;

    public StyledRatingBar(Context context) {
        super(context);
    }

    public StyledRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyledRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        style = StyleManager.readStyle(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar);
        // A result of 0 means no rated colour was given, and the tint colour is used even after
        // rating.
        ratedColor = a.getResourceId(R.styleable.StyledRatingBar_cc_ratedColor, 0);
        a.recycle();
        refreshThemeValues();
    }

    public boolean hasRated() {
        return hasRated;
    }

    public void setHasRated(boolean hasRated) {
        this.hasRated = hasRated;
        refreshThemeValues();
    }

    @Override
    public Drawable getThemedImage() {
        return getProgressDrawable();
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        setProgressDrawable(drawable);
    }

    @Override
    public void refreshThemeValues() {
        // A RatingBar is not an ImageView, so applyStyle sets no tint here; the stars are tinted
        // by hand below.
        StyleManager.applyStyle(this, style, false);
        // For example, with hasRated true and a rated colour set, the rated colour wins. Otherwise
        // the Style's tint is used, and 0 (no tint, or a null style from the one-argument
        // constructor) skips tinting.
        int colorId = hasRated && ratedColor != 0 ? ratedColor : (style != null ? style.tintColorId() : 0);
        Drawable progress = getProgressDrawable();
        if (colorId != 0 && progress != null) {
            // In a layered drawable only the layer with id android.R.id.progress is tinted,
            // leaving the empty-star layers untouched.
            Drawable stars = progress instanceof LayerDrawable
                    ? ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress) : progress;
            if (stars != null) {
                // SRC_IN keeps each star's shape and alpha but replaces its colour.
                stars.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
