package com.zenlavo.pollingsdk.model;

import com.zenlavo.pollingsdk.utils.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey definition as the survey server sends it: its questions in order, its style and, for a
 * poll, when its results are shown.
 */
public class Survey extends SurveyInfo {
    private List<Question> questions = new ArrayList<Question>();
    private SurveyStyle style;
    private Const.POLL_SHOW_OPTION showOption;

    public List<Question> getQuestions() {
        return questions;
    }

    public SurveyStyle getStyle() {
        return style;
    }

    /**
     * A poll without an option shows its results automatically; a survey never does.
     */
    public Const.POLL_SHOW_OPTION getShowOption() {
        if (showOption == null) {
            return getSurveyTypeEnum() == surveyTypeEnum.POLLING ? Const.POLL_SHOW_OPTION.auto : Const.POLL_SHOW_OPTION.never;
        }
        return showOption;
    }
}
