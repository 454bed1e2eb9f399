package com.zenlavo.pollingsdk.model;

import java.util.UUID;

/**
 * A selected choice as it is sent to the survey server, with its value rendered as text.
 */
public class AnswerChoice {
    private UUID choiceId;
    private String value;

    public void setChoiceId(UUID choiceId) {
        this.choiceId = choiceId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
