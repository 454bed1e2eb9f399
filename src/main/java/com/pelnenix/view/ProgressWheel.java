/*
 * Draws a round indicator: a faint full ring with a white arc over it, in one of two modes. In
 * fixed mode the arc sweeps progress degrees clockwise from the top. While spinning, it is a
 * 90-degree arc whose start angle is kept in progress and advances each frame, with onDraw
 * scheduling the next frame. setProgress leaves spinning mode, and stopSpinning resets progress to
 * 0.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: either a fixed arc of setProgress degrees (0..360) or, after spin(),
 * a short arc turning until stopSpinning().
 */
public class ProgressWheel extends View {

    private static final int SPIN_ARC = 90;
    private static final int SPIN_STEP = 10;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean spinning;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints share a stroke width of 4 density-independent pixels, for example 8 px on a
        // screen of density 2.
        float width = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x44ffffff);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(0xffffffff);
    }

    public void setProgress(int degrees) {
        spinning = false;
        progress = degrees;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        progress = 0;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting the oval by the stroke width
        // keeps the stroke inside the padding.
        float inset = barPaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 360, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, progress - 90, SPIN_ARC, false, barPaint);
            // The start angle advances 10 degrees per frame, so one turn takes 36 frames; the
            // modulo keeps it in 0..359.
            progress = (progress + SPIN_STEP) % 360;
            postInvalidateOnAnimation();
        } else {
            // Canvas angles run clockwise from three o'clock, so -90 starts at the top; progress
            // 180 fills the right half.
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
