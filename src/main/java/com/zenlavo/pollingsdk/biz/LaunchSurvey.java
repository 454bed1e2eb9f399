package com.zenlavo.pollingsdk.biz;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.reporting.ReportService;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

/**
 * This is a async task that is used to start the survey and provide the information back to the UI.
 */
public class LaunchSurvey extends AsyncTask<LaunchContext, Integer, LaunchSurvey.ResponseHolder> {

    AppStorageManager storageManager;

    /**
     * String.valueOf on a Class yields "class " plus the full class name, so the tag reads
     * "CVT_Pollingclass com.zenlavo...".
     */
    private static final String TAG = "CVT_Polling" + String.valueOf(LaunchSurvey.class);

    /**
     * Keeps track of the callback that should get called when this async task finishes.
     */
    private LaunchStatus launchStatus;

    /**
     * Constructor for Asnc Task.
     * @param callBack callback to call on complete
     * @param storageManager
     */
    public LaunchSurvey(LaunchStatus callBack, AppStorageManager storageManager) {
        super();
        this.launchStatus = callBack;
        this.storageManager = storageManager;
    }

    /**
     * Actual Async Task Code.
     *
     * @param params launch context
     * @return holder with the launch state and, on success, the launch data
     */
    protected ResponseHolder doInBackground(LaunchContext... params) {
        ResponseHolder responseHolder;
        try {
            // Only the first launch context is used. An empty call throws inside the try, so it is
            // caught below and reported as FAILURE.
            LaunchContext context = params[0];
            if (!PollingSDKContext.INSTANCE.initialized()) {
                responseHolder = new ResponseHolder(null, LaunchStatus.LaunchStateEnum.SDK_NOT_INITIALIZED);
            } else {
                Context androidContext = PollingSDKContext.INSTANCE.getContext();
                // The logic engine is started here if it is not ready yet, so a launch does not
                // depend on the engine being set up elsewhere first.
                if (!RhinoJSLogicEngine.isInitialized(androidContext)) {
                    RhinoJSLogicEngine.initBusinessLogicJS(androidContext, PollingSDKContext.INSTANCE.getServer());
                }
                SurveyStateUpdate.SurveyStateEnum state = (SurveyStateUpdate.SurveyStateEnum) PollingSDKContext.INSTANCE.getSurveyStates()
                        .get(context.getSurvey());
                // A survey that is missing from the state map is treated the same as one that is
                // explicitly NOT_READY.
                if (state == null || state == SurveyStateUpdate.SurveyStateEnum.NOT_READY) {
                    responseHolder = new ResponseHolder(null, LaunchStatus.LaunchStateEnum.NOT_READY);
                } else {
                    SDKLaunchContextData sdkLaunchContextData = new SDKLaunchContextData();
                    sdkLaunchContextData.setResponseInstanceKey(new ResponseInstanceKey(context.getSurvey(), PollingSDKContext.INSTANCE.getRat(),
                            context.getContext()));

                    //set up storage
                    storageManager.addSyncStorageIfNeeded(sdkLaunchContextData.getResponseInstanceKey());

                    //load survey and responses
                    String jsonSurvey = storageManager.getSurvey(context.getSurvey());
                    Survey survey = JSONHelper.parseSurvey(jsonSurvey);
                    //map to hold all the responses
                    String rSurveyJson = storageManager.getRSurvey(sdkLaunchContextData.getResponseInstanceKey());
                    RSurvey<RAnswerSet, RAnswer> rSurvey = null;
                    if (rSurveyJson != null)
                        rSurvey = JSONHelper.parseRSurvey(rSurveyJson);
                    boolean surveyResultsComplete = false;
                    if (rSurvey == null) {
                        rSurvey = new RSurvey<RAnswerSet, RAnswer>(context.getSurvey());
                    } else {
                        // Results are checked only when stored responses already exist. A first
                        // launch, or a stored file that fails to parse, always reports
                        // surveyOpened.
                        surveyResultsComplete = SurveyResultsUtil.showResults(survey);
                    }
                    //report whether the survey or its results were opened
                    if (survey.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.POLLING) {
                        if (surveyResultsComplete) {
                            ReportService.resultsOpened(survey.getId());
                        } else {
                            ReportService.surveyOpened(survey.getId());
                        }
                    } else {
                        ReportService.surveyOpened(survey.getId());
                    }
                    //use the anwser set from the launch context as the answer set
                    setAnswerSet(context, rSurvey);

                    //save the r survey to disk
                    storageManager.storeRSurvey(sdkLaunchContextData.getResponseInstanceKey(), JSONHelper.serializeRSurvey(rSurvey));

                    SurveyStarted surveyStarted = new SurveyStarted(survey, PollingSDKContext.INSTANCE.getProfile(), rSurvey);

                    //save survey started in the launch context
                    sdkLaunchContextData.setSurveyStarted(surveyStarted);

                    //set current question
                    sdkLaunchContextData.setCurrentQuestion(surveyStarted.getFirstQuestion());
                    // By this point the response survey has already been stored and the open
                    // reported. A NO_VALID_QUESTIONS result does not undo either.
                    if (sdkLaunchContextData.getCurrentQuestion() == null) {
                        responseHolder = new ResponseHolder(null, LaunchStatus.LaunchStateEnum.NO_VALID_QUESTIONS);
                    } else {
                        responseHolder = new ResponseHolder(sdkLaunchContextData, LaunchStatus.LaunchStateEnum.SUCCESS);
                    }
                }
            }
        } catch (FailedToSave ftse) {
            if (Logger.E)
                Logger.e(TAG, "Error launching survey - failed to save survey", ftse);
            // A save failure ends in the same FAILURE state as any other exception; only the log
            // message differs.
            responseHolder = new ResponseHolder(null, LaunchStatus.LaunchStateEnum.FAILURE);
        } catch (Exception e) {
            if (Logger.E)
                Logger.e(TAG, "Error launching survey", e);
            responseHolder = new ResponseHolder(null, LaunchStatus.LaunchStateEnum.FAILURE);
        }
        // Never null. Every outcome other than SUCCESS carries null launch data.
        return responseHolder;
    }

