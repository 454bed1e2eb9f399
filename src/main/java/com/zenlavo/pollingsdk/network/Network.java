/*
 * Builds each request as a path resolved against the server URL set by setServer, then sends it
 * through one HttpURLConnection routine that adds the token header and a JSON body when given.
 * Every outcome comes back as a NetworkResponse: the status code and body, or -1 with no body when
 * the URL cannot be built or the connection fails, so no IOException reaches callers.
 */
package com.zenlavo.pollingsdk.network;

import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Calls to the survey server. The server's address is given at SDK start; the respondent's access
 * token goes in the X-Respondent-Token header. Blocking: call them off the UI thread.
 */
public class Network {
    private static final String TAG = "CVT_Polling" + String.valueOf(Network.class);

    /**
     * volatile so a server set on one thread is seen by the threads that call; until it is set,
     * relative paths cannot be resolved and calls return -1.
     */
    private static volatile URL server;

    public static void setServer(URL url) {
        server = url;
    }

    public static URL getServer() {
        return server;
    }

    public static NetworkResponse getSurvey(Long surveyId, String rat) {
        return call("GET", "surveys/" + surveyId, rat, null);
    }

    public static NetworkResponse getResults(Long surveyId, String rat) {
        return call("GET", "surveys/" + surveyId + "/results", rat, null);
    }

    /**
     * The answer set and each single answer are PUT to paths built from the response key's survey
     * id and context, with the key's token.
     */
    public static NetworkResponse submitAnswerSet(AnswerSet answerSet, ResponseInstanceKey key) {
        return call("PUT", "surveys/" + key.getSurveyId() + "/responses/" + key.getContext(), key.getRat(),
                JSONHelper.toJson(answerSet));
    }

    public static NetworkResponse submitAnswers(UUID questionId, Answer answer, ResponseInstanceKey key) {
        return call("PUT", "surveys/" + key.getSurveyId() + "/responses/" + key.getContext() + "/answers/" + questionId,
                key.getRat(), JSONHelper.toJson(answer));
    }

    /**
     * Reports are sent without a respondent token.
     */
    public static NetworkResponse report(String body) {
        return call("POST", "reports", null, body);
    }

    /**
     * Fetches an absolute URL, such as an image of a survey.
     */
    public static NetworkResponse download(String url) {
        try {
            return call("GET", new URL(url), null, null);
        } catch (IOException e) {
            return new NetworkResponse(-1, null);
        }
    }

    private static NetworkResponse call(String method, String path, String rat, String body) {
        try {
            // Paths are relative: a server URL ending in a slash keeps its whole path, while one
            // without it has its last segment replaced.
            return call(method, new URL(server, path), rat, body);
        } catch (IOException e) {
            return new NetworkResponse(-1, null);
        }
    }

    private static NetworkResponse call(String method, URL url, String rat, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // 15 seconds to connect and 30 seconds between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (rat != null) {
                conn.setRequestProperty("X-Respondent-Token", rat);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(Charset.forName("UTF-8")));
                out.close();
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, so the server's error body still comes
            // back; that stream can be null, hence the check.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    data.write(buf, 0, n);
                }
                in.close();
            }
            return new NetworkResponse(code, data.toByteArray());
        } catch (IOException e) {
            if (Logger.E) Logger.e(TAG, method + " " + url + " failed", e);
            return new NetworkResponse(-1, null);
        } finally {
            // Disconnect runs on every path, including failures after the connection was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
