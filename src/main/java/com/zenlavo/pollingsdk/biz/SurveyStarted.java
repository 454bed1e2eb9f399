package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;

import java.util.List;
import java.util.Map;

/**
 * A survey being answered: its definition, the respondent's profile and answers. Questions whose
 * logic hides them (given the answers so far) are skipped when moving through the survey.
 */
public class SurveyStarted {
    private final Survey survey;
    private final Map<String, String> profile;
    private final RSurvey<RAnswerSet, RAnswer> rSurvey;

    public SurveyStarted(Survey survey, Map<String, String> profile, RSurvey<RAnswerSet, RAnswer> rSurvey) {
        this.survey = survey;
        this.profile = profile;
        this.rSurvey = rSurvey;
    }

    public Survey getSurvey() {
        return survey;
    }

    public RSurvey<RAnswerSet, RAnswer> getRSurvey() {
        return rSurvey;
    }

    public Question getFirstQuestion() {
        return visibleFrom(0, 1);
    }

    /**
     * @return the next shown question after the given one, null at the end
     */
    public Question getNextQuestion(Question question) {
        return visibleFrom(survey.getQuestions().indexOf(question) + 1, 1);
    }

    /**
     * @return the shown question before the given one, null at the start
     */
    public Question getPreviousQuestion(Question question) {
        return visibleFrom(survey.getQuestions().indexOf(question) - 1, -1);
    }

    private Question visibleFrom(int index, int step) {
        List<Question> questions = survey.getQuestions();
        for (int i = index; i >= 0 && i < questions.size(); i += step) {
            if (isVisible(questions.get(i))) {
                return questions.get(i);
            }
        }
        return null;
    }

    private boolean isVisible(Question question) {
        if (question.getLogic() == null || question.getLogic().length() == 0) {
            return true;
        }
        RhinoJSLogicEngine engine = PollingSDKContext.INSTANCE.businessLogic;
        // Without the server's logic script the condition cannot be read; the question is shown.
        return engine == null || engine.isQuestionVisible(question, rSurvey, profile);
    }
}
