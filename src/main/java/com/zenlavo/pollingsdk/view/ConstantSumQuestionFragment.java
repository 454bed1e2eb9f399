/*
 * Builds one numeric field per choice on the shared question page, each filled from its saved
 * answer, and puts a total line below them. Each edit answers that field's choice through answer()
 * and then adds up every field on screen, so the total comes from the fields, not from stored
 * answers. mQuestionResponse must be set before onCreateView, because the choices, the saved
 * answers and the target total all come from it.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * A constant-sum question: a number for each choice, with the running total shown; the numbers
 * must add up to the question's total.
 */
public class ConstantSumQuestionFragment extends QuestionFragment {
    /**
     * Fields in choice order, read by showTotal. The list is final and cleared in onCreateView
     * because the view can be rebuilt for the same fragment instance; without the clear, old
     * fields would be added to the sum.
     */
    private final List<EditText> mFields = new ArrayList<EditText>();
    private TextView mTotal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup choices = (ViewGroup) root.findViewById(R.id.choices_container);
        mFields.clear();
        for (final Choice choice : mQuestionResponse.getQuestion().getChoices()) {
            View row = inflater.inflate(R.layout.survey_number_item, choices, false);
            ((TextView) row.findViewById(R.id.text)).setText(choice.getValue());
            EditText field = (EditText) row.findViewById(R.id.edittext);
            RAnswerChoice saved = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId());
            // Only a selected saved answer that has a value is restored. The text is set before
            // the watcher is attached, so restoring does not answer the choice again or call
            // showTotal while mTotal is still null.
            if (saved != null && saved.getState() == RAnswerChoice.ANSWER_STATE.SELECTED && saved.getValue() != null) {
                field.setText(saved.getValue().toString());
            }
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int value = valueOf(s);
                    // A positive number selects the choice. Zero, blank or unparsable text leaves
                    // it NOT_SELECTED with value 0; for example, "abc" gives 0.
                    answer(choice.getId(), value > 0 ? RAnswerChoice.ANSWER_STATE.SELECTED : RAnswerChoice.ANSWER_STATE.NOT_SELECTED,
                            value, choice.getChoiceTypeEnum());
                    showTotal();
                }
            });
            mFields.add(field);
            choices.addView(row);
        }
        // The total row must exist before the first showTotal call below.
        mTotal = (TextView) inflater.inflate(R.layout.survey_result_question, choices, false);
        choices.addView(mTotal);
        showTotal();
        return root;
    }

    /**
     * Parses the trimmed text as an int. Anything Integer.parseInt rejects counts as 0: empty
     * text, a sign alone, or a number beyond int range.
     */
    private static int valueOf(CharSequence text) {
        try {
            return Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showTotal() {
        // Example: fields "30", "" and "70" add up to 100, which is shown against the question's
        // total.
        int sum = 0;
        for (EditText field : mFields) {
            sum += valueOf(field.getText());
        }
        mTotal.setText(getString(R.string.survey_constant_sum_total, sum, mQuestionResponse.getQuestion().getTotal()));
    }

    @Override
    public String getRequiredString() {
        // The survey screen shows this text when Next is pressed and the answer fails its check.
        return getString(R.string.survey_constant_sum_required, mQuestionResponse.getQuestion().getTotal());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_hint_constant_sum, mQuestionResponse.getQuestion().getTotal());
    }
}
