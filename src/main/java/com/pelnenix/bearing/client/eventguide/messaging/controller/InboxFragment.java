/*
 * Shows the signed-in user's message inbox as a list, with conversation histories held in an
 * InboxModel behind an InboxAdapter. onAttach binds to MessagingService. Each onStart then clears
 * the model and loads it again: offline, it reads saved channels and histories on a background
 * task; online, once the service connection is up, it registers all channels and asks for the last
 * history of each. History replies of filter type 2, and failed replies, are counted in
 * retrievedCount against the total channel count each reply carries. Only when the count reaches
 * that total is the model loaded, handed to the adapter, the progress dialog dismissed and the
 * list position restored. A local messaging-change broadcast rebuilds adapter and model and
 * repeats the load, and tapping a row resolves its channel before opening the send-message screen.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.InboxModel;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class InboxFragment extends ABaseListViewFragment implements Navigator.NxUrlDefined {

    private static final String TAG = InboxFragment.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * Created in onAttach and unbound in onDetach; setupPubnub and onDetach both use it, so it
     * must exist before onStart runs.
     */
    private MessagingServiceConnection conn;

    /**
     * Handed to conn only just before histories are fetched, so service callbacks that arrive
     * earlier are not seen by this fragment.
     */
    private InboxListener listener;

    /**
     * Built lazily by showProgressDialog and reused; the offline load task sets it to null when
     * its activity detaches, so a fresh dialog is built for the next activity.
     */
    private SmallProgressDialog progressDialog;

    private BroadcastReceiver receiver;

    /**
     * Replaced with a new empty InboxModel by every setupDataSource; clearModel dereferences it,
     * so onViewCreated must have run before onStart.
     */
    private InboxModel model;

    /**
     * Set when the service reports it is not ready and never cleared, so every later started
     * callback reruns setupPubnub.
     */
    private boolean waitingForPubnub;

    /**
     * Replies handled since the last clearModel; when it equals a reply's total channel count the
     * inbox is complete. Example: with 3 channels, the third reply, success or failure, brings it
     * from 2 to 3 and triggers loading.
     */
    private int retrievedCount;

    /**
     * Channels keyed by channel name, filled from saved subscriptions when offline or from each
     * history reply when online; onListItemClick reads it when offline.
     */
    private final Map<String,MessagingChannel> channels = new HashMap<String,MessagingChannel>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = new InboxListener();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);
        ((EventGuideController)getActivity()).stopBanners();

        // Creates the adapter and model here so that they exist before onStart calls clearModel.
        setupDataSource(savedInstance);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.cc_messages));

        EventGuideController activity = (EventGuideController)getActivity();
        if (activity != null) {
            // clear out any notifications of this type when the guide is opened
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(9999);
        }

        registerBroadcastReceiver();
        // Runs on every start, so returning to the screen discards the loaded inbox and fetches it
        // again.
        setupPubnub();

        logMetricPageView();
    }

    @Override
    public Uri getNxUrl() {
        // Builds the navigator URI for the active event's list with the "messaging" segment.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "messaging").build();
    }

    /**
     * Starts one load round: clears state, then either reads local data or, through the service
     * connection, fetches the last history of every channel; the replies arrive in
     * InboxListener.handleFetchHistory.
     */
    private void setupPubnub() {
        // clear out any previously loaded channels and history
        clearModel();

        // do nothing unless authenticated
        if (!AuthenticationHelper.isAuthenticated()) {
            // The model is already cleared at this point, so an unauthenticated user sees an empty
            // list.
            return;
        }
        
        // retrieve channels and subscriptions from local data source
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            setupLocalDataSource();
        } else {
            final Runnable doAfter = new Runnable() {
                @Override
                public void run() {
                    // allows us to receive callbacks for the history requests we'll make
                    conn.setListener(listener);
                    // The listener is set before the fetch so that the history replies reach
                    // handleFetchHistory and are counted.
                    conn.registerClientAllChannels();
                    conn.fetchLastMessageHistories();
                }
            };

            // If pubnub is not connected, we must wait for callback to fetch history.
            // Otherwise, just fetch the history.
            if (!conn.isConnected()) {
                // Deferred until the connection reports it is connected; if it never connects, no
                // history is requested.
                conn.setDoAfterConnect(doAfter);
            } else {
                doAfter.run();
            }
        }
    }

    /**
     * Must run before a new round of fetches, otherwise counts left from an earlier round would
     * carry retrievedCount past the new total. updateAdapter empties the visible list at once.
     */
    private void clearModel() {
        channels.clear();
        model.clearHistory();
        updateAdapter();
        retrievedCount = 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // bind to the messaging service
        conn = new MessagingServiceConnection();
        Intent service = new Intent(activity, MessagingService.class);
        // BIND_AUTO_CREATE starts the service if needed; a false return only logs a warning, and
        // conn stays unconnected.
        if (!activity.bindService(service, conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to messaging service.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Channels are unregistered while still bound, before unbindService drops the connection.
        conn.unregisterClientAllChannels();
        getActivity().unbindService(conn);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registerBroadcastReceiver in onStart, so change broadcasts are only handled
        // while the fragment is started.
        unregisterBroadcastReceiver();
    }

    @Override
    protected int specifyContentViewId() {
        return com.pelnenix.appiZ6sQucn1b.R.layout.view_inbox_layout;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        if (DEBUG) {
            CCLogger.log(TAG, "setupDataSource", "Setting up data source - listPosition = " + listPosition);
        }

        Activity activity = getActivity();
        if (activity == null) {
            CCLogger.warn(TAG, "setupDataSource", "Skipping setup - activity is destroyed.");
            return;
        }

        InboxAdapter adapter = new InboxAdapter(activity);
        model = new InboxModel();
        setListAdapter(adapter);
    }

    // Only used if offline.
    private void setupLocalDataSource() {
        CustomAsyncTask<Void,Void,Void> loadModelTask = new CustomAsyncTask<Void,Void,Void>(getActivity()) {
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected void onActivityAttached() {
                showProgressDialog();
            }

            @Override
            protected void onActivityDetached() {
                dismissProgressDialog();
                progressDialog = null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                MessagingSubscriptions subscriptions = new MessagingSubscriptions();
                channels.putAll(subscriptions.readChannels());

                for (String key : channels.keySet()) {
                    MessagingChannel channel = channels.get(key);
                    List<MessagingUser> users = channel.getUsers();
                    // Channels with no users are skipped with a warning; otherwise one saved
                    // history is read per user in the channel.
                    if (!users.isEmpty()) {
                        for (MessagingUser user : users) {
                            try {
                                MessageHistory history = new MessageHistory(channel.getName());
                                // A failure for one user is logged and the loop carries on with
                                // the remaining users and channels.
                                history.read(user.getOid());
                                model.addHistory(history.getTruncatedHistory());
                            } catch (Exception e) {
                                CCLogger.error(TAG, "setupLocalDataSource", "Unable to read history for channel " + channel + ", user = " + user, e);
                            }
                        }
                    } else {
                        CCLogger.warn(TAG, "setupLocalDataSource", "Skipping channel = " + channel + " - user is not defined.");
                    }
                }
                // Called once, after all histories are added, so the model is prepared in one
                // pass.
                model.loadWithMore(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the UI thread, where the loaded model is handed to the adapter and the
                // list refreshed.
                InboxAdapter adapter = (InboxAdapter)getListAdapter();
                adapter.setModel(model);
                updateAdapter();

                dismissProgressDialog();
                restoreListPositionAfterLoad();
            }
        };
        loadModelTask.execute();
    }

    @Override
    public void restoreListPosition() {
        // do nothing, it's handled w/in this class
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the dialog from staying on screen while the fragment is paused.
        dismissProgressDialog();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, final long id) {
        final Object item = l.getItemAtPosition(position);
        if (item instanceof Message) {
            try {
                Message message = (Message)item;
                final String channelOid = message.getChannel();
                // The other participant relative to the current user; a null result logs a warning
                // and nothing opens.
                final String oid = message.getOtherOid(User.getInstance().getOid());
                if (oid != null) {
                    final Bundle data = new Bundle();
                    data.putString("messaging_channel", channelOid);
                    data.putString("messaging_user", oid);

                    AsyncTask<Void,Void,MessagingChannel> showMessagesTask = new AsyncTask<Void,Void,MessagingChannel>() {
                        @Override
                        protected MessagingChannel doInBackground(Void... params) {
                            MessagingChannel channel = null;
                            // Offline, the channel comes from the cached map and is null if that
                            // channel was never cached; online it is requested from MessagingAPI.
                            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                                channel = channels.get(channelOid);
                            } else {
                                MessagingAPI api = new MessagingAPI();
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // The device id is set only while the fragment still has an
                                    // activity.
                                    api.setDeviceId(activity.getContentResolver());
                                }
                                channel = api.requestChannel(oid, User.getInstance().getOid());
                            }
                            return channel;
                        }

                        @Override
                        protected void onPostExecute(MessagingChannel channel) {
                            super.onPostExecute(channel);
                            // With a null channel both block flags are left out of the bundle, but
                            // navigation still happens.
                            if (channel != null) {
                                // "messaging_blocking" is whether the channel is blocked by the
                                // current user, "messaging_blocked" whether it is blocked by the
                                // other participant.
                                data.putBoolean("messaging_blocking", channel.isBlockedBy(User.getInstance().getOid()));
                                data.putBoolean("messaging_blocked", channel.isBlockedBy(oid));

                            }
                            Navigator.getInstance().openUrl("nx://sendMessage",
                                    InboxFragment.this.getActivity(), -1, data);
                        }
                    };
                    showMessagesTask.execute();
                } else {
                    CCLogger.warn(TAG, "onListItemClick", "Unable to click on item = " + item + " for undefined attendee oid");
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "onListItemClick", "Unable to click on item = " + item, e);
            }
        } else {
            CCLogger.warn(TAG, "onListItemClick", "Ignoring click - item = " + item + " is not of type Message.");
        }
    }

    private void restoreListPositionAfterLoad() {
        // Only restores when a saved position exists.
        if ((listPosition != null)) {
            if (DEBUG) {
                CCLogger.log(TAG, "restoreListPositionAfterLoad", "Restoring list position - scrollPosition = " + listPosition.getScrollPosition() + ", top = " + listPosition.getTop());
            }
            listPosition.restoreListPosition(this);
        }
    }

    private void updateAdapter() {
        // The cast requires the list adapter to be the InboxAdapter installed by setupDataSource.
        InboxAdapter adapter = (InboxAdapter)getListAdapter();
        if (DEBUG) CCLogger.log(TAG, "updateAdapter: ", String.format("adapter count=%s",adapter.getCount()));
        adapter.notifyDataSetChanged();
    }

    private void showProgressDialog() {
        // Needs an attached activity, because the title and fragment manager both come from it.
        FragmentActivity activity = getActivity();
        if (progressDialog == null) {
            progressDialog = new SmallProgressDialog();

            // Configure progress dialog
            progressDialog.setTitle(activity.getString(R.string.dialog_loading));
        }

        if (!progressDialog.isAdded()) {
            progressDialog.show(activity.getSupportFragmentManager(), "progress_indicator");
        }
    }

    private void dismissProgressDialog() {
        // Dismisses only when the dialog is showing and the activity is present and not finishing.
        if (progressDialog != null && progressDialog.isAdded() &&
                getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void registerBroadcastReceiver() {
        // A new receiver is built on every call; onStart calls this once per start, and onStop
        // unregisters it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG) {
                    CCLogger.log(TAG, "registerBroadcastReceiver",
                            String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));
                }

                String action = intent.getAction();
                if ("com.pelnenix.messagingChange".equals(action)) {
                    // Replaces the adapter and model with new, empty ones, then reloads them.
                    setupDataSource(getArguments());
                    setupPubnub();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.messagingChange");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        // The field keeps the old receiver after unregistering; the next onStart replaces it.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Does nothing unless loaded is true; then it refreshes the list, dismisses the dialog and
     * restores the position.
     */
    private synchronized void reloadListContent(boolean loaded) {
        if (loaded) {
            updateAdapter();
            dismissProgressDialog();
            restoreListPositionAfterLoad();
        }
    }

    /**
     * Adds the activity title to the metrics values when present, then reports a list page view
     * with the fragment arguments.
     */
    public void logMetricPageView() {
        if (getActivity() != null && getActivity().getTitle() != null) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                                   TrackedParameterType.VIEW_TYPE_LIST,
                                   null,
                getArguments(),
                getMetricsStringValues());
    }

    /**
     * Counts one history reply in the background and returns true only for the reply that brings
     * retrievedCount to totalCount. Example: totalCount 2, the first reply gives 1 and false, the
     * second gives 2, calls loadWithMore and returns true.
     */
    private void addHistory(final int totalCount, MessageHistory...history) {
        CustomAsyncTask<MessageHistory,Void,Boolean> updateTask = new CustomAsyncTask<MessageHistory,Void,Boolean>(getActivity()) {
            @Override
            protected Boolean doInBackground(MessageHistory...history) {
                Boolean result = true;
                for (MessageHistory messageHistory : history) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "handleHistorySuccess", "Updating inbox with history = " + messageHistory.getHistory());
                    }

                    // Only a call with exactly one history is processed; with more, nothing is
                    // added or counted and true is returned.
                    if (history.length == 1) {
                        // Empty histories still count toward the total but are not added to the
                        // model.
                        if (!messageHistory.getMessages().isEmpty()) {
                            model.addHistory(messageHistory);
                        }

                        retrievedCount++;
                        if (retrievedCount == totalCount) {
                            model.loadWithMore(false);
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                super.onPostExecute(loaded);

                // The loaded flag is set only by the response that reached the total, so the
                // adapter gets the model once the last response is in, whatever came after it.
                if (loaded) {
                    InboxAdapter adapter = (InboxAdapter) getListAdapter();
                    adapter.setModel(model);
                    reloadListContent(loaded);
                }
            }
        };
        // The histories are passed on as the task's varargs parameters.
        updateTask.execute(history);
    }

    /**
     * Receives callbacks from the service connection; it is registered only by setupPubnub's fetch
     * step.
     */
    class InboxListener implements MessagingServiceConnection.MessagingListener {
        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, android.os.Message message) {
            // no-op - the history update should have taken care of this
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, android.os.Message message) {
            // no-op
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
            waitingForPubnub = true;
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
            // Restarts the load only if an earlier not-ready callback was seen.
            if (waitingForPubnub) {
                setupPubnub();
            }
        }

        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection conn, android.os.Message msg) {
            final MessagingService.HistoryMessage wrapped = (MessagingService.HistoryMessage)msg.obj;
            if (success) {
                if (msg.obj instanceof MessagingService.HistoryMessage) {
                    // Only replies whose filterType is 2 are used; other successful replies are
                    // neither stored nor counted.
                    if (2 == ((MessagingService.HistoryMessage)msg.obj).filterType) {
                        MessageHistory history = wrapped.history;
                        // Caches the channel so that an offline click can find it.
                        channels.put(history.getChannel(), wrapped.messageChannel);
                        addHistory(wrapped.totalChannels, history);
                    }
                } else {
                    CCLogger.warn(TAG, "handleHistorySuccess", "History could not be updated.");
                }
            } else {
                // A failed fetch still counts toward the total, so the inbox completes when some
                // channels fail. Example: 3 channels with one failure still reaches 3.
                CustomAsyncTask<Void,Void,Boolean> updateTask = new CustomAsyncTask<Void,Void,Boolean>(getActivity()) {
                    @Override
                    protected Boolean doInBackground(Void...history) {
                        Boolean result;
                        retrievedCount++;
                        if (retrievedCount == wrapped.totalChannels) {
                            model.loadWithMore(false);
                            result = true;
                        } else {
                            result = false;
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean loaded) {
                        super.onPostExecute(loaded);
                        if (loaded) {
                            ((InboxAdapter) getListAdapter()).setModel(model);
                        }
                        // Called in both cases, but it only acts when loaded is true.
                        reloadListContent(loaded);
                    }
                };
                updateTask.execute();
            }
        }
    }
}
