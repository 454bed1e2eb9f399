package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The respondent's answer to one question, keyed by choice id. The version grows on every change,
 * so the upload can tell whether the server has the latest answer.
 */
public class RAnswer implements RSurvey.Keyed {
    private UUID id;
    private Integer version;
    private Map<UUID, RAnswerChoice> choices = new LinkedHashMap<UUID, RAnswerChoice>();

    private RAnswer() {
    }

    public RAnswer(UUID questionId) {
        this.id = questionId;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Integer getVersion() {
        return version;
    }

    public Map<UUID, RAnswerChoice> getChoices() {
        return choices;
    }

    public RAnswerChoice getAnswerForChoice(UUID choiceId) {
        return choices.get(choiceId);
    }

    /**
     * Stores the state of one choice and counts a new version.
     */
    public void putAnswerForChoice(UUID choiceId, RAnswerChoice choice) {
        choices.put(choiceId, choice);
        version = version == null ? 1 : version + 1;
    }
}
