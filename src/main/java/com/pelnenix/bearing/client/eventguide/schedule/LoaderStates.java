package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * States of a sectioned adapter's background section build: 0 not built yet, 1 building,
 * 2 finished, 3 cancelled.
 */
public final class LoaderStates {

    public static final int INITIAL = 0;
    public static final int LOADING = 1;
    public static final int FINISHED = 2;
    public static final int CANCELLED = 3;

    private LoaderStates() {
    }

    /** A build may still be running (it starts without leaving the initial state). */
    public static boolean isCancellable(int state) {
        return state == INITIAL || state == LOADING;
    }

    /** The sections were never finished, so they must be built again. */
    public static boolean needsReload(int state) {
        return state != FINISHED;
    }
}
