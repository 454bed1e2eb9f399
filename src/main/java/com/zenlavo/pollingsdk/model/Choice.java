package com.zenlavo.pollingsdk.model;

import java.util.UUID;

/**
 * One choice of a question. Its type says what its answer value is: the choice's value (TEXT),
 * typed text (SHORT_TEXT), a number (NUMBER), a date or time (DATE, TIME) or the choice's image
 * (IMAGE_UPLOAD).
 */
public class Choice {
    public enum choiceTypeEnum {TEXT, SHORT_TEXT, NUMBER, DATE, TIME, IMAGE_UPLOAD}

    private UUID id;
    private String value;
    private choiceTypeEnum type;
    private ImageRef image;

    public UUID getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public choiceTypeEnum getChoiceTypeEnum() {
        return type == null ? choiceTypeEnum.TEXT : type;
    }

    public ImageRef getImageRef() {
        return image;
    }
}
