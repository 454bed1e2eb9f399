package com.zenlavo.pollingsdk.model;

import java.util.Map;
import java.util.UUID;

/**
 * One respondent's response to a survey about one context, as it is sent to the survey server.
 */
public class AnswerSet {
    private UUID context;
    private Map<String, Object> metaData;

    public void setContext(UUID context) {
        this.context = context;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }
}
