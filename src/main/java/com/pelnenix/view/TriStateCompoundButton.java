package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.R;

/**
 * A button that steps through three states on every click (0, 1, 2, 0, ...). The state is exposed
 * to drawable selectors as cc_state_one, cc_state_two and cc_state_three.
 */
public class TriStateCompoundButton extends Button {

    private static final int[][] STATE_SETS = {
            {R.attr.cc_state_one}, {R.attr.cc_state_two}, {R.attr.cc_state_three}};

    private int currentState;

    public TriStateCompoundButton(Context context) {
        super(context);
    }

    public TriStateCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriStateCompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int state) {
        currentState = ((state % 3) + 3) % 3;
        refreshDrawableState();
    }

    @Override
    public boolean performClick() {
        setCurrentState(currentState + 1);
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        mergeDrawableStates(state, STATE_SETS[currentState]);
        return state;
    }
}
