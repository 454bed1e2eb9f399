/*
 * Upload-state entry for one answer, kept in an RSurvey under its id; state and version stay null
 * until set.
 */
package com.zenlavo.pollingsdk.rmodel;

import java.util.UUID;

/**
 * Upload state of one answer, and the answer version the server acknowledged.
 */
public class NAnswer implements RSurvey.Keyed {
    public enum NETWORK_STATE {ANSWERED, ACKNOWLEDGED, FATAL_FAILED}

    private UUID id;
    private NETWORK_STATE state;
    private Integer version;

    /**
     * The no-argument constructor lets the field-based JSON mapper rebuild a stored entry.
     */
    private NAnswer() {
    }

    public NAnswer(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public NETWORK_STATE getState() {
        return state;
    }

    public void setState(NETWORK_STATE state) {
        this.state = state;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
