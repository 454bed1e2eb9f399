package com.zenlavo.pollingsdk.view;

import android.content.Context;

/**
 * What the survey screen offers its question pages and its host activity: moving through the
 * survey, leaving it, and handling back and home presses.
 */
public interface SurveyNavigationCallback extends QuestionFragment.OnQuestionChangeListener {

    boolean getKeyboardShowing();

    void onSetQuestionPosition(int pos);

    void exitWithError(int errorCode);

    /**
     * @return true when the press was handled
     */
    boolean onBackPressed();

    boolean onActionBarHomePressed();

    boolean onSupportNavigateUp();

    Context getContext();
}
