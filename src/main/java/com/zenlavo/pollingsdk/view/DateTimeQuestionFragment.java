/*
 * For each choice, adds a label and then a picker, set from the saved Date for that choice or from
 * the current time when none is stored. Each picker has its own Calendar, which its listener edits
 * in place. A time change keeps the calendar's date, a date change keeps its time, and the whole
 * Date is stored as the answer. A choice is answered only when its picker changes, so an untouched
 * picker stores nothing.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.Calendar;
import java.util.Date;

/**
 * A date and/or time question: a date picker for each DATE choice and a 24-hour time picker for
 * each TIME choice. A picked value answers its choice.
 */
public class DateTimeQuestionFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup choices = (ViewGroup) root.findViewById(R.id.choices_container);
        // Every choice that is not TIME, DATE included, gets a date picker.
        for (final Choice choice : mQuestionResponse.getQuestion().getChoices()) {
            TextView label = (TextView) inflater.inflate(R.layout.survey_result_question, choices, false);
            label.setText(choice.getValue());
            choices.addView(label);
            // One Calendar per choice, captured by that choice's listener; it holds the running
            // value the answer is built from.
            final Calendar cal = Calendar.getInstance();
            RAnswerChoice saved = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId());
            // A saved value that is not a Date is ignored, and the picker starts at the current
            // time.
            if (saved != null && saved.getValue() instanceof Date) {
                cal.setTime((Date) saved.getValue());
            }
            if (choice.getChoiceTypeEnum() == Choice.choiceTypeEnum.TIME) {
                TimePicker picker = new TimePicker(getActivity());
                picker.setIs24HourView(true);
                // Hour and minute are set before the listener is attached, so setting up the
                // picker does not answer the choice.
                picker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                picker.setCurrentMinute(cal.get(Calendar.MINUTE));
                picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        answer(choice.getId(), RAnswerChoice.ANSWER_STATE.SELECTED, cal.getTime(), choice.getChoiceTypeEnum());
                    }
                });
                choices.addView(picker);
            } else {
                DatePicker picker = new DatePicker(getActivity());
                // Calendar.MONTH and the picker's month are both zero-based, so the value passes
                // straight through.
                picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker view, int year, int month, int day) {
                                // Only year, month and day change here; the hour and minute
                                // already in the calendar are kept in the stored Date.
                                cal.set(year, month, day);
                                answer(choice.getId(), RAnswerChoice.ANSWER_STATE.SELECTED, cal.getTime(), choice.getChoiceTypeEnum());
                            }
                        });
                choices.addView(picker);
            }
        }
        return root;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_hint_datetime);
    }
}
