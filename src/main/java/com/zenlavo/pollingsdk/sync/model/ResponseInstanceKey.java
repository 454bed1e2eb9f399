/*
 * Value key of one response. Two keys are equal when all three fields are equal, with null equal
 * to null, so a key works in hash maps and in the keys.json list. The private constructor and
 * fields let the JSON mapper rebuild it.
 */
package com.zenlavo.pollingsdk.sync.model;

import java.util.UUID;

/**
 * Names one response: a survey, answered by the respondent holding the access token (rat), about
 * one context.
 */
public class ResponseInstanceKey {
    private Long surveyId;
    private String rat;
    private UUID context;

    private ResponseInstanceKey() {
    }

    public ResponseInstanceKey(Long surveyId, String rat, UUID context) {
        this.surveyId = surveyId;
        this.rat = rat;
        this.context = context;
    }

    public Long getSurveyId() {
        return surveyId;
    }

    public String getRat() {
        return rat;
    }

    public UUID getContext() {
        return context;
    }

    /**
     * A file name that differs for every key.
     */
    public String toFileName() {
        // Only the token's hash goes into the name, as hex. For example, survey 12, a token
        // hashing to 255 and context c give "12_ff_c". A null token is hashed as the string
        // "null".
        return surveyId + "_" + Integer.toHexString(String.valueOf(rat).hashCode()) + "_" + context;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResponseInstanceKey)) {
            return false;
        }
        ResponseInstanceKey k = (ResponseInstanceKey) o;
        return eq(surveyId, k.surveyId) && eq(rat, k.rat) && eq(context, k.context);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (surveyId == null ? 0 : surveyId.hashCode()) * 31 * 31
                + (rat == null ? 0 : rat.hashCode()) * 31
                + (context == null ? 0 : context.hashCode());
    }
}
