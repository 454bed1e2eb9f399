/*
 * Robolectric tests that start the SDK against a local survey server for each test and then drive
 * PollingSDKActivity through the survey rules. setUp registers three surveys on the server and
 * starts the SDK with a group of FEEDBACK, RULES and 99. Survey 99 is never put on the server.
 * Each test launches a survey, builds the activity, then clicks choice rows and the next button.
 * It checks toasts, labels and the answers held by SurveyController. tearDown shuts the SDK down
 * and stops the server, so no state carries between tests.
 */
package com.zenlavo.pollingsdk;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.stubs.polling.SurveyServer;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import static com.zenlavo.pollingsdk.SurveyTestSupport.*;
import static org.junit.Assert.*;

/**
 * The rules the survey pages keep: picklist limits, constant-sum totals, rank order, and which
 * launches are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {
    private SurveyServer server;
    /**
     * The SDK's state callback writes this map while waitFor polls it, so a concurrent map lets
     * both sides use it without extra locking.
     */
    private final Map<Long, SurveyStateUpdate.SurveyStateEnum> states = new ConcurrentHashMap<Long, SurveyStateUpdate.SurveyStateEnum>();

    @Before
    public void setUp() throws Exception {
        // A new server each test gives each SDK start its own fresh set of surveys.
        server = new SurveyServer();
        // The surveys must be on the server before init, since init starts the download of the
        // group.
        putSurveys(server);
        PollingSDK.init(RuntimeEnvironment.getApplication(), new URL(server.getUrl()), "token-2", new HashMap<String, String>(),
                new SurveyGroup(Arrays.asList(FEEDBACK, RULES, 99L)), new SurveyStateUpdate() {
                    @Override
                    public void onSurveyStateChanged(Long surveyId, SurveyStateEnum state) {
                        states.put(surveyId, state);
                    }
                });
        // RULES must be READY before any test opens it. Survey 99 only needs some reported state,
        // so its launch test sees a settled answer rather than a download still in progress.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return states.get(RULES) == SurveyStateUpdate.SurveyStateEnum.READY && states.containsKey(99L);
            }
        });
    }

    @After
    public void tearDown() {
        // The SDK is shut down before the server stops, so it stops using the server first.
        PollingSDK.shutdown();
        server.stop();
    }

    private LaunchStatus.LaunchStateEnum launchState(long surveyId) throws Exception {
        // A one-element array lets the anonymous callback hand its state back to this method.
        final LaunchStatus.LaunchStateEnum[] result = new LaunchStatus.LaunchStateEnum[1];
        PollingSDK.launchSurvey(surveyId, UUID.randomUUID(), new HashMap<String, Object>(), new LaunchStatus() {
            @Override
            public void call(LaunchStateEnum state) {
                result[0] = state;
            }
        });
        // This waits until the callback has delivered a state; waitFor fails the test after its
        // time limit if no state arrives.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    private PollingSDKActivity open(long surveyId) throws Exception {
        // A launch that is not SUCCESS fails here, before any activity is built.
        assertEquals(LaunchStatus.LaunchStateEnum.SUCCESS, launchState(surveyId));
        PollingSDKActivity activity = Robolectric.buildActivity(PollingSDKActivity.class).setup().get();
        // This runs the work the activity posted to the main looper while starting, so its rows
        // exist before the test clicks them.
        idle();
        return activity;
    }

    private static boolean checked(PollingSDKActivity a, int row) {
        // The checkbox's tag holds the answer state, and enum identity is enough to compare it.
        return choiceRow(a, row).findViewById(R.id.checkbox).getTag() == RAnswerChoice.ANSWER_STATE.SELECTED;
    }

    /**
     * The question and choice ids are rebuilt by q and c. For example, value(7, 1) reads choice X
     * of "Split 100". A choice that is not SELECTED gives null.
     */
    private static Object value(int question, int choice) {
        RAnswerChoice answer = SurveyController.INSTANCE.getQuestionResponseByQuestionId(UUID.fromString(q(question)))
                .getrAnswer().getAnswerForChoice(UUID.fromString(c(question, choice)));
        return answer.getState() == RAnswerChoice.ANSWER_STATE.SELECTED ? answer.getValue() : null;
    }

    @Test
    public void picklist_maxChoicesAndNotApplicable() throws Exception {
        PollingSDKActivity a = open(RULES);
        // Question 6 allows at most 2 picks, so the third tap is refused with a toast and C stays
        // unchecked.
        choiceRow(a, 0).performClick();
        choiceRow(a, 1).performClick();
        choiceRow(a, 2).performClick();
        assertEquals("You can select up to 2 choices.", toast());
        assertFalse(checked(a, 2));
        // a choice taken back makes room for another
        choiceRow(a, 0).performClick();
        choiceRow(a, 2).performClick();
        assertTrue(checked(a, 2));
        assertFalse(checked(a, 0));

        PollingSDKActivity f = open(FEEDBACK);
        ((EditText) f.findViewById(R.id.answer_text)).setText("ok");
        next(f);
        choiceRow(f, 0).performClick();
        // Row 3 is "N/A", which is choice 4 of question 2.
        choiceRow(f, 3).performClick();
        // "N/A" clears the other choices, and a choice clears "N/A"
        assertFalse(checked(f, 0));
        choiceRow(f, 1).performClick();
        assertTrue(checked(f, 1));
        assertFalse(checked(f, 3));
        // the cleared "N/A" no longer counts toward the 2 choices
        choiceRow(f, 0).performClick();
        assertTrue(checked(f, 0));
        assertTrue(checked(f, 1));
    }

    @Test
    public void constantSum_mustAddUpToTheTotal() throws Exception {
        PollingSDKActivity a = open(RULES);
        // Question 6 has a minimum of 0, so next passes with the picks already made.
        next(a);
        assertEquals("Split 100", text(a, R.id.question_header_label));
        EditText x = (EditText) choiceRow(a, 0).findViewById(R.id.edittext);
        EditText y = (EditText) choiceRow(a, 1).findViewById(R.id.edittext);
        x.setText("60");
        y.setText("30");
        // Row 2 is the running total below the two number rows: 60 + 30 = 90.
        assertEquals("Total: 90 of 100", ((TextView) choiceRow(a, 2)).getText().toString());
        next(a);
        // 90 is not 100, so the page is kept.
        assertEquals("The numbers must add up to 100.", toast());
        assertEquals("Split 100", text(a, R.id.question_header_label));
        y.setText("40");
        next(a);
        assertEquals("Rank", text(a, R.id.question_header_label));
        // The stored value must be an Integer, because assertEquals compares against boxed 60.
        assertEquals(60, value(7, 1));
    }

    @Test
    public void rankOrder_ranksFollowTheTapsWithoutGaps() throws Exception {
        PollingSDKActivity a = open(RULES);
        next(a);
        ((EditText) choiceRow(a, 0).findViewById(R.id.edittext)).setText("100");
        next(a);
        choiceRow(a, 2).performClick();
        choiceRow(a, 0).performClick();
        // Ranks follow tap order: R was tapped first, so it gets 1, and P gets 2.
        assertEquals("1. R", ((TextView) choiceRow(a, 2)).getText().toString());
        assertEquals("2. P", ((TextView) choiceRow(a, 0)).getText().toString());
        // Tapping R again unranks it, and P moves up from 2 to 1, leaving no gap.
        choiceRow(a, 2).performClick();
        assertEquals(1, value(8, 1));
        assertNull(value(8, 3));
        // all three must be ranked
        next(a);
        assertEquals("Please answer this question.", toast());
        // Q then R take ranks 2 and 3 after P's rank 1.
        choiceRow(a, 1).performClick();
        choiceRow(a, 2).performClick();
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(value(8, 1), value(8, 2), value(8, 3)));
        next(a);
        // After the last question, next shows the end page.
        assertEquals(View.VISIBLE, a.findViewById(R.id.end_done).getVisibility());
    }

    @Test
    public void launch_refusedWhenNotDownloadedOrNotStarted() throws Exception {
        // Survey 99 is in the group but not on the server, so it is never ready.
        assertEquals(LaunchStatus.LaunchStateEnum.NOT_READY, launchState(99L));
        PollingSDK.shutdown();
        // After shutdown, a launch is refused even for a survey that was ready.
        assertEquals(LaunchStatus.LaunchStateEnum.SDK_NOT_INITIALIZED, launchState(RULES));
    }
}
