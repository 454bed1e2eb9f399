/*
 * A splash activity that runs in the event database context and shows view_event_splash for the
 * wait its base class applies. Once checkAndFinishStartupCallback finds no reason to keep waiting,
 * it logs the event session start, starts EventGuideController with its own extras and finishes
 * itself.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.SplashController;

/**
 * The event's splash (nx://splash): shows the event's themed splash image for a moment, then opens
 * the event guide with the extras it was started with.
 */
public class EventSplashController extends SplashController {

    private static final int WAIT_TIME = 1500;

    @Override
    protected int getWaitTime() {
        return WAIT_TIME;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.view_event_splash);
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected void checkAndFinishStartupCallback() {
        // While the activity is in the background or already finishing, the decision is left to a
        // later call, so the guide is not started a second time.
        if (isBackground || isFinishing()) {
            return;
        }
        if (shouldContinueWaiting()) {
            startWaiting();
            return;
        }
        AnalyticsEngine.logEventSessionStarted(ActiveEventHelper.getActiveEvent(this));
        Intent guide = new Intent(this, EventGuideController.class);
        if (getIntent().getExtras() != null) {
            guide.putExtras(getIntent().getExtras());
        }
        startActivity(guide);
        setupPendingTransition();
        // Finishing removes the splash from the back stack, so going back from the guide does not
        // return to it.
        finish();
    }
}
