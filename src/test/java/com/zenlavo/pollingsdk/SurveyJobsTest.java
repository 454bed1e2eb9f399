/*
 * Runs the survey flow against a local survey server, entering it through SurveyHelper. Setup
 * points the survey server preference at that server, creates the ev-surveys event, saves
 * respondent token token-1 for it, selects it and stores three survey records about session-1, two
 * published and one not. startEngine starts the survey service and waits until both published
 * surveys report READY; launch asks SurveyHelper to open a survey and builds the
 * PollingSDKActivity from the intent it started. Answers are checked in the engine's storage
 * through stored and state, and in what the server received. Teardown stops the service and resets
 * the static launch flag so no test sees another's state.
 */
package com.zenlavo.pollingsdk;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.polling.SurveyServer;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.SyncProcess;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.zenlavo.pollingsdk.SurveyTestSupport.*;
import static org.junit.Assert.*;

/**
 * The survey jobs, entered the way the app enters them: SurveyHelper starts the engine for the
 * selected event and launches a survey about a session; PollingSDKActivity shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest {
    private static final String EVENT = "ev-surveys";
    private SurveyServer server;
    /**
     * Survey records by the engine's survey id, filled by survey() so a test can change or launch
     * one by id.
     */
    private final Map<Long, Survey> surveys = new HashMap<Long, Survey>();

    @Before
    public void setUp() throws Exception {
        server = new SurveyServer();
        putSurveys(server);
        // The server's URL is written with commit, so it is stored before the engine is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SurveyHelper.SURVEY_SERVER_URL_PREFERENCE, server.getUrl()).commit();
        EventDatabases.create(EVENT);
        EventDatabases.downloadedEvent(EVENT, "Summit");
        // Respondent token token-1 for the event, which getRat reports once the engine runs.
        SurveyRespondentAccessToken.saveRespondentForEvent(EVENT, "", "respondent-1", "token-1");
        Event.setSelectedEvent(EVENT);
        survey(FEEDBACK, "Session feedback", true);
        survey(POLL, "Quick poll", true);
        // RULES is saved unpublished, so the engine leaves it out and launching it is refused.
        survey(RULES, "Rules", false);
    }

    @After
    public void tearDown() {
        SurveyHelper.stopSurveyService();
        // A static flag; reset so a launch still preparing when a test ends cannot hold up the
        // next test.
        SurveyHelper.isPreparingToLaunchSurvey = false;
        server.stop();
    }

    /**
     * Saves a Survey record tied to the activity session-1, with oid survey-<id> and the numeric
     * id the engine knows it by.
     */
    private void survey(long id, String name, boolean published) {
        Survey survey = new Survey();
        survey.setOid("survey-" + id);
        survey.put("name", name);
        survey.put("zenlavo_survey_id", id);
        survey.put("published", published);
        survey.put("entity_table_name", "activities");
        survey.put("entity_record_oid", "session-1");
        survey.save();
        surveys.put(id, survey);
    }

    private void startEngine() throws Exception {
        // Starting runs in the background, so waitFor polls until both published surveys are
        // READY.
        SurveyHelper.startSurveyService();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PollingSDKContext.INSTANCE.getSurveyStates().get(FEEDBACK) == SurveyStateUpdate.SurveyStateEnum.READY
                        && PollingSDKContext.INSTANCE.getSurveyStates().get(POLL) == SurveyStateUpdate.SurveyStateEnum.READY;
            }
        });
    }

    /** Launches the survey about the session "session-1" and shows the activity it starts. */
    private PollingSDKActivity launch(long surveyId) throws Exception {
        Activity session = new Activity();
        session.setOid("session-1");
        // The session is an unsaved Activity with oid session-1, matching the entity fields of the
        // survey records.
        new SurveyHelper(surveys.get(surveyId), session, RuntimeEnvironment.getApplication()).launchSurvey();
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept in the array
                // shared with the surrounding method.
                started[0] = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(PollingSDKActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric records the started intent without opening it, so the activity is built from
        // it here and the looper idled to show the first question.
        PollingSDKActivity activity = Robolectric.buildActivity(PollingSDKActivity.class, started[0]).setup().get();
        idle();
        return activity;
    }

    private RSurvey<RAnswerSet, RAnswer> stored() {
        // The controller's current response key selects whose stored answers are parsed.
        ResponseInstanceKey key = SurveyController.INSTANCE.getResponseInstanceKey();
        return JSONHelper.parseRSurvey(PollingSDKContext.INSTANCE.storageManager.getRSurvey(key));
    }

    private static RAnswerChoice.ANSWER_STATE state(RSurvey<RAnswerSet, RAnswer> r, int question, int choice) {
        // A choice with no recorded answer yields null rather than a state, which survFill uses
        // for the unpicked topic.
        RAnswerChoice answer = r.getAnswer(UUID.fromString(q(question))).getAnswerForChoice(UUID.fromString(c(question, choice)));
        return answer == null ? null : answer.getState();
    }

    /** Fills the feedback survey: text, Java and Rust, 4 on the scale, then finishes. */
    private PollingSDKActivity fillFeedback() throws Exception {
        startEngine();
        PollingSDKActivity a = launch(FEEDBACK);
        ((EditText) a.findViewById(R.id.answer_text)).setText("Great demos");
        next(a);
        // Rows 0 and 2 are picked, which survFill reads back as choices 1 and 3 of question 2.
        choiceRow(a, 0).performClick();
        choiceRow(a, 2).performClick();
        next(a);
        ((SeekBar) a.findViewById(R.id.scale_seekbar)).setProgress(3);
        next(a);
        return a;
    }

    @Test
    public void survService_startingTheEngineLoadsTheDefinitionsOfTheEventsSurveys() throws Exception {
        startEngine();
        assertTrue(PollingSDK.initialized());
        // getRat returns the respondent token saved in setUp.
        assertEquals("token-1", PollingSDKContext.INSTANCE.getRat());
        assertEquals("Session feedback", JSONHelper.parseSurvey(PollingSDKContext.INSTANCE.storageManager.getSurvey(FEEDBACK)).getTitle());
        // only published surveys are the event's
        assertFalse(PollingSDKContext.INSTANCE.getSurveyStates().containsKey(RULES));
        // False right after start, and true once RULES is published and saved while the engine
        // still runs with the old set.
        assertFalse(SurveyHelper.isAllowedSurveysChanged());
        surveys.get(RULES).put("published", true);
        surveys.get(RULES).save();
        assertTrue(SurveyHelper.isAllowedSurveysChanged());

        // a recreated screen starts the engine again from its saved state
        android.os.Bundle saved = new android.os.Bundle();
        // The state is saved before the service stops; restartSurveyService brings the engine back
        // from that bundle alone, with the same token.
        SurveyHelper.onSaveInstanceState(saved);
        SurveyHelper.stopSurveyService();
        assertFalse(PollingSDK.initialized());
        SurveyHelper.restartSurveyService(saved);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PollingSDK.initialized() && PollingSDKContext.INSTANCE.getSurveyStates().get(FEEDBACK) == SurveyStateUpdate.SurveyStateEnum.READY;
            }
        });
        assertEquals("token-1", PollingSDKContext.INSTANCE.getRat());
    }

    /** A new respondent token from the hub for the selected event restarts the engine with it. */
    @Test
    public void survService_aTokenFromTheHubStartsTheEngine() throws Exception {
        // A separate hub server, stopped in finally so a failed assertion does not leave it
        // running.
        HubServer hub = new HubServer(0).start();
        try {
            EventDatabases.create("ev-summit");
            Event summit = EventDatabases.downloadedEvent("ev-summit", "Summit");
            // The event's API address points at the hub so the token request goes there.
            summit.setApiUrl(hub.url("api/v3/events/ev-summit/"));
            summit.save();
            Event.setSelectedEvent("ev-summit");
            // Saved after ev-summit is selected, so the record is written while that event is
            // selected.
            survey(FEEDBACK, "Session feedback", true);
            // The token is readable on the next line, so the request stores it before returning;
            // the engine's restart with it is awaited below.
            SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent("ev-summit");
            final String token = SurveyRespondentAccessToken.getRespondentAccessTokenForEvent("ev-summit");
            assertNotNull(token);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return PollingSDKContext.INSTANCE.getSurveyStates().get(FEEDBACK) == SurveyStateUpdate.SurveyStateEnum.READY;
                }
            });
            // The engine now uses the hub's token rather than token-1 from setUp.
            assertEquals(token, PollingSDKContext.INSTANCE.getRat());
        } finally {
            hub.stop();
        }
    }

    @Test
    public void survLaunch_launchingASurveyAboutASessionOpensItsFirstQuestion() throws Exception {
        startEngine();
        PollingSDKActivity a = launch(FEEDBACK);
        assertEquals("What did you like?", text(a, R.id.question_header_label));
        assertEquals("Session feedback", text(a, R.id.survey_header_title));
        // The previous button is hidden on the first question.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_previous).getVisibility());
        assertEquals("session-1", stored().getAnswerSet().getMetadata().get("entityOid"));
        assertEquals("Activity", stored().getAnswerSet().getMetadata().get("entityType"));
        // The response key's context is the one generateSurveyContext builds for this event and
        // session.
        assertEquals(Survey.generateSurveyContext(EVENT, "41", "session-1"), SurveyController.INSTANCE.getResponseInstanceKey().getContext());
        // Reports reach the server in the background, so the first one is polled until it is
        // surveyOpened.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !server.getReports().isEmpty() && server.getReports().get(0).getString("event").equals("surveyOpened");
            }
        });

        // a survey the engine was not started with is not available
        new SurveyHelper(surveys.get(RULES), null, RuntimeEnvironment.getApplication()).launchSurvey();
        // The launch ends once isPreparingToLaunchSurvey turns false, and the refusal is shown as
        // a toast.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !SurveyHelper.isPreparingToLaunchSurvey;
            }
        });
        assertEquals("This survey is not available right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void survFill_answersAreStoredAndARequiredQuestionLeftEmptyStays() throws Exception {
        startEngine();
        PollingSDKActivity a = launch(FEEDBACK);
        // Next with the required text still empty: a toast asks for an answer and the first
        // question stays.
        next(a);
        assertEquals("Please answer this question.", toast());
        assertEquals("What did you like?", text(a, R.id.question_header_label));

        ((EditText) a.findViewById(R.id.answer_text)).setText("Great demos");
        next(a);
        assertEquals("Which topics?", text(a, R.id.question_header_label));
        choiceRow(a, 0).performClick();
        choiceRow(a, 2).performClick();
        next(a);
        // "Why not Rust?" is skipped by its logic: Rust was picked
        assertEquals("Rate the session", text(a, R.id.question_header_label));
        ((SeekBar) a.findViewById(R.id.scale_seekbar)).setProgress(3);
        next(a);
        // After the last question the end message names the survey.
        assertEquals("Thank you for taking part in Session feedback!", text(a, R.id.end_message));

        RSurvey<RAnswerSet, RAnswer> r = stored();
        // A text answer is stored as the value of the question's only choice.
        assertEquals("Great demos", r.getAnswer(UUID.fromString(q(1))).getAnswerForChoice(UUID.fromString(c(1, 1))).getValue());
        assertEquals(RAnswerChoice.ANSWER_STATE.SELECTED, state(r, 2, 1));
        assertEquals(RAnswerChoice.ANSWER_STATE.SELECTED, state(r, 2, 3));
        // The unpicked middle choice has no answer recorded at all.
        assertNull(state(r, 2, 2));
        assertEquals(RAnswerChoice.ANSWER_STATE.SELECTED, state(r, 4, 4));
        a.findViewById(R.id.end_done).performClick();
        // Done finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void survResults_aFinishedPollShowsTheResultsFromTheServer() throws Exception {
        startEngine();
        final PollingSDKActivity a = launch(POLL);
        // A one-question poll labels its next button Finish.
        assertEquals("Finish", text(a, R.id.button_next_text));
        choiceRow(a, 0).performClick();
        next(a);
        // Results come from the server; the progress view turns GONE once they are shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.results_progress).getVisibility() == View.GONE;
            }
        });
        android.view.ViewGroup list = (android.view.ViewGroup) a.findViewById(R.id.results_container);
        // The container's first child is the question title, then one row per choice with a label
        // and a count with its share: the only vote gives 1 (100%), the other choice 0 (0%).
        assertEquals("Best talk?", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Keynote", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.result_label)).getText().toString());
        assertEquals("1 (100%)", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.result_count)).getText().toString());
        assertEquals("0 (0%)", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.result_count)).getText().toString());
    }

    @Test
    public void survUpload_storedAnswersReachTheServer() throws Exception {
        fillFeedback();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Map<String, Map<String, JSONObject>> answers = server.getAnswers(FEEDBACK);
                // Upload runs in the background; waits for one answer set with three answers, for
                // questions 1, 2 and 4, since question 3 was skipped.
                return !answers.isEmpty() && answers.values().iterator().next().size() == 3;
            }
        });
        Map<String, JSONObject> answers = server.getAnswers(FEEDBACK).values().iterator().next();
        assertEquals("Great demos", answers.get(q(1)).getJSONArray("answerChoices").getJSONObject(0).getString("value"));
        // Both picked topics go as two answer choices of a single answer.
        assertEquals(2, answers.get(q(2)).getJSONArray("answerChoices").length());
        assertEquals("4", answers.get(q(4)).getJSONArray("answerChoices").getJSONObject(0).getString("value"));
        // The answer set's metadata carries the session's oid as entityOid.
        assertEquals("session-1", server.getAnswerSets().values().iterator().next().getJSONObject("metaData").getString("entityOid"));
    }

    @Test
    public void survUpload_aFailedUploadIsRetried() throws Exception {
        // Answer uploads are made to fail before the survey is filled.
        server.failNextAnswers(100);
        fillFeedback();
        // Background sync is stopped so only the explicit runSync calls below upload.
        SyncProcess.stopAll();
        UploadSyncProcess sync = UploadSyncProcess.getInstance(RuntimeEnvironment.getApplication());
        sync.runSync();
        // The first run fails, so the server has no answers yet.
        assertTrue(server.getAnswers(FEEDBACK).isEmpty());

        server.failNextAnswers(0);
        sync.runSync();
        // not yet: a failed upload waits 20 seconds before it is tried again
        assertTrue(server.getAnswers(FEEDBACK).isEmpty());
        // The pending upload file for this response, in a folder named from the server's host and
        // port; moving its modified time 30 s back puts it past the 20 s wait.
        File nFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pollingsdk/127.0.0.1_"
                + new URL(server.getUrl()).getPort() + "/n/" + SurveyController.INSTANCE.getResponseInstanceKey().toFileName() + ".json");
        assertTrue(nFile.setLastModified(System.currentTimeMillis() - 30000));
        sync.runSync();
        // The third run uploads all three answers.
        assertEquals(3, server.getAnswers(FEEDBACK).values().iterator().next().size());
    }
}
