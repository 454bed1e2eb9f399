/*
 * Shows a small compass widget for the selected event, swapping one of several layouts into a
 * FrameLayout according to the display mode QuickCompassHelper computes. Refreshing runs as a
 * loop: startTimer posts UpdateCountdownTask, which calls reload, which starts a load on
 * QuickCompassModel. When the load finishes, modelDidFinishLoad calls updateQuickCompass, which
 * redraws and posts the next run. Changes to the event's activities, notification state changes
 * and a local "com.pelnenix.userUpdated" broadcast also trigger refreshes. onStart creates the
 * model, handler, receiver and registrations, and onStop removes them again.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventcompass.QuickCompassModel;
import com.pelnenix.bearing.client.eventguide.eventcompass.quick.QuickCompassHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

public class QuickCompassFragment extends Fragment implements View.OnClickListener, IModelDelegate, Observer {
    // LOGGER
    private static final String TAG = QuickCompassFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_QUICK_COMPASS;

    // HANDLER
    private Handler handler;
    /**
     * Posted to the handler as a plain Runnable (TimerTask implements Runnable); it is never
     * scheduled on a java.util.Timer.
     */
    private UpdateCountdownTask updateCountdownTask;

    // MODEL
    private QuickCompassModel quickCompassModel;
    /**
     * Built around quickCompassModel in onStart; it supplies the display mode and all texts shown.
     */
    private QuickCompassHelper quickCompassHelper;
    
    // OBSERVER
    private UnboundContentObserver observer;

    // USER ACTIVITY
    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Event.getSelectedEvent();

        return inflater.inflate(R.layout.view_quick_compass, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View poweredByView = view.findViewById(R.id.cc_event_guide_powered_by);
        Event event = Event.getSelectedEvent();
        if (event != null) {
            // The powered-by view is shown when the event has branding and made INVISIBLE
            // otherwise, so it keeps its space; with no selected event it stays as inflated.
            if (event.getCcBranding())
                poweredByView.setVisibility(View.VISIBLE);
            else
                poweredByView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // handler
        handler = new Handler();
        // The handler, task and model are created fresh on every start, so each stop and start
        // pair yields a new model with this fragment as its delegate.
        updateCountdownTask = new UpdateCountdownTask();
        // model
        quickCompassModel = new QuickCompassModel();
        quickCompassHelper = new QuickCompassHelper(quickCompassModel);
        quickCompassModel.addDelegate(this);
        // observer
        if (observer == null) {
            // Created only once and reused, while registration happens on every start and
            // unregistration on every stop.
            observer = new UnboundContentObserver(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        CCLogger.verbose(TAG, "run", "quick compass detected content change.");
                    }
                    reload();
                }
            });
        }
        // Watches the "activities" entity of the active event, so content changes there call
        // reload.
        Uri uri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(getActivity()), "activities").build();
        UnboundContentObserver.register(getActivity(), uri, true, observer);
        
        Notification.registerStateChangeObserver(this);
        
        // init receiver to get user updated events
        initUserUpdateReceiver();
        // start refresh logic
        startTimer();
    }
    
    /**
     * Each user update restarts the refresh loop through startTimer, which drops any delayed run
     * and refreshes at once.
     */
    private void initUserUpdateReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.pelnenix.userUpdated".equals(action)) {
                    if (DEBUG) { CCLogger.log(TAG, "onReceive", "User or db updated"); }
                    startTimer();
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // handler
        if (handler != null) handler.removeCallbacks(updateCountdownTask);
        // model
        if (quickCompassModel != null) quickCompassModel.removeDelegate(this);
        // user activity
        if (receiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
        // observer
        UnboundContentObserver.unregister(getActivity(), observer);
        
        Notification.unregisterStateChangeObserver(this);
    }

    /**
     * Removing before posting keeps at most one pending task, so repeated calls, such as from the
     * receiver, never start parallel loops; nothing is posted without a selected event.
     */
    protected void startTimer() {
        // only run the refresh loop once an event is selected
        Event event = Event.getSelectedEvent();
        if (event != null) {
            if (DEBUG) {
                CCLogger.log(TAG, "startTimer", "Starting timer");
            }

            handler.removeCallbacks(updateCountdownTask);
            handler.post(updateCountdownTask);
        }
    }
    
    /**
     * Empties the cc_quick_compass container and inflates resID into it; it does nothing before
     * the view exists or when the container is absent.
     */
    protected void replaceViewLayout(int resID) {
        if (getView() != null) {
            FrameLayout parent = ((FrameLayout) getView().findViewById(R.id.cc_quick_compass));
            if (parent != null) {
                parent.removeAllViews();
                LayoutInflater.from(getActivity()).inflate(resID, parent, true); // parent is attachRoot True
            }
        }
    }
    
    private void showDaysAwayLayout() {
        replaceViewLayout(R.layout.element_days_away);
        if (getView() != null) {
            TextView daysView = (TextView) getView().findViewById(R.id.cc_quick_compass_days);
            if (daysView != null) {
                daysView.setText(quickCompassHelper.getDaysAway());
            }
        }
    }

    private void showQuickCompassLayout() {
        replaceViewLayout(R.layout.element_quick_compass_activity_item);
        if (getView() != null) {
            View view = getView().findViewById(R.id.cc_quick_compass_widget);
            if (view != null) {
            	view.setOnClickListener(this);
            }
            TextView titleView = (TextView) getView().findViewById(R.id.list_item_title);
            if (titleView != null) {
                titleView.setText(quickCompassHelper.getTitle());
            }
            TextView subtitleView = (TextView) getView().findViewById(R.id.list_item_subtitle);
            if (subtitleView != null) {
            	subtitleView.setText(quickCompassHelper.getSubtitle());
            }
        }
    }
    
    /**
     * Message text is capped at two lines and made clickable, with clicks handled in onClick like
     * the compass widget.
     */
    private void showMessageLayout(Spanned message) {
        replaceViewLayout(R.layout.element_event_compass_notification);
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.cc_quick_compass_text);
            if (textView != null) {
                textView.setMaxLines(2);
                textView.setText(message);
                textView.setOnClickListener(this);
            }
        }
    }

    /**
     * Refreshes the helper and then draws the layout for its mode, scheduling the next run in the
     * same step: 60000 ms (one minute) for the compass and no-activities modes, 1000*60*60 =
     * 3,600,000 ms (one hour) for starts-tomorrow and days-away.
     */
    private void updateQuickCompass() {
        if (DEBUG) { CCLogger.log(TAG, "updateQuickCompass", "Updating quick compass"); }
        quickCompassHelper.update();
        QuickCompassHelper.QuickCompassMode mode = quickCompassHelper.getDisplayMode();
        switch (mode) {
            case QUICK_COMPASS:
                if (DEBUG) { CCLogger.log(TAG, "updateQuickCompass", "Quick compass mode"); }
                showQuickCompassLayout();
                handler.postDelayed(updateCountdownTask, 60000);
                break;
            // Java matches case labels regardless of their order, so default still covers only
            // modes not listed here.
            default:
                if (DEBUG) { CCLogger.log(TAG, "updateQuickCompass", "No activities mode"); }
                showMessageLayout(quickCompassHelper.getNoActivities());
                handler.postDelayed(updateCountdownTask, 60000);
                break;
            // No further run is posted here; after the event has ended, refreshes come only from
            // the observer, a notification change, a user-update broadcast or the next onStart.
            case ITS_OVER:
                if (DEBUG) { CCLogger.log(TAG, "updateQuickCompass", "It's ended mode"); }
                showMessageLayout(quickCompassHelper.getHasEnded());
                break;
            case STARTS_TOMORROW:
                if (DEBUG) { CCLogger.log(TAG, "updateQuickCompass", "Starts tomorrow mode"); }
                showMessageLayout(quickCompassHelper.getStartsTomorrow());
                handler.postDelayed(updateCountdownTask, 1000*60*60);
                break;
            case DAYS_AWAY:
                if (DEBUG) { CCLogger.log(TAG, "updateQuickCompass", "Days away mode"); }
                showDaysAwayLayout();
                handler.postDelayed(updateCountdownTask, 1000*60*60);
                break;
        }
    }
    
    protected class UpdateCountdownTask extends TimerTask {
        @Override
        public void run() {
            reload();
        }
    }
    
    /**
     * Loads only while an event is selected; the result arrives later through modelDidFinishLoad.
     */
    private void reload() {
        Event event = Event.getSelectedEvent();
        if (event != null) {
            quickCompassModel.loadWithMore(false);
        }
    }

    // IModelDelegate
    @Override
    public IModel getModel() {
        return quickCompassModel;
    }

    @Override
    public void modelDidStartLoad(IModel model) { }

    /**
     * The only delegate callback that continues the refresh loop, since updateQuickCompass posts
     * the next run.
     */
    @Override
    public void modelDidFinishLoad(IModel model) {
        Event event = Event.getSelectedEvent();
        if (event != null) {
            updateQuickCompass();
        }
    }
    
    @Override
    public void modelDidFailLoadWithError(IModel model, String error) { }
    @Override
    public void modelDidCancelLoad(IModel model) { }
    @Override
    public void modelDidChange(IModel model) { }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // Opens the helper's nx URL directly when it gives one; otherwise opens the event compass
        // with the helper's tab passed in a "tab" extra.
        if (quickCompassHelper.getNxUrl() != null) {
            if (DEBUG) {
				CCLogger.log(TAG, "onClick", "Single item, not a notification clicked");
			}
            Navigator.getInstance().openUrl(quickCompassHelper.getNxUrl(), getActivity());
        } else {
            int tab = quickCompassHelper.getTab();
            if (DEBUG) {
            	CCLogger.log(TAG, "onClick", "Multiple items or notification clicked, tab = " + tab);
			}
            Bundle tabBundle = new Bundle();
            tabBundle.putInt("tab", tab);
            Navigator.getInstance().openUrl("nx://eventCompass", getActivity(), -1, tabBundle);
        }
    }
    
    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to notification state changes, ignoring other observables.
        if (observable instanceof Notification.NotificationStateChangedObservable) {
            reload();
        }
    }
}
