package com.zenlavo.pollingsdk;

import android.content.Context;

import com.zenlavo.pollingsdk.biz.LaunchContext;
import com.zenlavo.pollingsdk.biz.LaunchSurvey;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.sync.InitSurveys;
import com.zenlavo.pollingsdk.sync.SyncProcess;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK as the host app sees it: start it for a respondent and the allowed surveys, launch a
 * survey, shut it down. While it runs, stored answers are uploaded in the background.
 */
public class PollingSDK {
    private static final String TAG = "CVT_Polling" + String.valueOf(PollingSDK.class);

    private static InitSurveys initTask;

    /**
     * Loads the stored surveys, tells the host of their states, then fetches them from the server.
     *
     * @param server  the survey server
     * @param rat     the respondent's access token
     * @param profile the respondent's attributes, read by the surveys' logic
     */
    public static synchronized void init(Context context, URL server, String rat, Map<String, String> profile,
                                         SurveyGroup surveyGroup, SurveyStateUpdate stateUpdate) {
        shutdown();
        Context app = context.getApplicationContext();
        PollingSDKContext.INSTANCE.init(app, server, rat, profile, stateUpdate);
        SyncProcess.setServer(app, server);
        UploadSyncProcess.dirtyInstance();
        try {
            UploadSyncProcess.getInstance(app).start();
        } catch (MalformedURLException e) {
            if (Logger.E) Logger.e(TAG, "No upload: bad server " + server, e);
        }
        initTask = new InitSurveys(app, server);
        initTask.execute(surveyGroup);
    }

    public static boolean initialized() {
        return PollingSDKContext.INSTANCE.initialized();
    }

    /**
     * Prepares the survey about the context; the status is called on the UI thread, and on
     * SUCCESS the PollingSDKActivity shows it.
     */
    public static void launchSurvey(Long surveyId, UUID context, Map<String, Object> metadata, LaunchStatus status) {
        new LaunchSurvey(status, PollingSDKContext.INSTANCE.storageManager).execute(new LaunchContext(surveyId, context, metadata));
    }

    public static synchronized void shutdown() {
        if (initTask != null) {
            initTask.cancel(false);
            initTask = null;
        }
        SyncProcess.stopAll();
        PollingSDKContext.INSTANCE.reset();
    }
}
