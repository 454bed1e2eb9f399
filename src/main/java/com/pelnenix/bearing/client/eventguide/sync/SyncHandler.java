package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Runs on the main looper and turns sync messages into changes of its observable, so observers
 * (the screens' sync indicators, SynchronizationClient) hear them on the main thread. A message
 * whose obj is a list carries the names of changed tables; any other message carries a sync state,
 * in what (or as an Integer obj).
 */
public class SyncHandler extends Handler {

    private final SyncObservable observable = new SyncObservable();

    public SyncHandler() {
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.obj instanceof ArrayList) {
            final ArrayList<String> tables = new ArrayList<String>();
            for (Object table : (ArrayList<?>) msg.obj) {
                tables.add(String.valueOf(table));
            }
            observable.setTables(tables);
        } else if (msg.obj instanceof Integer) {
            observable.setSyncState((Integer) msg.obj);
        } else {
            observable.setSyncState(msg.what);
        }
    }
}
