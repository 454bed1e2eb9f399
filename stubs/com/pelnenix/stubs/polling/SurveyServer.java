/*
 * Stand-in for the survey (polling) server that the survey module com.zenlavo.pollingsdk talks to.
 * The real server cannot be had, so this small JDK HTTP server (com.sun.net.httpserver) does its
 * work on 127.0.0.1 at a free port, under /polling/:
 *   GET  surveys/{id}                                  the survey definition (JSON) given to putSurvey
 *   PUT  surveys/{id}/responses/{context}              a respondent's answer set (context, metaData)
 *   PUT  surveys/{id}/responses/{context}/answers/{q}  a respondent's answer to one question
 *   GET  surveys/{id}/results                          counts per choice, computed from the answers held
 *   GET  logic.js                                      the script that evaluates question conditions
 *   POST reports                                       usage events (survey/results opened, abandoned)
 * Survey calls need the respondent's access token in the X-Respondent-Token header. The app finds
 * the server through the "survey_server_url" setting. It starts holding one sample survey: the lead
 * survey (LEAD_SURVEY) that the hub stand-in's lead-gathering event names.
 */
package com.pelnenix.stubs.polling;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SurveyServer {
    static final String LOGIC_JS =
            "function isQuestionVisible(logic, answers, profile) {\n"
            + "  var a = JSON.parse(answers), p = JSON.parse(profile);\n"
            + "  function answered(q, value) {\n"
            + "    var v = a[q] || [];\n"
            + "    return value === undefined ? v.length > 0 : v.indexOf(value) >= 0;\n"
            + "  }\n"
            + "  return !!(new Function('answers', 'profile', 'answered', 'return (' + logic + ');'))(a, p, answered);\n"
            + "}\n";

    private final HttpServer server;
    private final Map<Long, String> surveys = new LinkedHashMap<Long, String>();
    /** "survey/token/context" -> answer set */
    private final Map<String, JSONObject> answerSets = new LinkedHashMap<String, JSONObject>();
    /** "survey/token/context" -> question id -> answer */
    private final Map<String, Map<String, JSONObject>> answers = new LinkedHashMap<String, Map<String, JSONObject>>();
    private final List<JSONObject> reports = new ArrayList<JSONObject>();
    private final AtomicInteger failAnswers = new AtomicInteger();
    /** The sample lead survey: how interested a scanned lead is. */
    public static final long LEAD_SURVEY = 60;

    public SurveyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/polling/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, e.getMessage());
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        putSurvey(LEAD_SURVEY, "{\"id\":60,\"title\":\"Lead survey\",\"type\":\"SURVEY\",\"status\":\"ACTIVATED\",\"questions\":["
                + "{\"id\":\"00000000-0000-0000-0060-000000000000\",\"type\":\"PICKLIST\",\"label\":\"How interested is the lead?\","
                + "\"minResponses\":1,\"maxResponses\":1,\"choices\":[{\"id\":\"00000000-0000-0000-0060-000000000001\",\"type\":\"TEXT\",\"value\":\"Hot\"},"
                + "{\"id\":\"00000000-0000-0000-0060-000000000002\",\"type\":\"TEXT\",\"value\":\"Cold\"}]}]}");
    }

    /** The address to give the app, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/polling/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void putSurvey(long id, String json) {
        surveys.put(id, json);
    }

    /** The next n answer uploads fail with 503, as when the server is overloaded. */
    public void failNextAnswers(int n) {
        failAnswers.set(n);
    }

    /** The answers held for a survey: "token/context" -> question id -> answer JSON. */
    public synchronized Map<String, Map<String, JSONObject>> getAnswers(long surveyId) {
        Map<String, Map<String, JSONObject>> result = new LinkedHashMap<String, Map<String, JSONObject>>();
        for (Map.Entry<String, Map<String, JSONObject>> e : answers.entrySet()) {
            if (e.getKey().startsWith(surveyId + "/")) {
                result.put(e.getKey().substring(e.getKey().indexOf('/') + 1), e.getValue());
            }
        }
        return result;
    }

    public synchronized Map<String, JSONObject> getAnswerSets() {
        return new LinkedHashMap<String, JSONObject>(answerSets);
    }

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<JSONObject>(reports);
    }

    private synchronized void serve(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().substring("/polling/".length()).split("/");
        if (path.length == 1 && path[0].equals("logic.js") && method.equals("GET")) {
            send(ex, 200, LOGIC_JS);
            return;
        }
        if (path.length == 1 && path[0].equals("reports") && method.equals("POST")) {
            reports.add(new JSONObject(body(ex)));
            send(ex, 204, null);
            return;
        }
        if (path.length < 2 || !path[0].equals("surveys")) {
            send(ex, 404, "no such resource");
            return;
        }
        String token = ex.getRequestHeaders().getFirst("X-Respondent-Token");
        if (token == null || token.isEmpty()) {
            send(ex, 401, "respondent token required");
            return;
        }
        long surveyId;
        try {
            surveyId = Long.parseLong(path[1]);
        } catch (NumberFormatException e) {
            send(ex, 404, "no such survey");
            return;
        }
        String survey = surveys.get(surveyId);
        if (survey == null) {
            send(ex, 404, "no such survey");
            return;
        }
        if (path.length == 2 && method.equals("GET")) {
            send(ex, 200, survey);
        } else if (path.length == 3 && path[2].equals("results") && method.equals("GET")) {
            send(ex, 200, results(surveyId).toString());
        } else if (path.length == 4 && path[2].equals("responses") && method.equals("PUT")) {
            answerSets.put(surveyId + "/" + token + "/" + path[3], new JSONObject(body(ex)));
            send(ex, 200, "{}");
        } else if (path.length == 6 && path[2].equals("responses") && path[4].equals("answers") && method.equals("PUT")) {
            JSONObject answer = new JSONObject(body(ex));
            if (failAnswers.getAndDecrement() > 0) {
                send(ex, 503, "try again later");
                return;
            }
            String key = surveyId + "/" + token + "/" + path[3];
            if (!answers.containsKey(key)) {
                answers.put(key, new LinkedHashMap<String, JSONObject>());
            }
            answers.get(key).put(path[5], answer);
            send(ex, 200, "{}");
        } else {
            send(ex, 404, "no such resource");
        }
    }

    /**
     * {"survey": id, "respondents": n, "questions": {question id: {choice id: count}}}
     */
    private JSONObject results(long surveyId) throws JSONException {
        JSONObject questions = new JSONObject();
        int respondents = 0;
        for (Map.Entry<String, Map<String, JSONObject>> response : answers.entrySet()) {
            if (!response.getKey().startsWith(surveyId + "/")) {
                continue;
            }
            respondents++;
            for (Map.Entry<String, JSONObject> answer : response.getValue().entrySet()) {
                JSONObject counts = questions.optJSONObject(answer.getKey());
                if (counts == null) {
                    counts = new JSONObject();
                    questions.put(answer.getKey(), counts);
                }
                JSONArray choices = answer.getValue().optJSONArray("answerChoices");
                for (int i = 0; choices != null && i < choices.length(); i++) {
                    String choiceId = choices.getJSONObject(i).getString("choiceId");
                    counts.put(choiceId, counts.optInt(choiceId) + 1);
                }
            }
        }
        return new JSONObject().put("survey", surveyId).put("respondents", respondents).put("questions", questions);
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, code == 204 ? -1 : data.length);
        if (code != 204) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
        }
    }
}
