/*
 * Base for a single survey question screen, plus factories that build it. newInstance picks a
 * concrete subclass from the question's type and stores the question id and three display flags in
 * the arguments. onAttach then takes the navigation listener from the host PollingSDKActivity, and
 * onCreate resolves the QuestionResponse from the SurveyController singleton by that id.
 * onCreateView inflates the subclass layout and its header, required and footer stubs; the footer
 * buttons route to the listener, except that on the last question Finish may save and switch to
 * the results screen. Subclasses report choices through answer().
 */
package com.zenlavo.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.QuestionResponse;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.reporting.ReportService;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.tasks.LoadHeaderImageTask;
import com.zenlavo.pollingsdk.utils.Const;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.widget.SoftDisableButton;

import java.util.UUID;

public abstract class QuestionFragment extends Fragment {
    private static final String TAG = "CVT_Polling" + String.valueOf(QuestionFragment.class);

    /**
     * Footer buttons, set only when the footer is inflated; setNextEnabled tolerates their
     * absence.
     */
    private View mPrevButton;
    private SoftDisableButton mNextButton;

    /**
     * Set by the factories, then replaced in onAttach with the activity's handler, and cleared in
     * onDetach.
     */
    protected OnQuestionChangeListener mListener;
    /**
     * Resolved in onCreate from the question id argument; stays null for EndFragment and is
     * cleared on detach.
     */
    protected QuestionResponse mQuestionResponse;

    /**
     * Callbacks a question screen uses to report answers and to ask for navigation or exit.
     */
    public interface OnQuestionChangeListener {
        void onRespondQuestion(Question question, UUID qId, RAnswerChoice rAnswer);

        void movePrevious();

        void moveNext();

        void persistAnswersAndExit();
    }

    /**
     * End screens get no arguments; onCreate skips the question lookup for EndFragment instances.
     */
    public static EndFragment newEndFragmentInstance(
            OnQuestionChangeListener changeListener) {
        EndFragment endFragment = new EndFragment();
        endFragment.mListener = changeListener;

        return endFragment;
    }

    public static SimpleSurveyEndFragment newSimpleSurveyEndFragmentInstance(
            OnQuestionChangeListener changeListener) {
        SimpleSurveyEndFragment endFragment = new SimpleSurveyEndFragment();
        endFragment.mListener = changeListener;

        return endFragment;
    }

    public static QuestionFragment newInstance(
            OnQuestionChangeListener changeListener,
            QuestionResponse questionResponse, boolean nextEnabled,
            boolean hasFooterButtons, boolean hasRequiredQuestionIndicator) {
        QuestionFragment frag;

        // Maps each question type to its screen; for example, SHORT_TEXT and LONG_TEXT both use
        // TextBoxQuestionFragment. Any other type throws IllegalArgumentException carrying the
        // type's name.
        Question.questionTypeEnum type = questionResponse.getQuestion().getQuestionTypeEnum();
        switch (type) {
            case SHORT_TEXT:
            case LONG_TEXT:
                frag = new TextBoxQuestionFragment();
                break;
            case DATE_TIME:
                frag = new DateTimeQuestionFragment();
                break;
            case PICKLIST:
                frag = new SimplePicklistQuestionFragment();
                break;
            case PICKLIST_IMAGE:
                frag = new ImagePicklistQuestionFragment();
                break;
            case CONSTANT_SUM:
                frag = new ConstantSumQuestionFragment();
                break;
            case RANK_ORDER:
                frag = new RankOrderQuestionFragment();
                break;
            case SLIDING_SCALE:
                frag = new SlidingScaleQuestionFragment();
                break;
            default:
                throw new IllegalArgumentException(type.toString());
        }

        // Set directly on the instance, but onAttach overwrites it with the host activity's
        // handler.
        frag.mListener = changeListener;

        Bundle args = new Bundle();
        // Stores the question's UUID, not a position; onCreate reads it back with a cast to UUID.
        // Arguments survive fragment recreation, where plain fields would not.
        args.putSerializable("survey_question_index_key",
                questionResponse.getQuestion().getId());
        args.putBoolean("survey_question_next_enabled_key", nextEnabled);
        args.putBoolean("survey_question_footer_buttons", hasFooterButtons);
        args.putBoolean("survey_question_required", hasRequiredQuestionIndicator);
        frag.setArguments(args);
        return frag;
    }

