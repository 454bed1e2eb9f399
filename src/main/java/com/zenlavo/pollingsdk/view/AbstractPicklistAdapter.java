/*
 * Handles taps on the rows of a pick-list question, toggling each choice between selected and not
 * selected. It enforces the question's maximum number of responses and the special "N/A" choice,
 * and saves every change through OnChoiceChangeListener. The selected state of a row lives in its
 * checkbox tag, while mSelectedCount is a running count seeded from saved answers and adjusted on
 * each click. Subclasses supply the rows, the N/A row and the type-specific check, uncheck and
 * short-text steps that onClick calls around each save.
 */
package com.zenlavo.pollingsdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.QuestionResponse;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Choice.choiceTypeEnum;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice.ANSWER_STATE;
import com.zenlavo.pollingsdk.utils.ViewUtils;
import com.zenlavo.pollingsdk.view.animation.ReverseInterpolator;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractPicklistAdapter implements View.OnClickListener {
    /**
     * onSaveAnswer persists one choice's state and value. getChoiceViews maps each choice to its
     * row view, so a selection can clear the other rows.
     */
    public interface OnChoiceChangeListener {
        void onSaveAnswer(UUID choiceId, ANSWER_STATE state, Object answerValue, choiceTypeEnum type);

        Map<Choice, View> getChoiceViews();
    }

    /**
     * For a check, the checkbox is shown when the fade starts. For an uncheck, it stays visible
     * while fading and is set to GONE only when the animation ends.
     */
    protected class CheckBoxAnimationListener implements Animation.AnimationListener {
        ImageView cb;
        boolean reverse;

        public CheckBoxAnimationListener(ImageView animatedView, boolean doReverse) {
            cb = animatedView;
            reverse = doReverse;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (!reverse) {
                cb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (reverse) {
                cb.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            return;
        }
    }

    /**
     * Built fresh for each click from findViewById lookups on the row, so it holds no state
     * between clicks.
     */
    protected class ChoiceViewHolder {
        public View choiceView;
        public ImageView checkBox;
        public TextView labelText;
        public EditText editText;

        public ChoiceViewHolder(View choiceView, ImageView checkBox, TextView labelText, EditText editText) {
            this.choiceView = choiceView;
            this.checkBox = checkBox;
            this.labelText = labelText;
            this.editText = editText;
        }
    }

    protected Context mActivity;

    // Storage of survey response
    protected QuestionResponse mQuestionResponse;

    // Callback interface to persist the answer state
    protected OnChoiceChangeListener mChoiceChangeListener;

    protected LayoutInflater mInflater;

    /**
     * Number of selected choices, used to enforce the maximum responses of multi-select questions.
     */
    protected int mSelectedCount = 0;

    protected ViewGroup mContainerView;
    
    protected List<Choice> mChoices;

    public AbstractPicklistAdapter(Context activity, OnChoiceChangeListener frag, LayoutInflater inflater,
            QuestionResponse questionResponse, ViewGroup containerView) {
        this.mActivity = activity;
        this.mChoiceChangeListener = frag;
        this.mInflater = inflater;
        this.mQuestionResponse = questionResponse;
        this.mChoices = mQuestionResponse.getQuestion().getChoices();
        mContainerView = containerView;

        // Seeds the count from saved answers. For example, three saved answer choices with two
        // SELECTED give 2, and with no saved answer at all the count stays 0.
        for (Choice c : mChoices) {
            RAnswer rAnswer = mQuestionResponse.getrAnswer();
            if (rAnswer != null) {
                RAnswerChoice rAnswerChoice = rAnswer.getAnswerForChoice(c.getId());
                if (rAnswerChoice != null
                        && (rAnswerChoice.getState() == ANSWER_STATE.SELECTED)) {
                    mSelectedCount++;
                }
            }
        }
    }

    /**
     * Each row's tag must hold its Integer position in mChoices, and its checkbox tag holds its
     * current ANSWER_STATE.
     */
    @Override
    public void onClick(View view) {
        boolean isKeyboardHide = true;
        // Get the choice from the list.
        Choice choice = mChoices.get((Integer) view.getTag());

        // Get the views we need from the item view.
        ImageView checkBox = (ImageView) view.findViewById(R.id.checkbox);
        // Any checkbox tag other than SELECTED, including null on a row never touched, means this
        // tap selects the choice.
        ANSWER_STATE newState = (checkBox.getTag() == ANSWER_STATE.SELECTED) ? ANSWER_STATE.NOT_SELECTED
                : ANSWER_STATE.SELECTED;
        boolean becameChecked = newState == ANSWER_STATE.SELECTED;

        // The limit applies only to multi-select questions and to choices other than N/A;
        // single-select questions clear the previous choice further down instead. With a maximum
        // of 3 and three already selected, selecting a fourth shows the toast and returns before
        // anything is saved or counted.
        if (mQuestionResponse.getQuestion().getMaxResponses() != 1 && !choice.getValue().equals("N/A")) {
            if (mSelectedCount == mQuestionResponse.getQuestion().getMaxResponses() && newState == ANSWER_STATE.SELECTED) {
                Toast errorToast = new Toast(mActivity);
                errorToast.setDuration(Toast.LENGTH_SHORT);
                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View toastView = inflater.inflate(R.layout.survey_required_popup, null);
                TextView requiredText = (TextView) toastView.findViewById(R.id.required_text);
                requiredText.setText(String.format(mActivity.getResources().getString(R.string.survey_picklist_max),
                        mQuestionResponse.getQuestion().getMaxResponses()));
                errorToast.setView(toastView);
                errorToast.show();
                return;
            }
            // The count rises here, before the save, once the limit check has passed.
            if (becameChecked) {
                mSelectedCount++;
            }
        }
        TextView textView = (TextView) view.findViewById(R.id.text);
        EditText editText = (EditText) view.findViewById(R.id.edittext);

        ChoiceViewHolder holder = new ChoiceViewHolder(view, checkBox, textView, editText);

        // Type specific pre click logic
        switch (choice.getChoiceTypeEnum()) {
            // For a short-text choice, the keyboard is shown on check and hidden on uncheck. The
            // saved value is whatever the edit text currently holds. isKeyboardHide turns false on
            // check, so rows cleared below do not hide the keyboard that was just shown.
            case SHORT_TEXT:
                handleShortTextPreAnswer(holder, becameChecked);
                if (becameChecked) {
                    ViewUtils.showKeyboard(mActivity, editText);
                    isKeyboardHide=false;
                } else {
                    ViewUtils.hideKeyboard(mActivity, mContainerView);
                }

                mChoiceChangeListener.onSaveAnswer(choice.getId(), newState, editText.getText().toString(),
                        choice.getChoiceTypeEnum());
                handleShortTextPostAnswer(holder, becameChecked);
                break;
            case IMAGE_UPLOAD:
                // Image-upload choices save their image reference as the answer value.
                mChoiceChangeListener.onSaveAnswer(choice.getId(), newState, choice.getImageRef(),
                        choice.getChoiceTypeEnum());
                break;
            default:
                // Every other type saves the choice's fixed value.
                mChoiceChangeListener.onSaveAnswer(choice.getId(), newState, choice.getValue(),
                        choice.getChoiceTypeEnum());
                break;
        }

        if (becameChecked) {

            handleCheck(holder);
            animate(holder.checkBox, holder.labelText, true);
            // On a single-select question, or when N/A is chosen, every other row that is selected
            // is cleared and saved as not selected.
            if (mQuestionResponse.getQuestion().getMaxResponses() == 1 || choice.getValue().equals("N/A")) {
                for (Choice otherChoice : mChoiceChangeListener.getChoiceViews().keySet()) {
                    if (choice == otherChoice) {
                        // skip it
                    } else {
                        View otherView = mChoiceChangeListener.getChoiceViews().get(otherChoice);
                        unselectChoice(otherView, otherChoice, isKeyboardHide);

                    }
                }
            }
            // N/A is exclusive and was not counted by the limit check, so the count becomes
            // exactly 1 once the other rows are cleared. For example, two chosen answers followed
            // by N/A leave a count of 1.
            if (choice.getValue().equals("N/A")) {
                mSelectedCount = 1;
            } else {
                // Unselect the N/A choice
                View naView = getNAView();
                if (naView != null) {
                    // The state is read before unselectChoice changes the tag, so the count drops
                    // only if N/A really was selected.
                    boolean naWasSelected = naView.findViewById(R.id.checkbox).getTag() == ANSWER_STATE.SELECTED;
                    unselectChoice(naView, getNAChoice(), isKeyboardHide);
                    if (naWasSelected) {
                        mSelectedCount--;
                    }
                    // A row whose tag is still null was never chosen, so the extra hook is skipped
                    // for it.
                    if (naView.findViewById(R.id.checkbox).getTag() == RAnswerChoice.ANSWER_STATE.NOT_SELECTED) {
                        handleUncheck(choice, isKeyboardHide);
                    }
                }
            }
        } else {
            // The count drops only for questions whose maximum is above 1, mirroring where the
            // limit check increments it.
            handleUncheck(holder);
            if (mQuestionResponse.getQuestion().getMaxResponses() > 1) {
                mSelectedCount--;
            }
        }
    }
    
    protected abstract void handleUncheck(Choice choice, boolean isKeyboardHide);
    
    /**
     * A null return means there is no N/A row, and onClick then skips the N/A handling.
     */
    protected abstract View getNAView();
    
    protected abstract Choice getNAChoice();

    protected abstract void handleCheck(ChoiceViewHolder holder);

    protected abstract void handleShortTextPostAnswer(ChoiceViewHolder holder, boolean becameChecked);

    protected abstract void handleShortTextPreAnswer(ChoiceViewHolder holder, boolean becameChecked);

    protected abstract void handleUncheck(ChoiceViewHolder holder);

    /**
     * Called for rows cleared because another choice was selected, not for the row that was
     * tapped.
     */
    protected abstract void handleUncheckBySingleCheck(ChoiceViewHolder holder, boolean isKeyboardHide);

    protected abstract View getView(int position);

    // Unselect another choice that was selected
    private void unselectChoice(View otherView, Choice otherChoice, boolean isKeyboardHide) {
        // Only rows tagged SELECTED are touched. The deselect reuses the value saved earlier for
        // that choice, so a saved answer for it must already exist in the response.
        ImageView otherCheckBox = (ImageView) otherView.findViewById(R.id.checkbox);
        if (otherCheckBox.getTag() == ANSWER_STATE.SELECTED) {
            otherCheckBox.setTag(ANSWER_STATE.NOT_SELECTED);
            TextView otherTextView = (TextView) otherView.findViewById(R.id.text);
            EditText otherEditText = (EditText) otherView.findViewById(R.id.edittext);

            ChoiceViewHolder otherHolder = new ChoiceViewHolder(otherView, otherCheckBox, otherTextView, otherEditText);
            // Perform additional handling
            handleUncheckBySingleCheck(otherHolder, isKeyboardHide);
            // Animate uncheck
            animate(otherCheckBox, otherTextView, false);
            // Save de-select

            Object prevAnswerValue = mQuestionResponse.getrAnswer()
                    .getAnswerForChoice(otherChoice.getId()).getValue();
            mChoiceChangeListener.onSaveAnswer(
                    otherChoice.getId(), RAnswerChoice.ANSWER_STATE.NOT_SELECTED, prevAnswerValue,
                    otherChoice.getChoiceTypeEnum());
        }
    }

    /**
     * The checkbox tag set here is the state that later clicks read, so every check or uncheck has
     * to pass through this method.
     */
    protected void animate(ImageView checkBox, TextView textView, boolean becameChecked) {
        // Mark the selected state on the text and the checkbox tag
        textView.setSelected(becameChecked);
        checkBox.setTag(becameChecked ? ANSWER_STATE.SELECTED : ANSWER_STATE.NOT_SELECTED);

        // Invoke animation
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        // The fade from transparent to opaque lasts 150 ms. On uncheck it runs through
        // ReverseInterpolator, and the listener then hides the box when it ends.
        animation.setDuration(150);
        if (!becameChecked) {
            animation.setInterpolator(new ReverseInterpolator());
        }
        animation.setAnimationListener(new CheckBoxAnimationListener(checkBox, !becameChecked));
        animation.reset();
        // A GONE checkbox is made INVISIBLE so it takes its place in the layout before the
        // animation starts. The listener makes it visible at the start of a check.
        if (checkBox.getVisibility() == View.GONE) {
            checkBox.setVisibility(View.INVISIBLE);
        }
        checkBox.startAnimation(animation);

    }
}
