/*
 * Keeps one survey session in a singleton: the started survey, its response key, the storage and
 * the shown question. onCreate fills them either from the launch last readied in SurveyContext or,
 * after a restart of the screen, from the saved Bundle, reading the survey and answers back from
 * storage when the saved key differs from the one held. Moving between questions goes through
 * SurveyStarted, which skips hidden ones. Answers are written into the RSurvey's own RAnswer
 * objects and kept through storageManager by onSaveInstanceState and saveAnswers. onCreate must
 * run before any getter, since the getters dereference started.
 */
package com.zenlavo.pollingsdk.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.biz.SDKLaunchContextData;
import com.zenlavo.pollingsdk.biz.SurveyContext;
import com.zenlavo.pollingsdk.biz.SurveyStarted;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.model.SurveyStyle;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Const;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.SurveyNavigationCallback;

import java.util.UUID;

/**
 * Drives the survey screen: which question is shown, the answers given, their rules and their
 * storage. It takes the survey from the last launch, and after a restart of the screen from the
 * saved state (reading the stored survey again when the process was restarted).
 */
public enum SurveyController {
    INSTANCE;

    private static final String TAG = "CVT_Polling" + String.valueOf(SurveyController.class);
    /**
     * Bundle keys under which the three parts of the response key and the shown question's id
     * survive a restart of the screen.
     */
    private static final String KEY_SURVEY = "survey_controller_survey";
    private static final String KEY_RAT = "survey_controller_rat";
    private static final String KEY_CONTEXT = "survey_controller_context";
    private static final String KEY_QUESTION = "survey_controller_question";

    /**
     * Null until onCreate; every survey getter reads through it.
     */
    private SurveyStarted started;
    /**
     * Survey id, respondent token and context of the stored response; onCreate compares it with a
     * saved key to decide whether the held session can be kept.
     */
    private ResponseInstanceKey key;
    /**
     * Where answers are stored and images read; when null, store throws FailedToSave and the image
     * methods return null.
     */
    private AppStorageManager storageManager;
    /**
     * The shown question; it changes only to non-null results of moveNext and movePrevious, or on
     * onCreate.
     */
    private Question current;

