/*
 * Builds one row per choice from the saved answer and provides the check, uncheck and short-text
 * steps that AbstractPicklistAdapter calls. The check mark's tag holds the row's ANSWER_STATE. The
 * text watcher and handleUncheck(Choice, ...) read that tag, and the visibility of the check mark
 * and the text field follows it. Rows are found by choice through the listener's view map.
 */
package com.zenlavo.pollingsdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.QuestionResponse;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice.ANSWER_STATE;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.tasks.LoadChoiceImageTask;
import com.zenlavo.pollingsdk.utils.ViewUtils;

/**
 * The rows of a picklist question: a check mark, the choice's text, its image (for image
 * picklists) and, for a short-text choice ("Other"), a text field shown while it is selected.
 */
public class ChoicePicklistAdapter extends AbstractPicklistAdapter {
    private final boolean mShowImages;

    public ChoicePicklistAdapter(Context activity, OnChoiceChangeListener frag, LayoutInflater inflater,
                                 QuestionResponse questionResponse, ViewGroup containerView, boolean showImages) {
        super(activity, frag, inflater, questionResponse, containerView);
        mShowImages = showImages;
    }

    @Override
    protected View getView(int position) {
        final Choice choice = mChoices.get(position);
        View row = mInflater.inflate(R.layout.survey_picklist_item, mContainerView, false);
        // The row is tagged with its position in mChoices, where its choice is found.
        row.setTag(position);
        row.setOnClickListener(this);
        TextView text = (TextView) row.findViewById(R.id.text);
        text.setText(choice.getValue());
        final ImageView checkBox = (ImageView) row.findViewById(R.id.checkbox);
        EditText edit = (EditText) row.findViewById(R.id.edittext);

        RAnswer rAnswer = mQuestionResponse.getrAnswer();
        // With no answer yet, or no entry for this choice, the row starts unselected.
        RAnswerChoice saved = rAnswer == null ? null : rAnswer.getAnswerForChoice(choice.getId());
        boolean selected = saved != null && saved.getState() == ANSWER_STATE.SELECTED;
        // This tag, not the view's selected state, is the flag that the text watcher and
        // handleUncheck(Choice, ...) read later.
        checkBox.setTag(selected ? ANSWER_STATE.SELECTED : ANSWER_STATE.NOT_SELECTED);
        checkBox.setVisibility(selected ? View.VISIBLE : View.GONE);
        text.setSelected(selected);
        row.setSelected(selected);

        if (choice.getChoiceTypeEnum() == Choice.choiceTypeEnum.SHORT_TEXT) {
            // Text typed earlier is restored even when the choice is unselected; the field then
            // stays hidden.
            if (saved != null && saved.getValue() != null) {
                edit.setText(saved.getValue().toString());
            }
            edit.setVisibility(selected ? View.VISIBLE : View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The tag is read at the time of each edit, so typing after the choice is
                    // unchecked saves nothing; each keystroke saves the whole text.
                    if (checkBox.getTag() == ANSWER_STATE.SELECTED) {
                        mChoiceChangeListener.onSaveAnswer(choice.getId(), ANSWER_STATE.SELECTED, s.toString(),
                                choice.getChoiceTypeEnum());
                    }
                }
            });
        }
        if (mShowImages) {
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            // Each time a row is built it starts its own image load into that row's icon.
            new LoadChoiceImageTask(choice, icon).execute();
        }
        return row;
    }

    @Override
    protected void handleCheck(ChoiceViewHolder holder) {
        holder.choiceView.setSelected(true);
    }

    /**
     * The respondent took the choice back: the row is cleared and its check mark fades out.
     */
    @Override
    protected void handleUncheck(ChoiceViewHolder holder) {
        clearRow(holder);
        animate(holder.checkBox, holder.labelText, false);
    }

    /**
     * Another pick cleared the choice; the caller fades its check mark out.
     */
    @Override
    protected void handleUncheckBySingleCheck(ChoiceViewHolder holder, boolean isKeyboardHide) {
        // The keyboard is hidden only when the caller asks and only if this row's field holds
        // focus, so a keyboard opened for another field stays up.
        if (isKeyboardHide && holder.editText.hasFocus()) {
            ViewUtils.hideKeyboard(mActivity, holder.editText);
        }
        clearRow(holder);
    }

    private void clearRow(ChoiceViewHolder holder) {
        holder.choiceView.setSelected(false);
        // The field is hidden, not cleared, so the typed text remains if the choice is picked
        // again.
        holder.editText.setVisibility(View.GONE);
    }

    /**
     * Clears the row of a choice that is no longer selected.
     */
    @Override
    protected void handleUncheck(Choice choice, boolean isKeyboardHide) {
        View row = mChoiceChangeListener.getChoiceViews().get(choice);
        // Rows whose check tag still reads SELECTED are left alone, and a choice with no built row
        // is skipped.
        if (row != null && row.findViewById(R.id.checkbox).getTag() != ANSWER_STATE.SELECTED) {
            handleUncheckBySingleCheck(new ChoiceViewHolder(row, (ImageView) row.findViewById(R.id.checkbox),
                    (TextView) row.findViewById(R.id.text), (EditText) row.findViewById(R.id.edittext)), isKeyboardHide);
        }
    }

    @Override
    protected void handleShortTextPreAnswer(ChoiceViewHolder holder, boolean becameChecked) {
        holder.editText.setVisibility(becameChecked ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void handleShortTextPostAnswer(ChoiceViewHolder holder, boolean becameChecked) {
        if (becameChecked) {
            // Puts the cursor after the restored text; for "abc" it lands at index 3.
            holder.editText.setSelection(holder.editText.length());
        }
    }

    @Override
    protected Choice getNAChoice() {
        for (Choice choice : mChoices) {
            // The N/A choice is found only by an exact display value of "N/A", so other case or
            // wording does not match. The first match wins, and the result is null when there is
            // none.
            if ("N/A".equals(choice.getValue())) {
                return choice;
            }
        }
        return null;
    }

    @Override
    protected View getNAView() {
        Choice na = getNAChoice();
        // Null when there is no N/A choice or its row is not in the listener's view map.
        return na == null ? null : mChoiceChangeListener.getChoiceViews().get(na);
    }
}
