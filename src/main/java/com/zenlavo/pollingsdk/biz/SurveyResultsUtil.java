package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.utils.Const;

/**
 * Whether a survey shows its results to the respondent.
 */
public class SurveyResultsUtil {

    /**
     * Only polls do, and only when their show option is not "never".
     */
    public static boolean showResults(Survey survey) {
        return survey.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.POLLING
                && survey.getShowOption() != Const.POLL_SHOW_OPTION.never;
    }
}
