/*
 * Builds its own layout instead of the shared question page and takes the message from
 * getQuestionHintString, so a subclass can change only the text. The finish action is handed to
 * the listener.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;

/**
 * The page after the last question: a thank-you message and a button that stores the answers and
 * leaves. It has no question.
 */
public class EndFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called, so none of the question page's views exist here.
        View root = inflater.inflate(getLayoutResourceId(), container, false);
        ((TextView) root.findViewById(R.id.end_message)).setText(getQuestionHintString());
        root.findViewById(R.id.end_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener attached, the button does nothing.
                if (mListener != null) {
                    mListener.persistAnswersAndExit();
                }
            }
        });
        return root;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_end;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_end_message);
    }
}
