package com.zenlavo.pollingsdk.rmodel;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-survey record kept on the device, keyed by question id: either the respondent's answers
 * (RAnswerSet, RAnswer) or their upload state (NAnswerSet, NAnswer). The stored JSON names the
 * classes, so one parser reads both kinds.
 */
public class RSurvey<S, A extends RSurvey.Keyed> {

    /**
     * An entry of the record, found by its question id.
     */
    public interface Keyed {
        UUID getId();
    }

    private Long id;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private S answerSet;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private Map<UUID, A> answers = new LinkedHashMap<UUID, A>();

    private RSurvey() {
    }

    public RSurvey(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public S getAnswerSet() {
        return answerSet;
    }

    public void setAnswerSet(S answerSet) {
        this.answerSet = answerSet;
    }

    public Map<UUID, A> getAnswers() {
        return answers;
    }

    public A getAnswer(UUID id) {
        return answers.get(id);
    }

    public void putAnswer(A answer) {
        answers.put(answer.getId(), answer);
    }
}
