/*
 * Runs an animation backwards by mapping progress 0 to 1 and 1 to 0.
 */
package com.zenlavo.pollingsdk.view.animation;

import android.view.animation.Interpolator;

/**
 * Plays an animation backwards.
 */
public class ReverseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return 1.0f - input;
    }
}
