package com.zenlavo.pollingsdk.biz.logicengines;

import android.content.Context;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.Storage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Runs the survey server's logic script (logic.js) with Rhino. The script defines
 * isQuestionVisible(logic, answers, profile): logic is a question's condition, answers maps each
 * question id to the values of its selected choices, profile holds the respondent's attributes
 * (both given as JSON text). The script is fetched from the server and kept, so a device that is
 * offline uses the last one it had.
 */
public class RhinoJSLogicEngine {
    private static final String SCRIPT = "logic.js";

    private static RhinoJSLogicEngine instance;

    private final Scriptable scope;

    private RhinoJSLogicEngine(String script) {
        org.mozilla.javascript.Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            cx.evaluateString(scope, script, SCRIPT, 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public static synchronized boolean isInitialized(Context context) {
        return instance != null && new Storage(context).file(SCRIPT).isFile();
    }

    /**
     * Fetches the server's script, keeps it and loads it.
     *
     * @return the engine, or null when no script was ever had
     * @throws FailedToSave when the fetched script cannot be kept
     */
    public static synchronized RhinoJSLogicEngine initBusinessLogicJS(Context context, URL server) throws FailedToSave {
        Storage storage = new Storage(context);
        try {
            NetworkResponse response = Network.download(new URL(server, SCRIPT).toString());
            if (response.getResponseCode() == 200) {
                storage.write(SCRIPT, response.getBodyString());
            }
        } catch (MalformedURLException e) {
            // no server: the kept script is used
        }
        String script = storage.read(SCRIPT);
        if (script != null) {
            instance = new RhinoJSLogicEngine(script);
            PollingSDKContext.INSTANCE.businessLogic = instance;
        }
        return instance;
    }

    public synchronized boolean isQuestionVisible(Question question, RSurvey<RAnswerSet, RAnswer> rSurvey, Map<String, String> profile) {
        JSONObject answers = new JSONObject();
        try {
            for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
                JSONArray values = new JSONArray();
                for (RAnswerChoice choice : rAnswer.getChoices().values()) {
                    if (choice.getState() == RAnswerChoice.ANSWER_STATE.SELECTED && choice.getValue() != null) {
                        values.put(choice.getValue().toString());
                    }
                }
                answers.put(rAnswer.getId().toString(), values);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        String profileJson = profile == null ? "{}" : new JSONObject(profile).toString();
        org.mozilla.javascript.Context cx = enter();
        try {
            Function f = (Function) scope.get("isQuestionVisible", scope);
            Object result = f.call(cx, scope, scope, new Object[]{question.getLogic(), answers.toString(), profileJson});
            return org.mozilla.javascript.Context.toBoolean(result);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private static org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        // interpreted: Android cannot load the classes Rhino would generate
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
