package com.pelnenix.bearing.client.eventguide.detail.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Small view animations of the detail screen: fading a button in or out, swapping one button for
 * another, and growing or shrinking a row (the one-tap buttons) from or to nothing.
 */
public class CustomViewAnimator {

    private static final long DURATION_MS = 300;

    /**
     * Fades the view in from transparent. With makeVisible the view is shown first (it may be GONE).
     */
    public void fadeIn(final View view, boolean makeVisible) {
        view.animate().cancel();
        view.setAlpha(0f);
        if (makeVisible) {
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(DURATION_MS).withEndAction(null).start();
    }

    /** Fades the view out and then removes it from the layout (GONE). */
    public void fadeOut(final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        }).start();
    }

    /** Fades out the first view, then fades in the second in its place. */
    public void fadeOutAndIn(final View out, final View in) {
        out.animate().cancel();
        out.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                out.setVisibility(View.GONE);
                out.setAlpha(1f);
                fadeIn(in, true);
            }
        }).start();
    }

    /** Shows the view and grows its height from zero to its measured height. */
    public void expandHeight(final View view) {
        int widthSpec = view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        setHeight(view, 0);
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                setHeight(view, interpolatedTime >= 1f ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime));
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(DURATION_MS);
        view.startAnimation(animation);
    }

    /** Shrinks the view's height to zero, then hides it (GONE) and gives it back its own height. */
    public void shrinkHeight(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime >= 1f) {
                    view.setVisibility(View.GONE);
                    setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    setHeight(view, initialHeight - (int) (initialHeight * interpolatedTime));
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(DURATION_MS);
        view.startAnimation(animation);
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        } else {
            view.requestLayout();
        }
    }
}
