package com.zenlavo.pollingsdk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One survey question. minResponses above 0 makes it required; maxResponses limits a picklist;
 * total is the sum a constant-sum question must reach; logic is a script condition that decides
 * whether the question is shown.
 */
public class Question {
    public enum questionTypeEnum {SHORT_TEXT, LONG_TEXT, DATE_TIME, PICKLIST, PICKLIST_IMAGE, CONSTANT_SUM, RANK_ORDER, SLIDING_SCALE}

    private UUID id;
    private String label;
    private String section;
    private questionTypeEnum type;
    private int minResponses;
    private int maxResponses;
    private int total;
    private List<Choice> choices = new ArrayList<Choice>();
    private ImageRef image;
    private String logic;

    public UUID getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getSection() {
        return section;
    }

    public questionTypeEnum getQuestionTypeEnum() {
        return type;
    }

    public int getMinResponses() {
        return minResponses;
    }

    public int getMaxResponses() {
        return maxResponses;
    }

    public int getTotal() {
        return total;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public ImageRef getImageRef() {
        return image;
    }

    public String getLogic() {
        return logic;
    }
}
