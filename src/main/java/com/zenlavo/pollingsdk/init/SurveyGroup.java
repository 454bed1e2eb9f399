package com.zenlavo.pollingsdk.init;

import java.util.ArrayList;
import java.util.List;

/**
 * The surveys the host app allows the SDK to load and launch.
 */
public class SurveyGroup {
    private final List<Long> surveyIds;

    public SurveyGroup(List<Long> surveyIds) {
        this.surveyIds = new ArrayList<Long>(surveyIds);
    }

    public List<Long> getSurveyIds() {
        return surveyIds;
    }
}
