/*
 * Keeps one survey engine running for the selected event through static state. startSurveyService
 * reads the event's respondent token and published survey ids and records them in the started*
 * fields before calling PollingSDK.init. Those fields are what onSaveInstanceState writes to a
 * Bundle, what restartSurveyService replays, and what isAllowedSurveysChanged compares against;
 * stopSurveyService clears them. An instance binds one survey to an optional related record and
 * launches it, using the static isPreparingToLaunchSurvey flag to block a second launch until the
 * first reports back.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bridge from the app to the survey module: runs the survey engine for the selected event (its
 * respondent's access token and the event's surveys) and launches a survey about an item or a
 * lead. The survey server is the string resource survey_server_url; a value saved under the same
 * name in the default shared preferences takes its place.
 */
public class SurveyHelper {
    private static final String TAG = SurveyHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    public static final String SURVEY_SERVER_URL_PREFERENCE = "survey_server_url";

    private static final String STATE_EVENT = "survey_helper_event_oid";
    private static final String STATE_TOKEN = "survey_helper_token";
    private static final String STATE_RESPONDENT = "survey_helper_respondent_id";
    private static final String STATE_SURVEYS = "survey_helper_survey_ids";

    /**
     * Set while a launch is being prepared; the launch callbacks reset it.
     */
    public static boolean isPreparingToLaunchSurvey = false;

    /**
     * Mirror the last start and are null before any start or after stopSurveyService; startedToken
     * being null is what both onSaveInstanceState and restartSurveyService test.
     */
    private static String startedEventOid;
    private static String startedToken;
    private static String startedRespondentId;
    private static List<Long> startedSurveyIds;

    private final Survey survey;
    private final SyncObject relatedEntity;
    private final Context context;

    public SurveyHelper(Survey survey, SyncObject relatedEntity, Context context) {
        this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.context = context;
    }

    /**
     * Starts the engine for the selected event; nothing happens while the event has no respondent
     * access token.
     */
    public static void startSurveyService() {
        String eventOid = Event.getSelectedEventOid();
        // Without a selected event there is no token or survey list to read, so the engine is not
        // started.
        if (eventOid == null) {
            return;
        }
        String token = SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(eventOid);
        if (TextUtils.isEmpty(token)) {
            if (DEBUG) CCLogger.log(TAG, "startSurveyService", "no respondent access token for event " + eventOid);
            return;
        }
        // The survey ids are read now, so a later change to the published surveys only reaches the
        // engine after another start.
        start(eventOid, token, SurveyRespondentAccessToken.getRespondentIdForEvent(eventOid), getAllowedSurveyIds());
    }

    private static void start(String eventOid, String token, String respondentId, List<Long> surveyIds) {
        Context context = ApplicationDelegate.getContext();
        URL server;
        try {
            // A bad address stops the start before the started* fields are touched, so the state
            // of an earlier start is kept.
            server = new URL(getServerUrl(context));
        } catch (MalformedURLException e) {
            CCLogger.error(TAG, "startSurveyService", "bad survey server address", e);
            return;
        }
        Map<String, String> profile = new HashMap<String, String>();
        profile.put("event_oid", eventOid);
        profile.put("respondent_id", respondentId);
        profile.put("user_oid", SurveyRespondentAccessToken.getUserOidForEvent(eventOid));
        // Recorded so onSaveInstanceState can reproduce this exact start later, even if the
        // event's data has changed by then.
        startedEventOid = eventOid;
        startedToken = token;
        startedRespondentId = respondentId;
        startedSurveyIds = surveyIds;
        // State changes are only logged, and only when DEBUG_SURVEYS is on.
        PollingSDK.init(context, server, token, profile, new SurveyGroup(surveyIds), new SurveyStateUpdate() {
            @Override
            public void onSurveyStateChanged(Long surveyId, SurveyStateEnum state) {
                if (DEBUG) CCLogger.log(TAG, "onSurveyStateChanged", "survey " + surveyId + ": " + state);
            }
        });
    }

    /**
     * After this, isAllowedSurveysChanged always returns true, because a list never equals null.
     */
    public static void stopSurveyService() {
        PollingSDK.shutdown();
        startedEventOid = null;
        startedToken = null;
        startedRespondentId = null;
        startedSurveyIds = null;
    }

