package com.zenlavo.pollingsdk.biz;

import java.util.Map;
import java.util.UUID;

/**
 * A launch request: which survey, about which context, with the host's metadata about it.
 */
public class LaunchContext {
    private final Long survey;
    private final UUID context;
    private final Map<String, Object> metadata;

    public LaunchContext(Long survey, UUID context, Map<String, Object> metadata) {
        this.survey = survey;
        this.context = context;
        this.metadata = metadata;
    }

    public Long getSurvey() {
        return survey;
    }

    public UUID getContext() {
        return context;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
