package com.zenlavo.pollingsdk.init;

/**
 * Callback of a survey launch. It is called on the UI thread with the outcome.
 */
public interface LaunchStatus {

    enum LaunchStateEnum {SUCCESS, SDK_NOT_INITIALIZED, NOT_READY, NO_VALID_QUESTIONS, FAILURE}

    void call(LaunchStateEnum launchStateEnum);
}
