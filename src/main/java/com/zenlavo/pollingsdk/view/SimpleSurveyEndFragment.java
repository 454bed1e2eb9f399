package com.zenlavo.pollingsdk.view;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;

/**
 * End page of the simple survey: thanks the respondent for the survey by its title.
 */
public class SimpleSurveyEndFragment extends EndFragment {

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_end_message_title, SurveyController.INSTANCE.getSurveyTitle());
    }
}
