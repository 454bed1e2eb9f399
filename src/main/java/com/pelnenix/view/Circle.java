/*
 * Draws one anti-aliased filled circle centred in the padded area; its colour comes from an XML
 * resource at construction, or from setColor later.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;

/**
 * A filled circle in one colour (track colour dots, page indicator dots).
 */
public class Circle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle(Context context) {
        super(context);
    }

    public Circle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** The colour in XML is the cc_themeTintColor resource, looked up through the theme. */
    public Circle(Context context, AttributeSet attrs, int defStyle) {
        // Without the attribute, or when the one-argument constructor is used, the paint keeps its
        // default colour.
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledView);
        int colorId = a.getResourceId(R.styleable.StyledView_cc_themeTintColor, 0);
        a.recycle();
        if (colorId != 0) {
            paint.setColor(getResources().getColor(colorId));
        }
    }

    /**
     * Invalidates the view so the new colour shows on the next draw.
     */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius is half the shorter padded side, so the circle never overflows: a 30 by 20
        // padded area gives radius 10.
        float radius = Math.min(w, h) / 2f;
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, paint);
    }
}