    /**
     * Starts the engine again with what onSaveInstanceState kept; without it, as a new start.
     */
    public static void restartSurveyService(Bundle savedInstanceState) {
        // A Bundle without the token key, which onSaveInstanceState leaves when nothing was
        // started, falls back to a fresh start from the current event.
        if (savedInstanceState == null || savedInstanceState.getString(STATE_TOKEN) == null) {
            startSurveyService();
            return;
        }
        // Rebuilds the Long list from the long[] that onSaveInstanceState wrote, keeping its
        // order.
        List<Long> ids = new ArrayList<Long>();
        for (long id : savedInstanceState.getLongArray(STATE_SURVEYS)) {
            ids.add(id);
        }
        // Restarts with the saved values rather than re-reading the database, so the ids may
        // differ from the event's current published surveys.
        start(savedInstanceState.getString(STATE_EVENT), savedInstanceState.getString(STATE_TOKEN),
                savedInstanceState.getString(STATE_RESPONDENT), ids);
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (startedToken == null) {
            return;
        }
        // A Bundle stores a long[], not a List<Long>, so the ids are unboxed here in list order.
        long[] ids = new long[startedSurveyIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = startedSurveyIds.get(i);
        }
        outState.putString(STATE_EVENT, startedEventOid);
        outState.putString(STATE_TOKEN, startedToken);
        outState.putString(STATE_RESPONDENT, startedRespondentId);
        outState.putLongArray(STATE_SURVEYS, ids);
    }

    /**
     * @return true when the event's surveys are no longer the ones the engine was started with
     */
    public static boolean isAllowedSurveysChanged() {
        // List equality also compares order, so for example started [4, 7] against now [4, 7, 9]
        // gives true, and [7, 4] against [4, 7] gives true as well.
        return !getAllowedSurveyIds().equals(startedSurveyIds);
    }

    /**
     * The survey-module ids of the event's published surveys.
     */
    private static List<Long> getAllowedSurveyIds() {
        List<Long> ids = new ArrayList<Long>();
        for (Survey s : SyncObject.findByCriteria(Survey.class, "published = '1' AND zenlavo_survey_id IS NOT NULL", "zenlavo_survey_id")) {
            Long id = s.getZenlavoSurveyId();
            // Rows without a module id, and repeats of an id already seen, are skipped, so each
            // module id appears once.
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    static String getServerUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(SURVEY_SERVER_URL_PREFERENCE, null);
        // A missing or empty preference value falls back to the string resource.
        return TextUtils.isEmpty(url) ? context.getString(R.string.survey_server_url) : url;
    }

    /**
     * Prepares the survey about the context; the status is told the outcome on the UI thread.
     */
    public static void launchSurvey(Survey survey, UUID surveyContext, Map<String, Object> metadata, LaunchStatus launchStatus) {
        // Set before the call; a caller passing its own LaunchStatus must clear it there, since
        // only the status built in launchSurvey() below does so.
        isPreparingToLaunchSurvey = true;
        PollingSDK.launchSurvey(survey.getZenlavoSurveyId(), surveyContext, metadata, launchStatus);
    }

    /**
     * Launches the survey about the related item (none for a survey about the event) and shows it,
     * or tells the user it is not available.
     */
    public void launchSurvey() {
        // Ignores taps while any launch is still pending, so one survey screen opens at a time.
        if (isPreparingToLaunchSurvey) {
            return;
        }
        Long surveyId = survey.getZenlavoSurveyId();
        if (surveyId == null) {
            showNotAvailable();
            return;
        }
        // A null related entity gives a context for a survey about the event itself.
        String relatedOid = relatedEntity != null ? relatedEntity.getOid() : null;
        UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), surveyId.toString(), relatedOid);
        Map<String, Object> metadata = new HashMap<String, Object>();
        if (relatedEntity != null) {
            // entityType is the record's simple class name, for example "Session" for a Session
            // record.
            metadata.put("entityType", relatedEntity.getClass().getSimpleName());
            metadata.put("entityOid", relatedOid);
        }
        launchSurvey(survey, surveyContext, metadata, new LaunchStatus() {
            @Override
            public void call(LaunchStateEnum launchStateEnum) {
                // Cleared first, on success and failure alike, so the next launch is not blocked.
                isPreparingToLaunchSurvey = false;
                if (launchStateEnum == LaunchStateEnum.SUCCESS) {
                    Intent intent = new Intent(context, PollingSDKActivity.class);
                    // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context
                    // that is not an Activity.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } else {
                    if (DEBUG) CCLogger.log(TAG, "launchSurvey", "survey " + survey.getZenlavoSurveyId() + " not launched: " + launchStateEnum);
                    // Any state other than SUCCESS ends with the same not-available message shown
                    // when the survey has no module id.
                    showNotAvailable();
                }
            }
        });
    }

    private void showNotAvailable() {
        Toast.makeText(context, R.string.message_survey_not_available, Toast.LENGTH_SHORT).show();
    }
}
