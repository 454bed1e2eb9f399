/*
 * onCreateView shows the title and a done button, then starts a background task. The task runs the
 * upload sync, then fetches results using the survey id and getRat() from SurveyController's
 * response key. The parsed JSON, or null on any failure, comes back on the main thread to
 * showResults. showResults walks the controller's survey, so questions and choices keep the
 * survey's order and labels. The progress view is hidden in both the success and the error case.
 */
package com.zenlavo.pollingsdk.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;

/**
 * A finished poll's results: the respondent's answers are sent first, then the server's counts
 * are shown for each choice of each question, with their share of the question's answers.
 */
public class ResultsFragment extends Fragment {
    /**
     * Root view, kept so showResults can find its views after the background task ends.
     */
    private View mRoot;

    public static ResultsFragment newInstance() {
        return new ResultsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.survey_results, container, false);
        ((TextView) mRoot.findViewById(R.id.results_title)).setText(SurveyController.INSTANCE.getSurveyTitle());
        mRoot.findViewById(R.id.results_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The application context and the key are read on the main thread before the task starts,
        // so the background work holds no activity reference.
        final Context context = getActivity().getApplicationContext();
        final ResponseInstanceKey key = SurveyController.INSTANCE.getResponseInstanceKey();
        // A new task starts each time the view is created.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Uploading first lets the fetched counts include this respondent's answers.
                    UploadSyncProcess.getInstance(context).runSync();
                } catch (MalformedURLException e) {
                    // results without this respondent's latest answers
                }
                NetworkResponse response = Network.getResults(key.getSurveyId(), key.getRat());
                try {
                    // Any status other than 200, or a body that is not a JSON object, gives null,
                    // which showResults turns into the error view.
                    return response.getResponseCode() == 200 ? new JSONObject(response.getBodyString()) : null;
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject results) {
                // The fragment may be detached when the task ends; in that case nothing is shown.
                if (getActivity() != null) {
                    showResults(results);
                }
            }
        }.execute();
        return mRoot;
    }

    /**
     * @param results {"questions": {question id: {choice id: count}}}, null when not had
     */
    private void showResults(JSONObject results) {
        mRoot.findViewById(R.id.results_progress).setVisibility(View.GONE);
        JSONObject questions = results == null ? null : results.optJSONObject("questions");
        if (questions == null) {
            mRoot.findViewById(R.id.results_error).setVisibility(View.VISIBLE);
            return;
        }
        ViewGroup list = (ViewGroup) mRoot.findViewById(R.id.results_container);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Survey survey = SurveyController.INSTANCE.getSurvey();
        for (Question question : survey.getQuestions()) {
            // Counts are keyed by the string form of the question id. Questions with no counts are
            // skipped.
            JSONObject counts = questions.optJSONObject(question.getId().toString());
            if (counts == null) {
                continue;
            }
            TextView label = (TextView) inflater.inflate(R.layout.survey_result_question, list, false);
            label.setText(question.getLabel());
            list.addView(label);
            // The total is summed over the survey's own choices only, and optInt gives 0 for a
            // missing id. Ids in the response that match no choice are left out of the total.
            int total = 0;
            for (Choice choice : question.getChoices()) {
                total += counts.optInt(choice.getId().toString());
            }
            for (Choice choice : question.getChoices()) {
                int count = counts.optInt(choice.getId().toString());
                View row = inflater.inflate(R.layout.survey_result_item, list, false);
                ((TextView) row.findViewById(R.id.result_label)).setText(choice.getValue());
                ProgressBar bar = (ProgressBar) row.findViewById(R.id.result_bar);
                // A maximum of at least 1 keeps the bar usable when no one answered.
                bar.setMax(Math.max(total, 1));
                // Example: counts 3 and 1 give a total of 4, and shares of 75 and 25 after
                // rounding. With a total of 0, every share is 0.
                bar.setProgress(count);
                ((TextView) row.findViewById(R.id.result_count)).setText(
                        getString(R.string.survey_result_count, count, total == 0 ? 0 : Math.round(count * 100f / total)));
                list.addView(row);
            }
        }
    }
}
