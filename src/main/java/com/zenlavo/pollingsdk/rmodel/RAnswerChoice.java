package com.zenlavo.pollingsdk.rmodel;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenlavo.pollingsdk.model.Choice;

/**
 * The state of one choice of an answer and its value: text, a number, a Date or an ImageRef,
 * following the choice type.
 */
public class RAnswerChoice {
    public enum ANSWER_STATE {SELECTED, NOT_SELECTED}

    private Choice.choiceTypeEnum choiceType;
    private ANSWER_STATE state;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private Object value;

    private RAnswerChoice() {
    }

    public RAnswerChoice(Choice.choiceTypeEnum choiceType) {
        this.choiceType = choiceType;
    }

    public Choice.choiceTypeEnum getChoiceType() {
        return choiceType;
    }

    public ANSWER_STATE getState() {
        return state;
    }

    public void setState(ANSWER_STATE state) {
        this.state = state;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
