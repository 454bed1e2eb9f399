package com.zenlavo.pollingsdk.model;

/**
 * What identifies a survey definition: its id, title, kind and whether it is open.
 */
public class SurveyInfo {
    public enum surveyTypeEnum {SURVEY, POLLING}

    public enum statusEnum {ACTIVATED, DEACTIVATED}

    private Long id;
    private String title;
    private surveyTypeEnum type;
    private statusEnum status;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public surveyTypeEnum getSurveyTypeEnum() {
        return type;
    }

    public statusEnum getStatusEnum() {
        return status;
    }
}