    public String getRequiredString() {
        return getResources().getString(R.string.survey_answer_required);
    }

    public boolean hasRequiredPopup() {
        return false;
    }

    public void showRequiredPopup() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PollingSDKActivity; any other activity makes the cast fail, and the
        // exception is rethrown with the activity's name in the message.
        try {
            mListener = ((PollingSDKActivity) activity).getSurveyCallbackHandler();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must provide SurveyNavigationCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof EndFragment) {
            // The end fragment has no question arguments
            if (Logger.D) {
                Logger.d(TAG, "onCreate EndFragment");
            }
        } else {
            // Question fragments need the arguments set by newInstance; getArguments() returns
            // null otherwise, and this line throws.
            UUID questionIndex = (UUID) getArguments().getSerializable("survey_question_index_key");
            mQuestionResponse = SurveyController.INSTANCE.getQuestionResponseByQuestionId(questionIndex);
            if (Logger.D) {
                Logger.d(TAG, "onCreate " + mQuestionResponse.getQuestion().getQuestionTypeEnum().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain the required, header and footer ViewStubs.
        View root = inflater.inflate(getLayoutResourceId(), container, false);

        ViewStub requiredStub = (ViewStub) root.findViewById(R.id.required_stub);
        ViewStub headerStub = (ViewStub) root.findViewById(R.id.header_stub);
        ViewStub footerStub = (ViewStub) root.findViewById(R.id.footer_stub);

        // inflate and populate the header
        headerStub.inflate();
        // Runs after the stub is inflated, because the header id exists only once the stub has
        // been replaced by its layout.
        inflateHeader(root);

        // The indicator needs both the flag and a minimum response count above zero; a question
        // with a minimum of 0 is never marked, even when the flag is true.
        if (hasRequiredQuestionIndicator() && mQuestionResponse.getQuestion().getMinResponses() > 0) {
            requiredStub.inflate();
        }

        // inflate and populate the footer (if any)
        if (shouldInflateFooter()) {
            footerStub.inflate();
            inflateFooter(root);
        }

        // The initial Next state is applied only on first creation, not when the view is rebuilt
        // from saved state; without a footer the call does nothing.
        if (savedInstanceState == null) {
            setNextEnabled(getArguments().getBoolean(
                    "survey_question_next_enabled_key"));
        }

        return root;
    }

    /**
     * Both flag readers default to false when there are no arguments, as with end fragments built
     * by the factories.
     */
    private boolean hasRequiredQuestionIndicator() {
        boolean has = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            has = bundle.getBoolean("survey_question_required");
        }
        return has;
    }

    private boolean shouldInflateFooter() {
        boolean should = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            should = bundle.getBoolean("survey_question_footer_buttons");
        }
        return should;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once both references are dropped, answer() skips the listener call.
        mListener = null;
        //Release question response
        mQuestionResponse = null;
    }

    /**
     * Wraps the state and value in a new RAnswerChoice of the given choice type and forwards it
     * with the current question; nothing is sent while detached.
     */
    protected void answer(UUID choiceId, RAnswerChoice.ANSWER_STATE state, Object value, Choice.choiceTypeEnum typeEnum) {
        if (Logger.D) {
            Log.d(TAG, "answer: " + "choiceId=" + choiceId + " rAnswer.state=" + state + " rAnswer.value=" + value);
        }

        RAnswerChoice rAnswer = new RAnswerChoice(typeEnum);
        rAnswer.setState(state);
        rAnswer.setValue(value);

        if (mListener != null) {
            mListener.onRespondQuestion(mQuestionResponse.getQuestion(), choiceId, rAnswer);
        }
    }

