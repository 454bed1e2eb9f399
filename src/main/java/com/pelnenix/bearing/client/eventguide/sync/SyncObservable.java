package com.pelnenix.bearing.client.eventguide.sync;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The state of the background sync as the screens see it. Sync states: 0 idle, 1 small sync,
 * 2 to 4 the phases of a big sync, 5 a failed big sync. Tables: the names of the tables that the
 * last notified change touched, or null when the notification was a state change.
 */
public class SyncObservable extends Observable {

    private int syncState;
    private ArrayList<String> tables;

    public synchronized int getSyncState() {
        return syncState;
    }

    public synchronized ArrayList<String> getTables() {
        return tables;
    }

    void setSyncState(final int state) {
        synchronized (this) {
            syncState = state;
            tables = null;
        }
        setChanged();
        notifyObservers();
    }

    void setTables(final ArrayList<String> changedTables) {
        synchronized (this) {
            tables = changedTables;
        }
        setChanged();
        notifyObservers();
    }
}
