package com.zenlavo.pollingsdk.init;

/**
 * Host callback told whether each allowed survey can be launched. It is called on the UI thread.
 */
public interface SurveyStateUpdate {

    /**
     * READY: the definition is stored and the survey is active. NOT_READY: not downloaded yet, or
     * not active.
     */
    enum SurveyStateEnum {NOT_READY, READY}

    void onSurveyStateChanged(Long surveyId, SurveyStateEnum state);
}
