/*
 * Builds a slide-up TranslateAnimation: the view starts one full height below its place and
 * decelerates into it.
 */
package com.pelnenix.view.util;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations.
 */
public final class AnimationUtil {

    private static final long SLIDE_DURATION_MS = 300;

    private AnimationUtil() {
    }

    /** Slides a view up from below its own bottom edge into place. */
    public static Animation getSlideUpAnimation(Animation.AnimationListener listener) {
        // Y runs from 1.0 to 0.0 of the view's own height, and X stays at 0.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(SLIDE_DURATION_MS);
        // The decelerate interpolator moves fast at first and slows as the view reaches its place.
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(listener);
        return animation;
    }
}
