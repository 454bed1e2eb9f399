package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.view.IThemeable;

/**
 * Applies themed colours and images to the styled views. A styled view names colour and drawable
 * resources in its XML (cc_themeTextColor, cc_themeBackgroundColor, cc_themeTintColor,
 * cc_themeImage, cc_themeBackground); they are looked up through the view's Resources, which in
 * the app's screens is a ResourceProxy answering the event theme's values first.
 */
public final class StyleManager {

    private StyleManager() {
    }

    /** The themed resource ids one styled view was given in its layout; 0 means not set. */
    public static class Style {
        int textColor;
        int backgroundColor;
        int tintColor;
        int image;
        int background;

        public int tintColorId() {
            return tintColor;
        }
    }

    public static Style readStyle(Context context, AttributeSet attrs) {
        Style style = new Style();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledView);
            style.textColor = a.getResourceId(R.styleable.StyledView_cc_themeTextColor, 0);
            style.backgroundColor = a.getResourceId(R.styleable.StyledView_cc_themeBackgroundColor, 0);
            style.tintColor = a.getResourceId(R.styleable.StyledView_cc_themeTintColor, 0);
            style.image = a.getResourceId(R.styleable.StyledView_cc_themeImage, 0);
            style.background = a.getResourceId(R.styleable.StyledView_cc_themeBackground, 0);
            a.recycle();
        }
        return style;
    }

    /**
     * Sets the view's text colour, background and tint from the style; an ImageView also gets its
     * themed image unless withImage is false (LoadableImageView loads its own).
     */
    public static void applyStyle(View view, Style style, boolean withImage) {
        if (style == null) return;
        Resources res = view.getResources();
        if (style.textColor != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(res.getColor(style.textColor));
        }
        if (style.background != 0) {
            view.setBackgroundDrawable(getThemedDrawable(view, style.background));
        } else if (style.backgroundColor != 0) {
            view.setBackgroundColor(res.getColor(style.backgroundColor));
        }
        if (withImage && style.image != 0 && view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(getThemedDrawable(view, style.image));
        }
        if (style.tintColor != 0 && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(res.getColor(style.tintColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /** A drawable through the theme when the Resources are themed, else the bundled one. */
    public static Drawable getThemedDrawable(View view, int drawableId) {
        Resources res = view.getResources();
        if (res instanceof IThemedResources) {
            Drawable themed = ((IThemedResources) res).getDrawable(drawableId, view);
            if (themed != null) return themed;
        }
        return res.getDrawable(drawableId);
    }

    /**
     * Walks the view tree under root and lets every IThemeable re-read its themed values (after a
     * theme update has cleared the resource caches).
     */
    public static void refreshColorValues(View root) {
        if (root == null) return;
        if (root instanceof IThemeable) {
            ((IThemeable) root).refreshThemeValues();
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshColorValues(group.getChildAt(i));
            }
        }
    }
}