    /**
     * If the answer set doesn't exist create it with the meta data based on the launch context, otherwise update the meta data.
     * @param launchContext - launch context that has the metadata
     * @param rSurvey - response survey
     */
    private void setAnswerSet(LaunchContext launchContext, RSurvey<RAnswerSet, RAnswer> rSurvey) {
        // An existing answer set keeps its identity. Its metadata is overwritten with the launch
        // context's metadata either way.
        RAnswerSet rAnswerSet = rSurvey.getAnswerSet();
        if (rAnswerSet == null)
            rAnswerSet = new RAnswerSet(launchContext.getContext(), launchContext.getMetadata());
        //update the meta-data
        rAnswerSet.setMetadata(launchContext.getMetadata());
        rSurvey.setAnswerSet(rAnswerSet);
    }

    /**
     * Always runs on the UI thread - handles updating the context and notifing the user
     * @param responseHolder
     */
    protected void onPostExecute(final ResponseHolder responseHolder) {
        if (responseHolder.launchStateEnum == LaunchStatus.LaunchStateEnum.SUCCESS) {
            // Launch data is handed over only on SUCCESS, and before the callback runs.
            SurveyContext.INSTANCE.launchReady(responseHolder.sdkLaunchContextData, storageManager);
        }
        // The callback runs for every outcome, including failures.
        launchStatus.call(responseHolder.launchStateEnum);
    }

    /**
     * Pairs the launch state with the launch data, which is non-null only for SUCCESS.
     */
    class ResponseHolder {

        private ResponseHolder(SDKLaunchContextData sdkLaunchContextData, LaunchStatus.LaunchStateEnum launchStateEnum) {
            this.launchStateEnum = launchStateEnum;
            this.sdkLaunchContextData = sdkLaunchContextData;
        }

        /**
         * Always set by constructor
         */
        SDKLaunchContextData sdkLaunchContextData;
        LaunchStatus.LaunchStateEnum launchStateEnum;
    }
}
