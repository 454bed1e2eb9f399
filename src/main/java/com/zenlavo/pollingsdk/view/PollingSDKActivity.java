/*
 * Hosts the survey screen under a fixed tag and passes back, home and navigate-up presses to it
 * through SurveyNavigationCallback. Once no fragment under that tag implements the callback, the
 * activity falls back to its default behaviour.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zenlavo.pollingsdk.R;

/**
 * Shows the survey that was launched last (PollingSDK.launchSurvey ended in SUCCESS). Back and
 * home presses go to the survey screen first.
 */
public class PollingSDKActivity extends ActionBarActivity {
    /**
     * The tag the survey screen is added under and later looked up by.
     */
    static final String SURVEY_FRAGMENT_TAG = "survey_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);
        // After recreation, the fragment manager restores the screen itself; adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.survey_sdk_main_layout_root, new SimpleSurveyFragment(), SURVEY_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * @return the survey screen, null once it has been replaced (by the results)
     */
    public SurveyNavigationCallback getSurveyCallbackHandler() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SURVEY_FRAGMENT_TAG);
        return fragment instanceof SurveyNavigationCallback ? (SurveyNavigationCallback) fragment : null;
    }

    @Override
    public void onBackPressed() {
        SurveyNavigationCallback callback = getSurveyCallbackHandler();
        // The default back, which finishes the activity, runs only when no survey screen is found
        // or the screen reports the press as not handled.
        if (callback == null || !callback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            SurveyNavigationCallback callback = getSurveyCallbackHandler();
            if (callback != null) {
                return callback.onActionBarHomePressed();
            }
            // Home with no survey screen simply closes the activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        SurveyNavigationCallback callback = getSurveyCallbackHandler();
        return callback != null ? callback.onSupportNavigateUp() : super.onSupportNavigateUp();
    }
}
