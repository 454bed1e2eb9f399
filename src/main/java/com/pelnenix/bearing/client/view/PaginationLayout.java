package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal pager for the launcher: its one child (the button area) is as wide as several pages,
 * and a swipe snaps to the nearest page. The delegate (the page indicator) hears every scroll and
 * every finished layout. Pages are numbered from 0; getTotalPages() is the number of the last
 * page (0 when everything fits on one page).
 */
public class PaginationLayout extends HorizontalScrollView {

    public interface PaginationLayoutDelegate {
        void onScrollChanged(PaginationLayout paginationLayout);

        void didFinishLayout(PaginationLayout paginationLayout);
    }

    private PaginationLayoutDelegate delegate;
    private int startPage = -1;

    public PaginationLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
    }

    public PaginationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public void setDelegate(PaginationLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    /** The page to show; applied now if laid out, else after the next layout. */
    public void setStartPage(int page) {
        if (getWidth() > 0) {
            scrollTo(page * getWidth(), 0);
            startPage = -1;
        } else {
            startPage = page;
        }
    }

    public int getActivePage() {
        int width = getWidth();
        return width > 0 ? Math.min(getTotalPages(), Math.round(getScrollX() / (float) width)) : 0;
    }

    public int getTotalPages() {
        int width = getWidth();
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (width <= 0 || child == null) {
            return 0;
        }
        return Math.max(0, (child.getWidth() + width - 1) / width - 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (startPage >= 0 && getWidth() > 0) {
            scrollTo(startPage * getWidth(), 0);
            startPage = -1;
        }
        if (delegate != null) {
            delegate.didFinishLayout(this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null) {
            delegate.onScrollChanged(this);
        }
    }

    @Override
    public void fling(int velocityX) {
        // A fling moves one page in its direction instead of scrolling freely.
        int page = getActivePage() + (velocityX > 0 ? 1 : velocityX < 0 ? -1 : 0);
        smoothScrollTo(Math.max(0, Math.min(getTotalPages(), page)) * getWidth(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (getWidth() > 0 && getScrollX() % getWidth() != 0) {
                        smoothScrollTo(getActivePage() * getWidth(), 0);
                    }
                }
            });
        }
        return handled;
    }
}
