/*
 * Holds the running SDK session in a single enum instance: the server, the respondent's token and
 * profile, the host callback, the storage manager, each survey's state and what the host was last
 * told about it. init and reset, both synchronized on the instance, start and clear a session.
 * updateHost turns a survey's state into READY or NOT_READY for the host. triggerDownload
 * refreshes survey definitions on a pool thread and records a result only while storageManager is
 * still the one it started with.
 */
package com.zenlavo.pollingsdk.biz;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of the running SDK: the server, the respondent, the storage, each allowed survey's state
 * (surveyContextMap) and what the host was last told about it (getSurveyStates).
 */
public enum PollingSDKContext {
    INSTANCE;

    private static final String TAG = "CVT_Polling" + String.valueOf(PollingSDKContext.class);

    public volatile AppStorageManager storageManager;
    /**
     * This map is concurrent because the download thread writes to it while the UI thread reads
     * it.
     */
    public final Map<Long, SurveyState> surveyContextMap = new ConcurrentHashMap<Long, SurveyState>();
    public volatile RhinoJSLogicEngine businessLogic;

    private final Map<Long, SurveyStateUpdate.SurveyStateEnum> surveyStates =
            new ConcurrentHashMap<Long, SurveyStateUpdate.SurveyStateEnum>();
    private volatile boolean initialized;
    private Context context;
    private URL server;
    private String rat;
    private Map<String, String> profile;
    private SurveyStateUpdate host;

    public synchronized void init(Context context, URL server, String rat, Map<String, String> profile, SurveyStateUpdate host) {
        // reset runs first, so nothing from an earlier session survives. initialized stays false
        // and storageManager stays null until they are set afterwards.
        reset();
        this.context = context;
        this.server = server;
        this.rat = rat;
        this.profile = profile;
        this.host = host;
        Network.setServer(server);
    }

    public synchronized void reset() {
        initialized = false;
        storageManager = null;
        surveyContextMap.clear();
        surveyStates.clear();
        // With host null, updateHost stops calling back, and an unchanged storageManager check now
        // fails for downloads already running.
        host = null;
    }

    public boolean initialized() {
        return initialized;
    }

    public void initializeFinished() {
        initialized = true;
    }

    public Context getContext() {
        return context;
    }

    public URL getServer() {
        return server;
    }

    public String getRat() {
        return rat;
    }

    public Map<String, String> getProfile() {
        return profile;
    }

    public Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return surveyStates;
    }

    /**
     * Tells the host whether the survey can be launched: only an active, downloaded one can.
     */
    public void updateHost(Long surveyId) {
        SurveyState state = surveyContextMap.get(surveyId);
        // Only ACTIVE maps to READY; a missing or NOT_ACTIVE survey maps to NOT_READY.
        SurveyStateUpdate.SurveyStateEnum hostState = state != null && state.getState() == SurveyState.State.ACTIVE
                ? SurveyStateUpdate.SurveyStateEnum.READY : SurveyStateUpdate.SurveyStateEnum.NOT_READY;
        // The state is recorded before the callback, so getSurveyStates agrees with what the host
        // was told.
        surveyStates.put(surveyId, hostState);
        // host is read once, so the null check and the call use the same reference even if reset
        // clears it meanwhile.
        SurveyStateUpdate callback = host;
        if (callback != null) {
            callback.onSurveyStateChanged(surveyId, hostState);
        }
    }

    /**
     * Fetches the allowed surveys' definitions from the server in the background, stores them and
     * tells the host of each survey's new state. A survey the server does not give keeps its
     * stored definition. It runs beside the launches, which need no network.
     */
    public void triggerDownload() {
        // Capturing the storage and token ties this download to the session that started it.
        final AppStorageManager sm = storageManager;
        final String token = rat;
        if (sm == null || sm.getSurveyGroup() == null) {
            return;
        }
        // The task runs on the thread pool, so it does not queue behind tasks on AsyncTask's
        // default serial executor.
        new AsyncTask<SurveyGroup, Void, List<Long>>() {
            @Override
            protected List<Long> doInBackground(SurveyGroup... groups) {
                List<Long> updated = new ArrayList<Long>();
                for (Long id : groups[0].getSurveyIds()) {
                    NetworkResponse response = Network.getSurvey(id, token);
                    // A non-200 response or an unparsable body leaves that survey's stored
                    // definition and state untouched.
                    Survey survey = response.getResponseCode() == 200 ? JSONHelper.parseSurvey(response.getBodyString()) : null;
                    if (survey == null) {
                        if (Logger.E) Logger.e(TAG, "Survey " + id + " not downloaded: " + response.getResponseCode(), null);
                        continue;
                    }
                    try {
                        // Only a body that parsed is stored; if storing fails, the survey's state
                        // is not updated.
                        sm.storeSurvey(id, response.getBodyString());
                    } catch (FailedToSave e) {
                        if (Logger.E) Logger.e(TAG, "Survey " + id + " not stored", e);
                        continue;
                    }
                    // This uses the same lock as init and reset, so a reset cannot slip between
                    // the check and the put.
                    synchronized (PollingSDKContext.this) {
                        if (sm == storageManager) {
                            surveyContextMap.put(id, new SurveyState(id, survey.getStatusEnum() == SurveyInfo.statusEnum.ACTIVATED
                                    ? SurveyState.State.ACTIVE : SurveyState.State.NOT_ACTIVE));
                            updated.add(id);
                        }
                    }
                }
                return updated;
            }

            @Override
            protected void onPostExecute(List<Long> updated) {
                // The check repeats on the UI thread, because the session may have ended after the
                // background work finished.
                if (sm == storageManager) {
                    for (Long id : updated) {
                        updateHost(id);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sm.getSurveyGroup());
    }
}
