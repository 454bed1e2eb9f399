/*
 * Builds the test surveys as JSON strings by plain concatenation and registers them on the stub
 * server. It gives questions and choices UUID-shaped ids from q and c, so tests can look answers
 * up by number. It also pumps the main looper and wraps view lookups: choice rows, the next
 * button, header text and the last toast.
 */
package com.zenlavo.pollingsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.stubs.polling.SurveyServer;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Survey definitions of the tests, and waiting for the survey module's background work.
 */
public class SurveyTestSupport {
    public static final long FEEDBACK = 41;
    public static final long POLL = 42;
    public static final long RULES = 43;

    public static String q(int n) {
        // For example, q(7) gives "00000000-0000-0000-0007-000000000000". A number above 9999
        // would widen the fourth group beyond UUID form.
        return String.format("00000000-0000-0000-%04d-000000000000", n);
    }

    public static String c(int q, int n) {
        // For example, c(8, 3) gives "00000000-0000-0000-0008-000000000003".
        return String.format("00000000-0000-0000-%04d-%012d", q, n);
    }

    /**
     * Choice ids are numbered from 1, so row index 0 is choice 1. The values are inserted
     * unescaped, so they must not contain quotes or backslashes.
     */
    private static String choices(int q, String type, String... values) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(c(q, i + 1)).append("\",\"type\":\"").append(type)
                    .append("\",\"value\":\"").append(values[i]).append("\"}");
        }
        return sb.append("]").toString();
    }

    /**
     * The extra text goes straight after the choices array, so it must start with a comma, as
     * ",\"total\":100" does.
     */
    private static String question(int n, String type, String label, int min, int max, String choices, String extra) {
        return "{\"id\":\"" + q(n) + "\",\"type\":\"" + type + "\",\"label\":\"" + label + "\",\"minResponses\":" + min
                + ",\"maxResponses\":" + max + ",\"choices\":" + choices + extra + "}";
    }

    /**
     * The extra text goes after the status field and also needs a leading comma.
     */
    private static String survey(long id, String type, String title, String extra, String... questions) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"status\":\"ACTIVATED\"" + extra
                + ",\"questions\":[" + String.join(",", questions) + "]}";
    }

    /**
     * Session feedback: a required text, a picklist of up to 2 topics, a question shown only when
     * Rust was not picked, and a required 1-5 scale. A poll with one question, results shown at the
     * end. A survey of the picklist, constant-sum and rank-order rules.
     */
    public static void putSurveys(SurveyServer server) {
        server.putSurvey(FEEDBACK, survey(FEEDBACK, "SURVEY", "Session feedback", "",
                question(1, "SHORT_TEXT", "What did you like?", 1, 1, choices(1, "SHORT_TEXT", "text"), ""),
                question(2, "PICKLIST", "Which topics?", 1, 2, choices(2, "TEXT", "Java", "Kotlin", "Rust", "N/A"), ""),
                question(3, "LONG_TEXT", "Why not Rust?", 0, 1, choices(3, "SHORT_TEXT", "text"),
                        ",\"logic\":\"!answered('" + q(2) + "', 'Rust')\""),
                question(4, "SLIDING_SCALE", "Rate the session", 1, 1, choices(4, "TEXT", "1", "2", "3", "4", "5"), "")));
        server.putSurvey(POLL, survey(POLL, "POLLING", "Quick poll", ",\"showOption\":\"results\"",
                question(5, "PICKLIST", "Best talk?", 1, 1, choices(5, "TEXT", "Keynote", "Workshop"), "")));
        server.putSurvey(RULES, survey(RULES, "SURVEY", "Rules", "",
                question(6, "PICKLIST", "Pick two", 0, 2, choices(6, "TEXT", "A", "B", "C"), ""),
                question(7, "CONSTANT_SUM", "Split 100", 1, 2, choices(7, "NUMBER", "X", "Y"), ",\"total\":100"),
                question(8, "RANK_ORDER", "Rank", 3, 3, choices(8, "NUMBER", "P", "Q", "R"), "")));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // It makes up to 500 tries with 20 ms sleeps, which is about 10 seconds plus looper time.
        // Each try first runs the main looper's pending work, so posted callbacks can satisfy the
        // condition.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reaching the limit fails the calling test.
        fail("timed out");
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static View choiceRow(Activity a, int index) {
        // The index counts every child of the container, including non-choice rows such as the
        // constant-sum total. ViewGroup.getChildAt gives null for an index out of range.
        return ((ViewGroup) a.findViewById(R.id.choices_container)).getChildAt(index);
    }

    public static void next(Activity a) {
        a.findViewById(R.id.button_next_btn).performClick();
        // Idling after the click lets the page change or the toast post complete before the test
        // checks.
        idle();
    }

    public static String toast() {
        // This reads the most recent toast shown, which must use the custom layout with
        // required_text. If no toast was shown, getLatestToast gives null, and this call throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.required_text)).getText().toString();
    }
}