    protected abstract int getLayoutResourceId();

    protected abstract String getQuestionHintString();

    /**
     * Sets the header label to the question text and the hint to the subclass's string, then
     * starts an asynchronous task that loads the question's header image into the header.
     */
    protected void inflateHeader(View root) {
        Question question = mQuestionResponse.getQuestion();
        View header = root.findViewById(R.id.header);

        TextView textView = (TextView) header.findViewById(R.id.question_header_label);
        textView.setText(question.getLabel());

        TextView hint = (TextView) header.findViewById(R.id.question_header_hint);
        hint.setText(getQuestionHintString());

        LoadHeaderImageTask loadHeaderImageTask = new LoadHeaderImageTask(question, header);
        loadHeaderImageTask.execute();
    }

    private void inflateFooter(View root) {
        Question question = mQuestionResponse.getQuestion();
        View footer = root.findViewById(R.id.footer);

        // One listener serves both buttons and dispatches on the clicked view's id.
        View.OnClickListener navButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int resourceId = v.getId();
                if (resourceId == R.id.button_next_btn) {
                    onClickNext();
                }
                if (resourceId == R.id.button_previous) {
                    onClickPrevious();
                }
            }
        };

        mPrevButton = footer.findViewById(R.id.button_previous);
        // On the first question, Previous is made INVISIBLE, which keeps its layout space, and it
        // gets no listener.
        if (!SurveyController.INSTANCE.isFirstQuestion(question.getId())) {
            mPrevButton.setOnClickListener(navButtonListener);
        } else {
            mPrevButton.setVisibility(View.INVISIBLE);
        }

        mNextButton = (SoftDisableButton) footer.findViewById(R.id.button_next_btn);
        mNextButton.setOnClickListener(navButtonListener);

        // On the last question the label becomes Finish, and the listener set above is replaced,
        // so Next no longer goes straight to moveNext.
        if (SurveyController.INSTANCE.isLastQuestion(question.getId())) {
            // Set the text to be "finished"
            TextView textView = (TextView) footer.findViewById(R.id.button_next_text);
            textView.setText(getString(R.string.survey_finish_survey));

            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Const.POLL_SHOW_OPTION pollShowOption = SurveyController.INSTANCE.getShowOption();
                    // For these show options the poll ends on the results screen instead of moving
                    // next. On a save failure the user is told and stays on the question.
                    if (pollShowOption == Const.POLL_SHOW_OPTION.auto || pollShowOption == Const.POLL_SHOW_OPTION.results  ) {
                        try {
                            // Answers are saved before the results screen opens.
                            SurveyController.INSTANCE.saveAnswers();
                        } catch (FailedToSave failedToSave) {
                            if (Logger.E) {
                                Logger.e(TAG, "Error saving answer", failedToSave);
                            }
                            Toast.makeText(getActivity(), R.string.survey_error_saving, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reports that results were opened, then swaps the results screen into the
                        // activity's main container under the survey_fragment tag.
                        ReportService.resultsOpened(SurveyController.INSTANCE.getSurveyId());
                        getActivity().getSupportFragmentManager().beginTransaction().replace(
                                R.id.survey_sdk_main_layout_root,
                                ResultsFragment.newInstance(),
                                "survey_fragment").commit();

                    } else {
                        // Any other show option, including null, finishes through the normal
                        // moveNext path.
                        onClickNext();
                    }

                }
            });
        }
    }

    /**
     * Both need an attached fragment, since mListener is null after onDetach.
     */
    protected void onClickPrevious() {
        mListener.movePrevious();
    }

    protected void onClickNext() {
        mListener.moveNext();
    }

    /**
     * Passes the state to the footer's SoftDisableButton; does nothing when no footer was
     * inflated.
     */
    public void setNextEnabled(boolean enabled) {
        if (mNextButton != null) {
            mNextButton.setEnabledSoft(enabled);
        }
    }
}
