package com.zenlavo.pollingsdk.utils;

/**
 * Constants shared by the polling SDK.
 */
public class Const {
    /**
     * What a poll shows when it is finished: its results right away (auto), its results on the
     * finish button (results), or only the end screen (never).
     */
    public enum POLL_SHOW_OPTION {auto, results, never}
}
