package com.zenlavo.pollingsdk.reporting;

import com.zenlavo.pollingsdk.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage events sent to the survey server (a survey or its results opened, a survey left before
 * its end). They are sent in the background; a lost event is not sent again.
 */
public class ReportService {
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    public static void surveyOpened(Long surveyId) {
        send("surveyOpened", surveyId);
    }

    public static void resultsOpened(Long surveyId) {
        send("resultsOpened", surveyId);
    }

    public static void surveyAbandoned(Long surveyId) {
        send("surveyAbandoned", surveyId);
    }

    private static void send(String event, Long surveyId) {
        final String body;
        try {
            body = new JSONObject().put("event", event).put("survey", surveyId).put("time", System.currentTimeMillis()).toString();
        } catch (JSONException e) {
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                Network.report(body);
            }
        });
    }
}
