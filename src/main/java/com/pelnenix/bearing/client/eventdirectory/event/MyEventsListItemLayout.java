package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;

/**
 * This class renders the shared gray list item used in my events list.
 */
public class MyEventsListItemLayout extends ViewGroup {
    
    View lineAboveCircle;
    View circle;
    View lineBelowCircle;
    View date;
    View whiteCard;
    View timeline;
    
    private int largeBuffer;
    private int halfBuffer;
    private int spacing;
    
    /**
     * Constructor
     * @param context
     */
    public MyEventsListItemLayout(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public MyEventsListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MyEventsListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        // Children come from these three inflated layouts. Every id looked up in onFinishInflate
        // must exist in them, or the field stays null and the setAlpha calls or the measure and
        // layout passes throw.
        inflate(context, R.layout._list_item_event_directory_card_backdrop, this);
        inflate(context, R.layout.list_item_separator, this);
        inflate(context, net.sqlcipher.R.layout.main, this);
        
        spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
        largeBuffer = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);
        // Rounds down: a largeBuffer of 15 px gives a halfBuffer of 7 px.
        halfBuffer = (int) Math.floor(largeBuffer / 2.0f);
    }
    
    
    /**
     * Called automatically when layout has been inflated.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        circle = findViewById(R.id.cc_event_directory_timeline_dot);
        // 0.3 is the same dimmed alpha that circleEnabled(false) sets, so the timeline starts out
        // disabled.
        circle.setAlpha(0.3f);
        lineAboveCircle = findViewById(R.id.vertical_line_above_dot);
        lineAboveCircle.setAlpha(0.3f);
        lineBelowCircle = findViewById(R.id.vertical_line_below_dot);
        lineBelowCircle.setAlpha(0.3f);
        timeline = findViewById(R.id.cc_ed_card_timeline);
        whiteCard = findViewById(R.id.cc_event_directory_white_card);
        date = findViewById(R.id.list_item_date);
    }
    
    /**
     * Called when measurement is required for everything.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The date and the card are measured without a height limit so they report their natural
        // height. The row height is then built from those heights.
        int hUnlimited = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED);
        int hAtMost = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        int wAtMost = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        // This first pass only finds the timeline's width, which the content width below depends
        // on. The timeline is measured again once the row height is known.
        timeline.measure(wAtMost, hAtMost);
        
        // measure card contents
        int paddingLargePx = getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Content gets the width left beside the timeline, less large padding. For example, 720 -
        // 100 - 24 gives at most 596 px.
        int wSpecNoTimeline = MeasureSpec.makeMeasureSpec(maxWidth - timeline.getMeasuredWidth() - paddingLargePx, MeasureSpec.AT_MOST);
        date.measure(wSpecNoTimeline, hUnlimited);
        if (this.whiteCard != null) {
            this.whiteCard.measure(wSpecNoTimeline, hUnlimited);
        }

        // calculate the height of the entire timeline + content
        int height = lineAboveCircle.getMeasuredHeight() + circle.getMeasuredHeight() + largeBuffer;
        if (this.whiteCard != null) {
            height += this.whiteCard.getMeasuredHeight() + halfBuffer;
        } else {
            height += lineAboveCircle.getMeasuredHeight();
        }
        // Caps the timeline at the computed row height so it never runs past the row.
        timeline.measure(wAtMost, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        
        setMeasuredDimension(maxWidth, height);        
    }
    
    /**
     * Lay that shit out.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = spacing * 2;
        int top = 0;
        
        // layout the timeline
        timeline.layout(left, top, left + timeline.getMeasuredWidth(), timeline.getMeasuredHeight());
        
        // offset for date textview or light gray card
        left += timeline.getRight();
        // Reads a child of the timeline, so it must run after timeline.layout() above has
        // placed it.
        top = lineAboveCircle.getBottom();
        
        // layout the date
        date.layout(left, top, r, date.getMeasuredHeight() + top);
        
        // layout the white card
        top += date.getBaseline() + halfBuffer;
        if (whiteCard != null) {
            whiteCard.layout(left, top, left + whiteCard.getMeasuredWidth(), top + whiteCard.getMeasuredHeight());
        }
    }
    
    /**
     * Modifies the view to adjust visibility or not for the
     * line below the circle.
     * 
     * @param enabled
     */
    public void bottomLineEnabled(boolean enabled) {
        // INVISIBLE rather than GONE keeps the line's space, so the row height and the circle
        // position stay the same.
        lineBelowCircle.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Modifies the view to change the opacity of the timeline "circle"
     * 
     * @param enabled
     */
    public void circleEnabled(boolean enabled) {
        circle.setAlpha(enabled ? 1.0f : 0.3f);
    }

}
