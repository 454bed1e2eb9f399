/*
 * Background task that builds the SDK's in-memory survey state map at startup. doInBackground
 * creates a fresh storage manager, then reads each stored survey of the group, classifies it with
 * makeSurveyState and writes the result into the shared PollingSDKContext map before setting up
 * the business logic engine. onPostExecute runs afterwards on the UI thread and, unless the task
 * was cancelled, marks initialization finished, pushes a state update for every id collected and
 * triggers a download.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.biz.SurveyState;
import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for setting up the survey state map.
 */
public class InitSurveys extends AsyncTask<SurveyGroup, Integer, List<Long>> {

    /**
     * String.valueOf on a Class adds "class " and the full class name after the prefix.
     */
    private static final String TAG = "CVT_Polling" + String.valueOf(InitSurveys.class);

    Context context;
    private final URL server;

    public InitSurveys(Context ctx, URL server) {
        super();
        this.context = ctx;
        this.server = server;
    }

    protected List<Long> doInBackground(SurveyGroup... params) {
        if (Logger.V) Logger.v(TAG, "LifeCycle doInBackground");
        SurveyGroup surveyGroup = params[0];
        List<Long> surveyIds = new ArrayList<Long>();
        try {
            // The storage manager is replaced on every run, even when surveyGroup is null, and
            // must exist before the loop reads surveys through it.
            PollingSDKContext.INSTANCE.storageManager = new AppStorageManager(new Storage(context), surveyGroup, server);
            if (surveyGroup != null) {
                for (Long id : surveyGroup.getSurveyIds()) {
                    String jsonSurvey = PollingSDKContext.INSTANCE.storageManager.getSurvey(id);
                    SurveyState surveyState = makeSurveyState(id, jsonSurvey);
                    PollingSDKContext.INSTANCE.surveyContextMap.put(id, surveyState);
                    surveyIds.add(id);
                    // Cancellation is checked only after an id is stored, so the id just handled
                    // stays in both the map and the returned list.
                    if (isCancelled()) {
                        if (Logger.V) Logger.v(TAG, "LifeCycle doInBackground - isCancelled");
                        break;
                    }
                }
            }
            // Skipped if FailedToSave is thrown earlier; the ids gathered so far are still
            // returned.
            PollingSDKContext.INSTANCE.businessLogic = RhinoJSLogicEngine.initBusinessLogicJS(context, server);
        } catch (FailedToSave ftse) {
            if (Logger.WTF)
                Logger.wtf(TAG, "Error in SDK initialization", ftse);
        }
        return surveyIds;
    }

    protected void onPostExecute(List<Long> surveyIds) {
        // A cancelled task leaves the map entries already written but never marks initialization
        // finished or starts downloads.
        if (!isCancelled()) {
            PollingSDKContext.INSTANCE.initializeFinished();
            for (Long id : surveyIds) {
                if (Logger.V) Logger.v(TAG, "Calling State Change:" + id);
                PollingSDKContext.INSTANCE.updateHost(id);
            }
            PollingSDKContext.INSTANCE.triggerDownload();
        }
    }

    /**
     * Builds an in memory map for the Polling SDK to check if survey is active or not
     *
     * @param surveyId
     * @param jsonSurvey
     * @return
     */
    private static SurveyState makeSurveyState(Long surveyId, String jsonSurvey) {
        SurveyState state = null;
        if (jsonSurvey != null) {
            Survey survey = JSONHelper.parseSurvey(jsonSurvey);
            if (survey != null) {
                if (survey.getStatusEnum() == SurveyInfo.statusEnum.ACTIVATED) {
                    state = new SurveyState(surveyId, SurveyState.State.ACTIVE);
                } else {
                    state = new SurveyState(surveyId, SurveyState.State.NOT_ACTIVE);
                }
            }
        }
        // Covers both a missing JSON string and one that parses to null; a parsed survey with any
        // status other than ACTIVATED became NOT_ACTIVE above.
        if (state == null) {
            state = new SurveyState(surveyId, SurveyState.State.NOT_DOWNLOADED);
        }
        if (Logger.V)
            Logger.v(TAG, "makeSurveyState" + surveyId + " State: " + state.getState());
        return state;
    }
}
