package com.zenlavo.pollingsdk.biz;

/**
 * Whether a survey's definition is on the device and whether the survey is open.
 */
public class SurveyState {
    public enum State {ACTIVE, NOT_ACTIVE, NOT_DOWNLOADED}

    private final Long surveyId;
    private final State state;

    public SurveyState(Long surveyId, State state) {
        this.surveyId = surveyId;
        this.state = state;
    }

    public Long getSurveyId() {
        return surveyId;
    }

    public State getState() {
        return state;
    }
}
