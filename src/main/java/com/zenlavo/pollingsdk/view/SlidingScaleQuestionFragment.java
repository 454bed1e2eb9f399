/*
 * The seek bar's positions 0 to n - 1 map to the choices by index. mSelected holds the choice
 * currently answered as selected. onCreateView restores the bar from the saved answers before the
 * listener is attached, so restoring writes no answers. After that, the listener moves the
 * selection, clearing the old choice before selecting the new one.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.List;

/**
 * A sliding-scale question: the choices are the points of the scale, in order. Moving the slider
 * selects the point it stops at.
 */
public class SlidingScaleQuestionFragment extends QuestionFragment {
    /**
     * Null until a point is restored or picked; reset on each view creation.
     */
    private Choice mSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup choices = (ViewGroup) root.findViewById(R.id.choices_container);
        View scale = inflater.inflate(R.layout.survey_sliding_scale, choices, false);
        final TextView value = (TextView) scale.findViewById(R.id.scale_value);
        final List<Choice> points = mQuestionResponse.getQuestion().getChoices();
        SeekBar bar = (SeekBar) scale.findViewById(R.id.scale_seekbar);
        // n choices give n - 1 steps; for example, five points give positions 0 to 4.
        bar.setMax(points.size() - 1);
        mSelected = null;
        for (Choice choice : points) {
            RAnswerChoice saved = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId());
            // If several choices are saved as selected, the last one in order sets the slider.
            if (saved != null && saved.getState() == RAnswerChoice.ANSWER_STATE.SELECTED) {
                mSelected = choice;
                bar.setProgress(points.indexOf(choice));
                value.setText(choice.getValue());
            }
        }
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Choice point = points.get(progress);
                // Repeated callbacks for the same point write nothing.
                if (point == mSelected) {
                    return;
                }
                // The old point is answered NOT_SELECTED before the new one is selected.
                if (mSelected != null) {
                    answer(mSelected.getId(), RAnswerChoice.ANSWER_STATE.NOT_SELECTED, mSelected.getValue(), mSelected.getChoiceTypeEnum());
                }
                mSelected = point;
                answer(point.getId(), RAnswerChoice.ANSWER_STATE.SELECTED, point.getValue(), point.getChoiceTypeEnum());
                value.setText(point.getValue());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // a touch that leaves the slider where it was still picks that point
                if (mSelected == null) {
                    // Reuses onProgressChanged with the bar's current position, so a tap takes the
                    // same path as a drag.
                    onProgressChanged(seekBar, seekBar.getProgress(), true);
                }
            }
        });
        choices.addView(scale);
        return root;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_hint_sliding_scale);
    }
}
