/*
 * onCreateView asks a ChoicePicklistAdapter for one row per choice, adds the rows in question
 * order and records each one in mChoiceViews. The fragment is the adapter's change listener:
 * onSaveAnswer passes each answer change on to answer(), and getChoiceViews hands out the live row
 * map. showImages is the hook a subclass overrides so the adapter shows choice images.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice.ANSWER_STATE;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A picklist question: one choice (maximum 1) or up to the maximum; an "N/A" choice excludes the
 * others.
 */
public class SimplePicklistQuestionFragment extends QuestionFragment implements AbstractPicklistAdapter.OnChoiceChangeListener {
    /**
     * Maps each choice to its row, in question order. It is cleared on each view creation so rows
     * from an earlier view are not kept.
     */
    private final Map<Choice, View> mChoiceViews = new LinkedHashMap<Choice, View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup choices = (ViewGroup) root.findViewById(R.id.choices_container);
        ChoicePicklistAdapter adapter = new ChoicePicklistAdapter(getActivity(), this, inflater, mQuestionResponse,
                choices, showImages());
        mChoiceViews.clear();
        List<Choice> list = mQuestionResponse.getQuestion().getChoices();
        for (int i = 0; i < list.size(); i++) {
            // Row i belongs to the choice at index i of the same list.
            View row = adapter.getView(i);
            choices.addView(row);
            mChoiceViews.put(list.get(i), row);
        }
        return root;
    }

    protected boolean showImages() {
        return false;
    }

    @Override
    public void onSaveAnswer(UUID choiceId, ANSWER_STATE state, Object answerValue, Choice.choiceTypeEnum type) {
        answer(choiceId, state, answerValue, type);
    }

    @Override
    public Map<Choice, View> getChoiceViews() {
        return mChoiceViews;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    protected String getQuestionHintString() {
        // A maximum of 1 gives the single-choice hint, above 1 the multi-choice hint with the
        // number, and 0 or less the any-number hint.
        int max = mQuestionResponse.getQuestion().getMaxResponses();
        if (max == 1) {
            return getString(R.string.survey_hint_picklist_single);
        }
        return max > 1 ? getString(R.string.survey_hint_picklist_multi, max) : getString(R.string.survey_hint_picklist_any);
    }
}
