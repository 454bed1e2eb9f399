package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base of the background exchange with the survey server: finds what needs sending and sends it,
 * now (schedule) or every 30 seconds while the SDK runs (start). Runs never overlap. The server is
 * the one the SDK was last started with.
 */
public abstract class SyncProcess {
    private static final String TAG = "CVT_Polling" + String.valueOf(SyncProcess.class);
    private static final String SERVER_SETTING = "server";
    static final long PERIOD_MS = 30 * 1000;

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static final Object LOCK = new Object();
    private static ScheduledFuture<?> periodic;

    protected AppStorageManager storageManager;
    private volatile boolean dirtyStorage;

    private final Runnable run = new Runnable() {
        @Override
        public void run() {
            try {
                runSync();
            } catch (RuntimeException e) {
                if (Logger.E) Logger.e(TAG, "Sync failed", e);
            }
        }
    };

    public SyncProcess(Context context) throws MalformedURLException {
        Storage storage = new Storage(context);
        storageManager = new AppStorageManager(storage, null, new URL(storage.getSetting(SERVER_SETTING)));
    }

    public static void setServer(Context context, URL server) {
        new Storage(context).putSetting(SERVER_SETTING, server.toString());
    }

    public boolean isDirtyStorage() {
        return dirtyStorage;
    }

    public void setDirtyStorage(boolean dirtyStorage) {
        this.dirtyStorage = dirtyStorage;
    }

    public abstract Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync();

    abstract void sync(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> data);

    /**
     * Sends what needs sending, on the calling thread. Answers stored while it ran were not all
     * sent, but their upload state was written after them: they are marked changed and sent by
     * another run.
     */
    public void runSync() {
        boolean changedMeanwhile = false;
        synchronized (SyncProcess.class) {
            Map<ResponseInstanceKey, String> before = new HashMap<ResponseInstanceKey, String>();
            for (ResponseInstanceKey key : storageManager.getResponseKeys()) {
                before.put(key, storageManager.getRSurvey(key));
            }
            sync(getDataNeedingSync());
            for (Map.Entry<ResponseInstanceKey, String> e : before.entrySet()) {
                String now = storageManager.getRSurvey(e.getKey());
                if (now != null && !now.equals(e.getValue())) {
                    storageManager.markRSurveyChanged(e.getKey());
                    changedMeanwhile = true;
                }
            }
        }
        if (changedMeanwhile) {
            schedule(0);
        }
    }

    /**
     * Runs a sync in the background after the delay.
     */
    public Future<?> schedule(long delayMs) {
        return EXECUTOR.schedule(run, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Syncs now and then every 30 seconds, in place of any earlier periodic sync.
     */
    public void start() {
        synchronized (LOCK) {
            stopAll();
            periodic = EXECUTOR.scheduleWithFixedDelay(run, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    public static void stopAll() {
        synchronized (LOCK) {
            if (periodic != null) {
                periodic.cancel(false);
                periodic = null;
            }
        }
    }
}
