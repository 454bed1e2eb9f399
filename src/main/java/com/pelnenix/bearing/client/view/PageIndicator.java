/*
 * Draws a page indicator as a row of child views: a left arrow, one circle per page index and a
 * right arrow, with the current page's circle fully opaque and the others at half alpha. As a
 * PaginationLayout delegate it follows the layout's active page on each scroll and rebuilds its
 * children when the layout reports a different page count. Children are measured to one fixed
 * square size, placed left to right with standard padding and centred vertically. Only activePage
 * survives instance state; the circles are recreated from totalPages.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.view.Arrow;
import com.pelnenix.view.Circle;

import java.util.Vector;

public class PageIndicator extends ViewGroup implements PaginationLayout.PaginationLayoutDelegate {

    private static final String TAG = PageIndicator.class.getSimpleName();

    /**
     * Inflated once and re-added on every rebuild, so their visibility carries across rebuilds.
     */
    private Arrow leftArrow;
    private Arrow rightArrow;
    /**
     * Created lazily by getCircles; updateColorStates reads the field directly and relies on
     * initChildren having filled it first.
     */
    private Vector<View> circles;
    private LayoutInflater inflater;
    /**
     * When true, one extra page is counted and index 1 is selected on every rebuild.
     */
    private boolean _twitterEnabled;

    private int totalPages = 0;
    private boolean enabled = true;
    /**
     * Package-private; compared with each new position so repeated reports of the same page do
     * nothing, and restored from SavedState.
     */
    int activePage = 0;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With totalPages still zero this adds a single circle and leaves the whole view GONE.
        initPageIndicator(context);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        initPageIndicator(context);
    }

    public PageIndicator(Context context, View masterView) {
        super(context);

        initPageIndicator(context);
    }


    /**
     * Must run before initChildren and any delegate callback, since it creates the inflater and
     * arrow views they use.
     */
    protected void initPageIndicator(Context context) {
        inflater = LayoutInflater.from(context);

        leftArrow = (Arrow) inflater.inflate(R.layout.arrow_left, null);
        rightArrow = (Arrow) inflater.inflate(R.layout.arrow_right, null);

        initChildren();
    }

    Vector<View> getCircles() {
        if (circles == null) {
            circles = new Vector<>();
        }

        return circles;
    }

    public void setTotalPages (int pages) {
        // Example: 4 pages give totalPages 4, or 5 with _twitterEnabled set.
        totalPages = _twitterEnabled ? pages + 1 : pages;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = 0;
        int desiredHeight = 0;


        int childCount = getChildCount();
        int drawDim = 0;
        float padding = 0;
        if (getResources() != null) {
            // One exact spec from page_indicator_width serves both dimensions, so every child is
            // measured as the same square.
            drawDim =  View.MeasureSpec.makeMeasureSpec((int)getResources().getDimension(R.dimen.page_indicator_width), MeasureSpec.EXACTLY);
            padding = getResources().getDimension(R.dimen.padding_standard);
        }
        // measure views first
        for (int nth = 0; nth < childCount; nth++) {
            View view = getChildAt(nth);
            if (view != null) {
                view.measure(drawDim, drawDim);
                // Each child adds its width plus one padding; the compound assignment truncates
                // the float sum back to int.
                desiredWidth += view.getMeasuredWidth() + padding;
                desiredHeight = Math.max(desiredHeight, view.getMeasuredHeight());
            }
        }

        // Drops the trailing padding: three 20px children with 8px padding give 84 - 8 = 76.
        if (desiredWidth > 0) desiredWidth -= padding;

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layout children
        int childCount = getChildCount();
        int offsetWidth = 0;
        float padding = 0;
        if (getResources() != null)padding = getResources().getDimension(R.dimen.padding_standard);
        for (int nth = 0; nth < childCount; nth++) {
            View view = getChildAt(nth);
            // GONE children take no horizontal space, while INVISIBLE arrows keep theirs, so
            // circle positions do not shift at the ends.
            if (view == null || view.getVisibility() == View.GONE) continue;
            // The vertical offset centres the child within this view's measured height.
            int offsetHeight = (int)getOffsetY(view);
            view.layout(offsetWidth, offsetHeight, view.getMeasuredHeight()  + offsetWidth, view.getMeasuredWidth() +  offsetHeight);
            offsetWidth  += view.getMeasuredWidth() +  padding;
        }
    }

    public void onPageChanged(int position){
        // Equal positions are ignored, avoiding redundant alpha updates.
        if(position != activePage) {
            activePage = position;
            updateColorStates(activePage);
        }
    }


    @Override
    public void onScrollChanged(PaginationLayout paginationLayout) {
        onPageChanged(paginationLayout.getActivePage());
    }

    @Override
    public void didFinishLayout(PaginationLayout paginationLayout) {
        // Rebuilding only when the page count changes keeps scroll-driven updates cheap;
        // activePage is taken before initChildren so the new circles start with the right
        // selection.
        if (totalPages != paginationLayout.getTotalPages()) {
            setTotalPages(paginationLayout.getTotalPages());
            activePage = paginationLayout.getActivePage();
            initChildren();
            // The relayout is posted rather than requested inline so it runs after the current
            // layout pass ends.
            post(new Runnable(){
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }


    /**
     * Synchronized and destructive: every child is removed and the circles cleared before
     * re-adding the left arrow, totalPages + 1 circles for indexes 0 to totalPages, and the right
     * arrow; totalPages 3 gives four circles.
     */
    protected synchronized void initChildren() {
        removeAllViews();
        getCircles().clear();
        addView(leftArrow);
        for (int nth = 0; nth <= totalPages; nth++) {
            // TODO: consider changing to use 'addView(DrawView)' instead of inflate/findViewById.
            View circle = inflater.inflate(R.layout.view_circle, null);
            getCircles().add(circle);

            addView(circle);
        }
        addView(rightArrow);

        // With _twitterEnabled the selection is forced to index 1 instead of activePage.
        updateColorStates(_twitterEnabled ? 1 : activePage);
    }

    public void updateColorStates(int selectedIndex){
        // With paging disabled or no pages the whole indicator goes GONE and arrows and circles
        // are left untouched.
        if (enabled && totalPages > 0) {
            setVisibility(View.VISIBLE);

            // The left arrow hides at index 0 but keeps its space as INVISIBLE.
            if(selectedIndex == 0) {
                leftArrow.setVisibility(View.INVISIBLE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
            }
            // The right arrow hides once the index reaches totalPages, the last circle index.
            if(selectedIndex < totalPages) {
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                rightArrow.setVisibility(View.INVISIBLE);
            }

            for(int current = 0; current < circles.size(); current ++){
                // Each inflated circle layout must contain a Circle with id circle_indicator for
                // this cast.
                Circle circle = (Circle) circles.get(current).findViewById(R.id.circle_indicator);
                if (current == selectedIndex) {
                    circle.setAlpha(1f);
                }
                else {
                    circle.setAlpha(0.5f);
                }
            }
        } else {
            setVisibility(View.GONE);
        }

    }
	
    float getOffsetY(View view) {
    	// Example: height 40 and a child of 20 give an offset of 10.
    	float offsetY = (getMeasuredHeight() - view.getMeasuredHeight())/2.0F;
    	return offsetY;
    }


    @Override
    protected Parcelable onSaveInstanceState()
    {
        //begin boilerplate code that allows parent classes to save state of themselves
        Parcelable superState = super.onSaveInstanceState();
        // Wraps the parent's state so the ViewGroup's own state is restored before activePage.
        SavedState savedState = new SavedState(superState);
        //end

        savedState.activePage = activePage;

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast requires state produced by onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        activePage = savedState.activePage;
    }

     /*
     * SavedState
     *
     * Subclass for allowing parent classes save state, since widgets use child views as their UI.
     */
    public static class SavedState extends BaseSavedState
    {
        int activePage = 0;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: parent state first, then activePage.
            this.activePage = in.readInt();
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(activePage);
        }

        @Override
        public String toString()
        {
            String str = super.toString();
            str += "activePage = " + this.activePage;
            return str;
        }
    }


}
