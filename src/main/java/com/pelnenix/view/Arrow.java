/*
 * Draws a filled triangle over the view's padded area, pointing left or right; direction and
 * colour are read once from XML attributes, and the outline is rebuilt into a reused Path on each
 * draw.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;

/**
 * A solid triangle pointing left or right (cc_arrowDirection), in the text colour of the theme
 * (cc_arrowColor).
 */
public class Arrow extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean pointsLeft;

    public Arrow(Context context) {
        super(context);
    }

    public Arrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only direction 0 points left; a missing attribute defaults to 1, which points right. Without
     * a colour resource the paint is mid grey.
     */
    public Arrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Arrow);
        pointsLeft = a.getInt(R.styleable.Arrow_cc_arrowDirection, 1) == 0;
        int colorId = a.getResourceId(R.styleable.Arrow_cc_arrowColor, 0);
        a.recycle();
        paint.setColor(colorId != 0 ? getResources().getColor(colorId) : 0xff808080);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = getPaddingLeft(), t = getPaddingTop();
        float r = getWidth() - getPaddingRight(), b = getHeight() - getPaddingBottom();
        path.reset();
        // The apex sits at mid-height on the far side: pointing right in a 20 by 10 box with no
        // padding gives the corners (0,0), (20,5) and (0,10).
        if (pointsLeft) {
            path.moveTo(r, t);
            path.lineTo(l, (t + b) / 2f);
            path.lineTo(r, b);
        } else {
            path.moveTo(l, t);
            path.lineTo(r, (t + b) / 2f);
            path.lineTo(l, b);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
