package com.zenlavo.pollingsdk.controller;

import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswer;

/**
 * A question and the respondent's answer to it (the same object the survey's answers hold, so it
 * shows every change).
 */
public class QuestionResponse {
    private final Question question;
    private final RAnswer rAnswer;

    public QuestionResponse(Question question, RAnswer rAnswer) {
        this.question = question;
        this.rAnswer = rAnswer;
    }

    public Question getQuestion() {
        return question;
    }

    public RAnswer getrAnswer() {
        return rAnswer;
    }
}
