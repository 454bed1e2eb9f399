/*
 * Each question page is a child QuestionFragment held under one tag, so currentPage can find
 * whichever question page or end page is shown. SurveyController holds the position and the
 * answers. showQuestion builds a page for the controller's current question, and moveNext and
 * movePrevious move the controller before showing the page it lands on. The progress bar is set
 * from the controller's position after each change.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.UUID;

/**
 * The survey screen: one question page at a time with previous/next, a progress bar in the
 * header, and the end page after the last question. Next on a question whose answer breaks its
 * rules (a required one left empty, a sum that is off) shows why and stays.
 */
public class SimpleSurveyFragment extends BaseSurveyFragment {
    /**
     * Tag shared by question pages and the end page; each replace reuses it.
     */
    private static final String QUESTION_TAG = "survey_question";

    @Override
    protected boolean shouldDisplayRequiredText() {
        return true;
    }

    @Override
    protected boolean hasProgressBar() {
        return true;
    }

    @Override
    protected boolean hasExitMessage() {
        return true;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_simple;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh view shows the current question. After recreation, the child fragment manager
        // brings the page back, so only the progress bar needs setting.
        if (savedInstanceState == null) {
            showQuestion(SurveyController.INSTANCE.getCurrentQuestion());
        } else {
            onSetQuestionPosition(SurveyController.INSTANCE.getCurrentPosition());
        }
    }

    private void showQuestion(Question question) {
        SurveyController controller = SurveyController.INSTANCE;
        QuestionFragment fragment = QuestionFragment.newInstance(this,
                controller.getQuestionResponseByQuestionId(question.getId()), controller.isAnswerValid(question), true, true);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.survey_question_container, fragment, QUESTION_TAG).commit();
        onSetQuestionPosition(controller.getCurrentPosition());
        String section = controller.getCurrentSectionHeaderLabel();
        mSectionHeader.setText(section);
        // The header is hidden when the current question has no section label.
        mSectionHeader.setVisibility(section != null ? View.VISIBLE : View.GONE);
    }

    private QuestionFragment currentPage() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(QUESTION_TAG);
        return fragment instanceof QuestionFragment ? (QuestionFragment) fragment : null;
    }

    @Override
    public void onRespondQuestion(Question question, UUID choiceId, RAnswerChoice rAnswer) {
        // After the base handling, validity is checked again so the page's Next state follows each
        // answer change.
        super.onRespondQuestion(question, choiceId, rAnswer);
        QuestionFragment page = currentPage();
        if (page != null) {
            page.setNextEnabled(SurveyController.INSTANCE.isAnswerValid(question));
        }
    }

    @Override
    public void moveNext() {
        SurveyController controller = SurveyController.INSTANCE;
        QuestionFragment page = currentPage();
        // An invalid answer shows the page's own reason, or a generic one when no page is found,
        // and the survey does not move.
        if (!controller.isAnswerValid(controller.getCurrentQuestion())) {
            showErrorToast(page != null ? page.getRequiredString() : getString(R.string.survey_answer_required));
            return;
        }
        hideKeyboard();
        try {
            // Answers are saved before the controller moves. If saving fails, the survey exits
            // with an error instead of moving on.
            saveAnswers();
        } catch (FailedToSave e) {
            exitWithError(R.string.survey_error_saving);
            return;
        }
        // A null result means there is no next question. The end page then replaces the last
        // question, and the bar is set to the total question count.
        if (controller.moveNext() != null) {
            showQuestion(controller.getCurrentQuestion());
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.survey_question_container,
                    QuestionFragment.newSimpleSurveyEndFragmentInstance(this), QUESTION_TAG).commit();
            onSetQuestionPosition(controller.getTotalQuestionCount());
        }
    }

    @Override
    public void movePrevious() {
        hideKeyboard();
        // At the first question, movePrevious returns null and the page stays.
        if (SurveyController.INSTANCE.movePrevious() != null) {
            showQuestion(SurveyController.INSTANCE.getCurrentQuestion());
        }
    }

    @Override
    public void onSetQuestionPosition(int pos) {
        mProgress.setProgress(pos);
    }

    /**
     * Back closes the exit message, else goes to the previous question, else asks whether to
     * leave; on the end page it leaves.
     */
    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }
        if (currentPage() instanceof EndFragment) {
            persistAnswersAndExit();
        } else if (SurveyController.INSTANCE.isFirstQuestion(SurveyController.INSTANCE.getCurrentQuestion().getId())) {
            mExitOverlay.setVisibility(View.VISIBLE);
        } else {
            movePrevious();
        }
        // Every path returns true, so the activity's default back never runs while this screen
        // handles the press.
        return true;
    }
}
