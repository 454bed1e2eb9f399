package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

/**
 * What a successful launch hands to the survey screen: the response it fills, the started survey
 * and the question to show first.
 */
public class SDKLaunchContextData {
    private ResponseInstanceKey responseInstanceKey;
    private SurveyStarted surveyStarted;
    private Question currentQuestion;

    public ResponseInstanceKey getResponseInstanceKey() {
        return responseInstanceKey;
    }

    public void setResponseInstanceKey(ResponseInstanceKey responseInstanceKey) {
        this.responseInstanceKey = responseInstanceKey;
    }

    public SurveyStarted getSurveyStarted() {
        return surveyStarted;
    }

    public void setSurveyStarted(SurveyStarted surveyStarted) {
        this.surveyStarted = surveyStarted;
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }

    public void setCurrentQuestion(Question currentQuestion) {
        this.currentQuestion = currentQuestion;
    }
}
