package com.pelnenix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The outer day pager of My Schedule. It takes no swipes until enableScroll() (set once its
 * adapter is ready); the inner card pager hands a drag over with startDragToNext and
 * startDragToPrevious when its first or last card is passed.
 */
public class ScheduleViewPager extends ViewPager {

    private boolean scrollEnabled;

    public ScheduleViewPager(Context context) {
        super(context);
    }

    public ScheduleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScroll() {
        scrollEnabled = true;
    }

    public void startDragToNext() {
        if (getAdapter() != null && getCurrentItem() < getAdapter().getCount() - 1) {
            setCurrentItem(getCurrentItem() + 1, true);
        }
    }

    public void startDragToPrevious() {
        if (getAdapter() != null && getCurrentItem() > 0) {
            setCurrentItem(getCurrentItem() - 1, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
