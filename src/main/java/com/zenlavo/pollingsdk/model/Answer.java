package com.zenlavo.pollingsdk.model;

import java.util.List;

/**
 * One question's answer as it is sent to the survey server: the selected choices.
 */
public class Answer {
    private List<AnswerChoice> answerChoices;

    public void setAnswerChoices(List<AnswerChoice> answerChoices) {
        this.answerChoices = answerChoices;
    }
}
