/*
 * Base fragment that frames a survey screen in the host activity. It fills the support action bar
 * with a styled header, an optional progress bar and a section label, starts an asynchronous
 * background image load, and inflates an exit overlay from a stub in the window. Lifecycle and
 * instance-state calls are passed on to the SurveyController singleton, which holds the survey
 * data the header reads. Subclasses choose the layout and whether to show progress and the exit
 * prompt. Navigation callbacks arrive through SurveyNavigationCallback, and answers are forwarded
 * to the controller.
 */
package com.zenlavo.pollingsdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.model.SurveyStyle;
import com.zenlavo.pollingsdk.reporting.ReportService;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.tasks.LoadBackgroundImageTask;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.styling.StyleUtil;

import java.util.UUID;

public abstract class BaseSurveyFragment extends Fragment implements SurveyNavigationCallback {
    final static String TAG = "CVT_Polling" + String.valueOf(SimpleSurveyFragment.class);

    /**
     * Progress bar inside the action bar's custom header view; its maximum is the survey's total
     * question count, and it is hidden entirely when hasProgressBar() is false.
     */
    protected ProgressBar mProgress;
    /**
     * Exit confirmation overlay, inflated once from its stub in onViewCreated; onBackPressed,
     * onActionBarHomePressed and persistAnswersAndExit read its visibility, so they need the view
     * to have been created first.
     */
    protected View mExitOverlay;
    /**
     * Written by the global layout listener registered in onCreateView, on each layout pass of the
     * window.
     */
    private boolean mKeyboardShowing;
    /**
     * Root of the whole window and the activity content area; the keyboard check measures the
     * difference between their heights.
     */
    private View mRoot;
    private View mContentView;
    /**
     * Header text views from the action bar custom layout, looked up in setupSurveyHeader.
     */
    protected TextView mSurveyTitle;
    protected TextView mSectionHeader;

    /**
     * Hooks each concrete survey screen supplies: whether to show required text, a progress bar,
     * an exit prompt on Home, and which layout to inflate.
     */
    protected abstract boolean shouldDisplayRequiredText();

    protected abstract boolean hasProgressBar();

    protected abstract boolean hasExitMessage();

