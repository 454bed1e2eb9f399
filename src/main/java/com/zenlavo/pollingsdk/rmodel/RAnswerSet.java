package com.zenlavo.pollingsdk.rmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The respondent's response to a survey about one context (the item or lead it is about), with
 * the host's metadata about that context.
 */
public class RAnswerSet {
    private UUID id;
    private HashMap<String, Object> metadata;

    private RAnswerSet() {
    }

    public RAnswerSet(UUID id) {
        this.id = id;
    }

    public RAnswerSet(UUID id, Map<String, Object> metadata) {
        this.id = id;
        setMetadata(metadata);
    }

    public UUID getId() {
        return id;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata == null ? null : new HashMap<String, Object>(metadata);
    }
}
