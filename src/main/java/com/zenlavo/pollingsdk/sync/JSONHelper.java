package com.zenlavo.pollingsdk.sync;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.IOException;

/**
 * Maps the SDK's models to and from JSON, field by field. Unknown fields are skipped, so a newer
 * server or file format still reads.
 */
public class JSONHelper {
    private static final String TAG = "CVT_Polling" + String.valueOf(JSONHelper.class);

    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * @return the survey, or null when the JSON is not a survey
     */
    public static Survey parseSurvey(String json) {
        return read(json, new TypeReference<Survey>() { });
    }

    /**
     * @return the stored record, or null when the JSON is not one
     */
    public static <S, A extends RSurvey.Keyed> RSurvey<S, A> parseRSurvey(String json) {
        return read(json, new TypeReference<RSurvey<S, A>>() { });
    }

    public static String serializeRSurvey(RSurvey rSurvey) throws FailedToSave {
        try {
            return MAPPER.writeValueAsString(rSurvey);
        } catch (IOException e) {
            throw new FailedToSave("cannot serialize survey " + rSurvey.getId(), e);
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T read(String json, TypeReference<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            if (Logger.E) Logger.e(TAG, "Unreadable JSON", e);
            return null;
        }
    }
}