    protected abstract int getLayoutResourceId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.V) Logger.v(TAG, "LifeCycle onCreate called - savedInstanceState : " + savedInstanceState);
        // Hands the saved state and this fragment to the shared controller before any view is
        // built, since the header set up later reads the survey title, section and question count
        // from it.
        SurveyController.INSTANCE.onCreate(savedInstanceState, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root covers the whole window while android.R.id.content is the area left for the
        // app, so a large gap between their heights is read as space taken by the soft keyboard.
        mRoot = getActivity().findViewById(android.R.id.content).getRootView();
        mContentView = getActivity().findViewById(android.R.id.content);
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is never removed from the window, and getResources() throws
                        // when there is no activity, so calls that arrive while detached return
                        // early.
                        if (getActivity() == null) {
                            return;
                        }
                        int heightDiff = mRoot.getHeight() - mContentView.getHeight();
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // 100dp converted to pixels for the current density: at density 2.0 this
                        // is 200px, so a 600px height gap marks the keyboard as showing while a
                        // 150px gap does not.
                        int defaultHeight =
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                                        metrics);
                        if (heightDiff > defaultHeight) { // if more than 100dp, its probably a keyboard...
                            mKeyboardShowing = true;
                        } else {
                            mKeyboardShowing = false;
                        }
                    }
                });

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResourceId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Logger.V) Logger.v(TAG, "LifeCycle onViewCreated called - savedInstanceState : " + savedInstanceState);

        // The header is built first because the progress bar lives inside the action bar custom
        // view it returns.
        View actionBarCustomView = setupSurveyHeader();
        setupProgressBar(actionBarCustomView);

        ImageView bgImageView = (ImageView) view.findViewById(R.id.survey_background);
        // The subclass layout must contain an ImageView with the id survey_background.
        setSurveyBackground(bgImageView);

        setupExitOverlay();
        if (shouldDisplayRequiredText()) {
        }
    }

    /**
     * Requires the host to be an ActionBarActivity; the cast throws ClassCastException otherwise.
     * Replaces the bar's content with the survey_header layout, then colors the bar, the up arrow
     * and the header texts against the styled header color.
     */
    private View setupSurveyHeader() {
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.survey_header);

        // configure the header
        View actionBarCustomView = actionBar.getCustomView();
        // The custom view covers only the title area, so the whole bar container is looked up to
        // paint the full bar background.
        View actionBarContainer = getActionBarContainer();

        int headerBgColor = StyleUtil.getHeaderBackgroundColor();
        actionBarContainer.setBackgroundColor(headerBgColor);

        Drawable homeAsUp = getResources().getDrawable(R.drawable.survey_left_white);
        // SRC_ATOP tints only the arrow's opaque pixels, using a color StyleUtil picks from the
        // header background color.
        homeAsUp.setColorFilter(StyleUtil.getColorContrastToColor(headerBgColor, getResources().getColor(R.color.survey_header_background), Color.WHITE),
                PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(homeAsUp);

        mSurveyTitle = (TextView) actionBarCustomView.findViewById(R.id.survey_header_title);
        mSurveyTitle.setTextColor(StyleUtil.getColorContrastToColor(headerBgColor, getResources().getColor(R.color.survey_header_title), Color.WHITE));
        mSurveyTitle.setText(SurveyController.INSTANCE.getSurveyTitle());

        mSectionHeader = (TextView) actionBarCustomView.findViewById(R.id.survey_header_section);
        mSectionHeader.setTextColor(StyleUtil.getColorContrastToColor(headerBgColor, getResources().getColor(R.color.survey_header_background), Color.WHITE));

        String section = SurveyController.INSTANCE.getCurrentSectionHeaderLabel();
        if (section != null) {
            // With a section label, the title drops to the small dimension and the section view is
            // shown; without one, the section view keeps the visibility its layout gives it.
            mSurveyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.survey_header_title_small));
            mSectionHeader.setText(section);
            mSectionHeader.setVisibility(View.VISIBLE);
        }
        return actionBarCustomView;
    }

    private View getActionBarContainer() {
        // From API 14 a native action bar is looked up by its framework id, found by name at
        // runtime. The compat library's own bar (its id) is used where there is none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View rootView = getView().getRootView();
            int id = getResources().getIdentifier("action_bar", "id", "android");
            View nativeBar = rootView.findViewById(id);
            // The compat bar id is the fallback when the framework id resolves to no view in this
            // window.
            return nativeBar != null ? nativeBar : rootView.findViewById(R.id.action_bar);
        } else {
            return getView().getRootView().findViewById(R.id.action_bar);
        }
    }

    private void setupProgressBar(View actionBarCustomView) {
        mProgress = (ProgressBar) actionBarCustomView.findViewById(R.id.survey_header_progressbar);
        if (!hasProgressBar()) {
            // GONE rather than INVISIBLE, so the header reserves no space for it.
            mProgress.setVisibility(View.GONE);
        } else {
            // The maximum is the total question count from the controller; for example, 8
            // questions gives a range of 0 to 8.
            mProgress.setMax(SurveyController.INSTANCE.getTotalQuestionCount());

            SurveyStyle surveyStyle = SurveyController.INSTANCE.getSurveyStyle();
            // Tinting happens only when a style, its button style and that style's background
            // color are all present; otherwise the drawable keeps its default colors.
            if (surveyStyle != null && surveyStyle.getButtonStyle() != null
                    && surveyStyle.getButtonStyle().getBackgroundColor() != null) {
                // On API 10 and below, only the third layer of the progress LayerDrawable is
                // tinted, so the cast needs a LayerDrawable with at least three layers; newer
                // versions tint the whole drawable.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    LayerDrawable progressDrawable =
                            (LayerDrawable) mProgress.getProgressDrawable();
                    Drawable progPrimary = progressDrawable.getDrawable(2);
                    progPrimary.setColorFilter(
                            new LightingColorFilter(0x00000001, StyleUtil.getButtonBackgroundColor(surveyStyle)));
                } else {
                    mProgress.getProgressDrawable().setColorFilter(
                            new LightingColorFilter(0x00000001, StyleUtil.getButtonBackgroundColor(surveyStyle)));
                }
            }
        }
    }

    private void setSurveyBackground(ImageView bgImageView) {
        // The full display size in pixels is handed to the loader task together with the target
        // view.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        LoadBackgroundImageTask loadBackgroundImageTask = new LoadBackgroundImageTask(bgImageView, width, height);
        // Runs asynchronously; the image view is filled in later by the task.
        loadBackgroundImageTask.execute();
    }

    private void setupExitOverlay() {
        // The stub is searched from the window root, not from this fragment's view; inflate()
        // swaps it for its layout and returns the overlay, which starts with the layout's own
        // visibility.
        mExitOverlay = (( ViewStub) mRoot.findViewById(R.id.exit_overlay_stub)).inflate();

        mExitOverlay.findViewById(R.id.continue_survey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue only hides the overlay and leaves the survey where it was.
                mExitOverlay.setVisibility(View.GONE);
            }
        });
        // Captured so the exit listener can test this fragment's runtime type.
        final BaseSurveyFragment fragment = this;
        mExitOverlay.findViewById(R.id.exit_survey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abandonment is reported only when this is not an EndFragment; the Object cast
                // lets the instanceof check compile whatever EndFragment's type.
                if (!((Object) fragment instanceof EndFragment)) {
                    ReportService.surveyAbandoned(SurveyController.INSTANCE.getSurveyId());
                }
                // Saves and finishes the activity whether or not abandonment was reported.
                persistAnswersAndExit();
            }
        });
        // Customize exit dialog for polls
        if (SurveyController.INSTANCE.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.POLLING) {
            ((Button) mExitOverlay.findViewById(R.id.exit_survey)).setText(R.string.survey_exit_poll);
            ((Button) mExitOverlay.findViewById(R.id.continue_survey)).setText(R.string.survey_continue_poll);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Logger.V) Logger.v(TAG, "LifeCycle onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        // The controller writes its own survey state into the same bundle after the fragment's
        // state.
        SurveyController.INSTANCE.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        if (Logger.V) Logger.v(TAG, "LifeCycle onAttach called");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (Logger.V) Logger.v(TAG, "LifeCycle onDetach called");
        super.onDetach();
    }

    @Override
    public boolean getKeyboardShowing() {
        return false;
    }

    @Override
    public void onRespondQuestion(Question question, UUID choiceId, RAnswerChoice rAnswer) {
        // Answers go straight to the shared controller; nothing is kept in this fragment.
        SurveyController.INSTANCE.answer(question, choiceId, rAnswer);
    }

    @Override
    public void movePrevious() {
    }

    @Override
    public void moveNext() {
    }

    /**
     * Saves first. On a FailedToSave, exitWithError posts an error toast and a finish to the UI
     * thread, and execution still continues here to hide the overlay and finish the activity.
     */
    @Override
    public void persistAnswersAndExit() {
        try {
            saveAnswers();
        } catch (FailedToSave f) {
            exitWithError(R.string.survey_error_saving);
        }

        if (mExitOverlay.getVisibility() == View.VISIBLE) {
            mExitOverlay.setVisibility(View.GONE);
        }
        getActivity().finish();
    }

    /**
     * Logs the stack trace and rethrows, so the caller still sees the failure.
     */
    protected void saveAnswers() throws FailedToSave {
        try {
            SurveyController.INSTANCE.saveAnswers();
        } catch (FailedToSave e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onSetQuestionPosition(int pos) {
    }

    /**
     * errorCode is a string resource id. The work is posted to the UI thread so callers on other
     * threads can use it; when the fragment has no activity, nothing is shown.
     */
    @Override
    public void exitWithError(final int errorCode) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorToast(getResources().getString(errorCode));
                    getActivity().finish();
                }
            });
        }
    }

    protected void showErrorToast(String message) {
        if (Logger.V) Logger.v(TAG, "showError");

        // Inflated with no parent because the Toast hosts the view itself; the layout must contain
        // the id required_text.
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.survey_required_popup, null);
        final Toast toast = new Toast(getActivity());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        TextView tv = (TextView) layout.findViewById(R.id.required_text);
        tv.setText(message);
        toast.show();
    }

    /**
     * Returns true only when Back closed a visible exit overlay; false tells the caller the press
     * was not consumed.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (mExitOverlay.getVisibility() == View.VISIBLE) {
            mExitOverlay.setVisibility(View.GONE);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onActionBarHomePressed() {
        // With an exit message, the overlay asks for confirmation; otherwise Home acts as the
        // activity's Back.
        if (hasExitMessage()) {
            mExitOverlay.setVisibility(View.VISIBLE);
        } else {
            getActivity().onBackPressed();
        }

        // The keyboard is hidden in both cases.
        hideKeyboard();

        // system action bar home handled
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // support action bar home not handled
        return false;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return this.getActivity();
    }

    protected void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // Uses the window root's token with flag 0 to hide the soft keyboard for this window.
        imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
    }
}
