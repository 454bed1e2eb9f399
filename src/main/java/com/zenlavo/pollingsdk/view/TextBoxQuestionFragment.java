/*
 * Uses only the question's first choice. An EditText is shaped by the question type, filled from
 * that choice's saved value, and each edit writes the full text back through answer(). Long text
 * gets a multi-line field of at least four lines; any other type gets a single line.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

/**
 * A short (one line) or long text question. Its one choice holds the text; blank text counts as
 * no answer.
 */
public class TextBoxQuestionFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup choices = (ViewGroup) root.findViewById(R.id.choices_container);
        // The question must have at least one choice; only the first one is read.
        final Choice choice = mQuestionResponse.getQuestion().getChoices().get(0);
        EditText edit = (EditText) inflater.inflate(R.layout.survey_text_input, choices, false);
        if (mQuestionResponse.getQuestion().getQuestionTypeEnum() == Question.questionTypeEnum.LONG_TEXT) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            edit.setMinLines(4);
        } else {
            edit.setSingleLine(true);
        }
        RAnswerChoice saved = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId());
        // The saved value is restored whatever its state. This happens before the watcher is
        // attached, so restoring writes no answer.
        if (saved != null && saved.getValue() != null) {
            edit.setText(saved.getValue().toString());
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // The untrimmed text is stored even when the state is NOT_SELECTED; only the state
                // uses the trimmed length. For example, "  " is stored as "  " but is not
                // selected.
                answer(choice.getId(), text.trim().length() > 0 ? RAnswerChoice.ANSWER_STATE.SELECTED
                        : RAnswerChoice.ANSWER_STATE.NOT_SELECTED, text, choice.getChoiceTypeEnum());
            }
        });
        choices.addView(edit);
        return root;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_hint_text);
    }
}
