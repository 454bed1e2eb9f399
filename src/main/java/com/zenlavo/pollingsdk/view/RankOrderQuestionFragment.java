/*
 * Keeps two structures: mRanked, whose order is the ranking, and mRows, which maps each choice to
 * its row in question order. onCreateView rebuilds mRanked from the saved integer ranks. Taps call
 * toggle, which updates mRanked and writes every answer whose rank changed. showRanks then
 * repaints all rows from mRanked.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rank-order question: choices are ranked in the order they are tapped (1, 2, ...). Tapping a
 * ranked choice takes it out, and the choices after it move up, so ranks stay 1..n without gaps.
 */
public class RankOrderQuestionFragment extends QuestionFragment {
    /**
     * Index i holds the choice ranked i + 1.
     */
    private final List<Choice> mRanked = new ArrayList<Choice>();
    private final Map<Choice, TextView> mRows = new LinkedHashMap<Choice, TextView>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup choices = (ViewGroup) root.findViewById(R.id.choices_container);
        mRanked.clear();
        mRows.clear();
        List<Choice> list = mQuestionResponse.getQuestion().getChoices();
        // Slots by saved rank: a saved rank r lands at index r - 1.
        Choice[] byRank = new Choice[list.size()];
        for (final Choice choice : list) {
            RAnswerChoice saved = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId());
            if (saved != null && saved.getState() == RAnswerChoice.ANSWER_STATE.SELECTED && saved.getValue() instanceof Integer) {
                byRank[(Integer) saved.getValue() - 1] = choice;
            }
            TextView row = (TextView) inflater.inflate(R.layout.survey_rank_item, choices, false);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(choice);
                }
            });
            mRows.put(choice, row);
            choices.addView(row);
        }
        // Empty slots are skipped, so mRanked never holds null.
        for (Choice choice : byRank) {
            if (choice != null) {
                mRanked.add(choice);
            }
        }
        showRanks();
        return root;
    }

    private void toggle(Choice choice) {
        int index = mRanked.indexOf(choice);
        if (index < 0) {
            mRanked.add(choice);
            // The added choice takes the next rank; for example, the third choice tapped gets 3.
            answer(choice.getId(), RAnswerChoice.ANSWER_STATE.SELECTED, mRanked.size(), choice.getChoiceTypeEnum());
        } else {
            mRanked.remove(index);
            answer(choice.getId(), RAnswerChoice.ANSWER_STATE.NOT_SELECTED, null, choice.getChoiceTypeEnum());
            // Each choice after the removed one moves up one rank and is answered again. Removing
            // B from [A, B, C] clears B and answers C as 2.
            for (int i = index; i < mRanked.size(); i++) {
                Choice moved = mRanked.get(i);
                answer(moved.getId(), RAnswerChoice.ANSWER_STATE.SELECTED, i + 1, moved.getChoiceTypeEnum());
            }
        }
        showRanks();
    }

    private void showRanks() {
        for (Map.Entry<Choice, TextView> e : mRows.entrySet()) {
            // indexOf gives -1 for an unranked choice, so a rank of 0 here means unranked and the
            // plain choice text is shown.
            int rank = mRanked.indexOf(e.getKey()) + 1;
            e.getValue().setText(rank > 0 ? getString(R.string.survey_rank_label, rank, e.getKey().getValue()) : e.getKey().getValue());
            e.getValue().setSelected(rank > 0);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_hint_rank_order);
    }
}