    public void onCreate(Bundle savedInstanceState, SurveyNavigationCallback callback) {
        // A saved state counts only when it holds the survey id, which onSaveInstanceState writes
        // only while a key is held.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SURVEY)) {
            ResponseInstanceKey savedKey = new ResponseInstanceKey(savedInstanceState.getLong(KEY_SURVEY),
                    savedInstanceState.getString(KEY_RAT), (UUID) savedInstanceState.getSerializable(KEY_CONTEXT));
            // If the held key equals the saved one, the session in memory is kept; otherwise load
            // reads it back, and a failed load ends the screen with an error.
            if (!savedKey.equals(key) && !load(savedKey)) {
                callback.exitWithError(R.string.survey_error_loading);
                return;
            }
            // A missing or unknown question id leaves current null.
            current = findQuestion((UUID) savedInstanceState.getSerializable(KEY_QUESTION));
        } else {
            // Fresh start: survey, key, storage and first question all come from the last launch.
            SDKLaunchContextData data = SurveyContext.INSTANCE.getLaunchData();
            started = data.getSurveyStarted();
            key = data.getResponseInstanceKey();
            storageManager = SurveyContext.INSTANCE.getStorageManager();
            current = data.getCurrentQuestion();
        }
    }

    /**
     * Uses the last launch's storage, else the SDK's; returns false when there is no storage or
     * the survey or the answers parse to null, leaving the fields untouched.
     */
    private boolean load(ResponseInstanceKey savedKey) {
        AppStorageManager sm = SurveyContext.INSTANCE.getStorageManager();
        if (sm == null) {
            sm = PollingSDKContext.INSTANCE.storageManager;
        }
        Survey survey = sm == null ? null : JSONHelper.parseSurvey(sm.getSurvey(savedKey.getSurveyId()));
        RSurvey<RAnswerSet, RAnswer> rSurvey = survey == null ? null : JSONHelper.<RAnswerSet, RAnswer>parseRSurvey(sm.getRSurvey(savedKey));
        if (rSurvey == null) {
            return false;
        }
        // The profile is read from the SDK context again, because the Bundle keeps only the key
        // and the question id.
        started = new SurveyStarted(survey, PollingSDKContext.INSTANCE.getProfile(), rSurvey);
        key = savedKey;
        storageManager = sm;
        return true;
    }

    /**
     * Does nothing before a session is held; a storage failure is only logged so saving the screen
     * state still completes.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (key == null) {
            return;
        }
        outState.putLong(KEY_SURVEY, key.getSurveyId());
        outState.putString(KEY_RAT, key.getRat());
        outState.putSerializable(KEY_CONTEXT, key.getContext());
        if (current != null) {
            outState.putSerializable(KEY_QUESTION, current.getId());
        }
        try {
            store();
        } catch (FailedToSave e) {
            if (Logger.E) Logger.e(TAG, "Answers not saved", e);
        }
    }

    private Survey survey() {
        return started.getSurvey();
    }

    public Survey getSurvey() {
        return survey();
    }

    public ResponseInstanceKey getResponseInstanceKey() {
        return key;
    }

    public String getSurveyTitle() {
        return survey().getTitle();
    }

    public String getCurrentSectionHeaderLabel() {
        return current == null ? null : current.getSection();
    }

    public int getTotalQuestionCount() {
        return survey().getQuestions().size();
    }

    public SurveyStyle getSurveyStyle() {
        return survey().getStyle();
    }

    public Long getSurveyId() {
        return survey().getId();
    }

    public SurveyInfo.surveyTypeEnum getSurveyTypeEnum() {
        return survey().getSurveyTypeEnum();
    }

    public Const.POLL_SHOW_OPTION getShowOption() {
        return survey().getShowOption();
    }

    public Question getCurrentQuestion() {
        return current;
    }

    /**
     * @return the 1-based place of the shown question in the survey
     */
    public int getCurrentPosition() {
        // indexOf gives -1 for a null or unlisted current, so the position is 0; the third
        // question gives 2 + 1 = 3.
        return survey().getQuestions().indexOf(current) + 1;
    }

    /**
     * Moves to the next shown question; null past the last one.
     */
    public Question moveNext() {
        // At the end current stays on the last shown question, so the caller learns of the end
        // from the null result alone.
        Question next = started.getNextQuestion(current);
        if (next != null) {
            current = next;
        }
        return next;
    }

    public Question movePrevious() {
        Question previous = started.getPreviousQuestion(current);
        if (previous != null) {
            current = previous;
        }
        return previous;
    }

    public boolean isFirstQuestion(UUID questionId) {
        // An unknown id gives a null question; its index -1 makes the search start at -2, so the
        // answer is true.
        return started.getPreviousQuestion(findQuestion(questionId)) == null;
    }

    public boolean isLastQuestion(UUID questionId) {
        // For an unknown id the search starts at index 0, so this is false whenever any question
        // is shown.
        return started.getNextQuestion(findQuestion(questionId)) == null;
    }

    private Question findQuestion(UUID questionId) {
        for (Question q : survey().getQuestions()) {
            if (q.getId().equals(questionId)) {
                return q;
            }
        }
        return null;
    }

    /**
     * The question with its answer; a question not answered yet gets an empty answer (without a
     * version, so it is not uploaded).
     */
    public QuestionResponse getQuestionResponseByQuestionId(UUID questionId) {
        Question question = findQuestion(questionId);
        RSurvey<RAnswerSet, RAnswer> rSurvey = started.getRSurvey();
        RAnswer rAnswer = rSurvey.getAnswer(questionId);
        if (rAnswer == null) {
            // The empty answer goes into the survey's answers at once, so choices later set on the
            // returned object are kept and stored.
            rAnswer = new RAnswer(questionId);
            rSurvey.putAnswer(rAnswer);
        }
        return new QuestionResponse(question, rAnswer);
    }

    public void answer(Question question, UUID choiceId, RAnswerChoice rAnswerChoice) {
        // Going through getQuestionResponseByQuestionId makes the first answer to a question
        // create its RAnswer.
        getQuestionResponseByQuestionId(question.getId()).getrAnswer().putAnswerForChoice(choiceId, rAnswerChoice);
    }

    /**
     * Whether the answer lets the respondent go on: a required question needs at least its minimum
     * of selected choices (typed text counts only when not blank), and a constant-sum question that
     * is answered must add up to its total.
     */
    public boolean isAnswerValid(Question question) {
        RAnswer rAnswer = started.getRSurvey().getAnswer(question.getId());
        int selected = 0;
        int sum = 0;
        if (rAnswer != null) {
            for (RAnswerChoice choice : rAnswer.getChoices().values()) {
                // Unselected choices, missing values and blank text do not count.
                if (choice.getState() != RAnswerChoice.ANSWER_STATE.SELECTED
                        || choice.getValue() == null || choice.getValue().toString().trim().length() == 0) {
                    continue;
                }
                selected++;
                // Only Integer values add to the sum; values 40 and 60 give 100, which passes a
                // total of 100.
                if (choice.getValue() instanceof Integer) {
                    sum += (Integer) choice.getValue();
                }
            }
        }
        // An unanswered optional constant-sum question falls through to the count check (0 >= 0,
        // true); once anything is entered, or when it is required, only the exact total passes.
        if (question.getQuestionTypeEnum() == Question.questionTypeEnum.CONSTANT_SUM && (selected > 0 || question.getMinResponses() > 0)) {
            return sum == question.getTotal();
        }
        // minResponses 2 with one counted choice gives 1 >= 2, false.
        return selected >= question.getMinResponses();
    }

    /**
     * Stores the answers and has them uploaded.
     */
    public void saveAnswers() throws FailedToSave {
        // The answers are stored before the upload is scheduled; without an SDK context, or with a
        // malformed server URL, they stay stored only.
        store();
        Context context = PollingSDKContext.INSTANCE.getContext();
        if (context != null) {
            try {
                UploadSyncProcess.getInstance(context).schedule(0);
            } catch (java.net.MalformedURLException e) {
                if (Logger.E) Logger.e(TAG, "No upload", e);
            }
        }
    }

    private void store() throws FailedToSave {
        // The caller decides how serious a missing storage is: onSaveInstanceState logs it,
        // saveAnswers passes it on.
        if (storageManager == null) {
            throw new FailedToSave("no storage for survey " + key.getSurveyId());
        }
        // The whole answer set is serialized and stored under the response key.
        storageManager.storeRSurvey(key, JSONHelper.serializeRSurvey(started.getRSurvey()));
    }

    /**
     * Blocking: the survey's background image, scaled down near the given size.
     */
    public Bitmap getBackgroundImage(int width, int height) {
        SurveyStyle style = getSurveyStyle();
        return style == null ? null : decode(style.getBackgroundImage(), width, height);
    }

    /**
     * Blocking: the question's header image.
     */
    public Bitmap getHeaderImage(Question question) {
        // Width 0 turns off the scaling loop, so the image is decoded at full size.
        return decode(question.getImageRef(), 0, 0);
    }

    private Bitmap decode(ImageRef image, int width, int height) {
        byte[] data = storageManager == null ? null : storageManager.getImage(image);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions, with no pixels allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // The sample doubles while halving once more still leaves both sides at or above the
        // target: 2000x1200 for 500x300 gives 2, then 4 (500x300), and stops because 8 would give
        // a width of 250.
        while (width > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is off and this pass returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
