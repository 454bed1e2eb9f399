/*
 * Shows one direct-message conversation with one attendee on one channel, and lets the user block
 * or unblock that channel. The channel, the attendee and the two block flags come from a nested
 * bundle, read from saved state in onCreate or from the arguments in onStart, and
 * onSaveInstanceState writes them back the same way. onAttach binds a MessagingServiceConnection,
 * and onStart builds the list adapter in the background, then registers for the channel through
 * setupPubnub. A successful registration opens the direct message and requests history, which
 * fills the static model, is written to local storage and then starts live delivery, while offline
 * attendees get the stored history instead. onPause saves the history, and onStop closes the
 * direct message and unregisters the channel.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

public class SendMessageFragment extends ListViewFragment {

    private static final String TAG = SendMessageFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * Channel id read from "messaging_channel"; it stays null until setupFromBundle finds the
     * nested bundle, and configureMessagingService then stops early.
     */
    private String channel;
    /**
     * Oid of the other attendee; it keys the local history file and is used for the title lookup,
     * the sender avatar and every send and block request.
     */
    private String attendeeOid;
    private EditText messageText;
    /**
     * True while the current user blocks this channel; a successful block request flips it, and it
     * picks the menu label and shows the unavailable view.
     */
    private boolean isBlocking;
    /**
     * Restored from the bundle only; while true, showInput keeps the input hidden, and the first
     * message received clears it.
     */
    private boolean isBlocked;
    private BitmapHandlerFactory bitmapHandlerFactory;
    private MenuItem blockMenuItem;

    /**
     * Holds savedInstanceState when onCreate has one, otherwise the fragment arguments assigned in
     * onStart, so restored state wins over the arguments.
     */
    private Bundle configBundle;
    /**
     * Created on first use and reused across block requests; it is set back to null when the block
     * task loses its activity, so the next show builds a new dialog.
     */
    private SmallProgressDialog progressDialog;
    /**
     * Created anew in each onAttach; the bind completes asynchronously, so calls made right after
     * attach find it not yet connected.
     */
    private MessagingServiceConnection conn;
    private SendMessageListener listener;

    /**
     * Static, so one model is shared by every instance of this fragment; onStart replaces it
     * before the adapter task runs, and the background tasks below read whichever model is current
     * when they execute.
     */
    private static MessagingModel model;
    /**
     * Set when the service reports it is not ready, so that the later started callback runs
     * setupPubnub again.
     */
    private boolean waitingForPubnub;

    /**
     * Needs the view to exist, so it is called from onViewCreated; if the view is null,
     * messageText stays null and the send click does nothing.
     */
    private void initMessageText() {
        View view = getView();
        if (view != null) {
            messageText = (EditText) view.findViewById(R.id.message_content);
        }
    }

    private void setInputVisibility(int visibility) {
        View view = getView();

        if (view != null) {
            LinearLayout inputLayout = (LinearLayout) view.findViewById(R.id.input);
            if (inputLayout != null) {
                inputLayout.setVisibility(visibility);
            }
        }
    }

    private void dismissKeyboard() {
        KeyboardHelper.dismissKeyboard(getActivity());
    }

    private void hideInput() {
        setInputVisibility(View.GONE);
        dismissKeyboard();
    }

    /**
     * The blocked state wins here: while isBlocked is true, the input stays hidden even when a
     * caller asks to show it.
     */
    private void showInput() {
        if (!isBlocked) {
            setInputVisibility(View.VISIBLE);
        }
    }

    private void setSoftInputMode(int mode) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(mode);
            }
        }
    }

    /**
     * When offline, the input is hidden and the method returns before any click listener is set,
     * so sending stays off until the view is built again. If the activity is null, the network
     * check is skipped and the listener is still attached.
     */
    private void initSendButton() {
        View view = getView();

        if (view != null) {
            // Without a data connection the input stays hidden
            Context context = getActivity();
            if (context != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
                hideInput();
                return;
            }

            ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
            if (sendButton != null) {
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (messageText != null) {
                            String message = messageText.getText().toString();

                            // Only an empty field is skipped; text made of spaces alone is sent,
                            // because nothing is trimmed.
                            if (!message.isEmpty()) {
                                sendMessage(message);
                                AnalyticsEngine.logEventMessageSent();
                                // The field is cleared even when sendMessage reported a failure
                                // with a toast, so the typed text is not kept for a retry.
                                messageText.setText(null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sending happens only through the bound connection, with the current user as sender,
     * attendeeOid as recipient and the selected event; a false return from conn.sendMessage leads
     * to the failure toast.
     */
    private void sendMessage(String message) {
        if (DEBUG) {
            CCLogger.log(TAG, "sendMessage", "Sending message = " + message);
        }
        Activity activity = getActivity();
        if (activity != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Notify the user that the message wasn't sent
            showToast(com.pelnenix.bearing.R.string.message_not_sent);
        } else if (!conn.sendMessage(channel, message, User.getInstance().getOid(), attendeeOid, Event.getSelectedEventOid())) {
            showSendFailedError();
        }
    }

    private void showSendFailedError() {
        showToast(com.pelnenix.bearing.R.string.failed_send);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_send_message_layout;
    }

    /**
     * Builds the factory once, with the default avatar as fallback image; it is first called from
     * the onStart background task.
     */
    private ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
    }

    /**
     * Loads the stored history for this channel and attendee into the model off the main thread,
     * then refreshes the list on the main thread. A read error is only logged, and the adapter is
     * refreshed anyway.
     */
    private void readLocalHistory() {
        AsyncTask<Void, Void, Void> readTask = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (model != null) {
                        MessageHistory history = new MessageHistory(channel);
                        history.read(attendeeOid);
                        model.setHistory(history);
                        model.loadWithMore(false);
                    }
                }
                catch (Exception e) {
                    CCLogger.error(TAG, "readLocalHistory", "Unable to read local message history.", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateAdapter();

            }
        };
        readTask.execute();
    }

    /**
     * Persists whatever history the model holds, keyed by attendeeOid; with no model or no history
     * yet, nothing is written.
     */
    private void writeLocalHistory() {
        AsyncTask<Void, Void, Void> writeTask = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (model != null) {
                        MessageHistory history = model.getHistory();
                        if (history != null) {
                            history.write(attendeeOid);
                        }
                    }
                }
                catch (Exception e) {
                    CCLogger.error(TAG, "writeLocalHistory", "Unable to write local message history.", e);
                }
                return null;
            }
        };
        writeTask.execute();
    }

    /**
     * Runs from the adapter task's onPostExecute, so an adapter already exists when
     * readLocalHistory refreshes it. When the network is up, the history comes instead from
     * handleFetchHistory after registration.
     */
    private void configureMessagingService() {
        if (channel == null || attendeeOid == null) {
            CCLogger.error(TAG, "configureMessagingService", "Unable to configure messaging service - channel = " + channel + " and/or attendeeOid = " + attendeeOid + " is invalid");
            return;
        }

        // Attendees without a network connection see the locally stored history
        boolean userIsOnAttendeeList = NavigationAccessController.isUserOnAttendeeList();
        if (userIsOnAttendeeList) {
            Context activity = getActivity();
            if (activity == null) {
                CCLogger.warn(TAG, "configureMessagingService", "Skipping configuration - activity was destroyed.");
            } else {
                boolean showHistory = !NetworkAvailabilityCheck.isNetworkAvailable();
                if (showHistory) {
                    readLocalHistory();
                }
            }
        }
    }

    /**
     * Writes the same nested "com.pelnenix.extraData" layout that setupFromBundle reads, so all
     * four fields survive a recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", "Saving instance state - channel = " + channel + ", user = " + attendeeOid + ", isBlocking = " + isBlocking);
        }
        super.onSaveInstanceState(outState);
        Bundle data = new Bundle();
        data.putString("messaging_channel", channel);
        data.putString("messaging_user", attendeeOid);
        data.putBoolean("messaging_blocking", isBlocking);
        data.putBoolean("messaging_blocked", isBlocked);
        outState.putBundle("com.pelnenix.extraData", data);
    }

    /**
     * Looks up the attendee off the main thread; if no attendee matches attendeeOid, the activity
     * title is left unchanged.
     */
    protected void setTitle() {
        AsyncTask<Void, Void, Attendee> configureTitleTask = new CustomAsyncTask<Void, Void, Attendee>(getActivity()) {
            @Override
            protected Attendee doInBackground(Void... params) {
                Attendee attendee = Attendee.findFirstByOid(Attendee.class, attendeeOid);
                return attendee;
            }

            @Override
            protected void onPostExecute(Attendee attendee) {
                super.onPostExecute(attendee);
                if (attendee != null) {
                    getActivity().setTitle(attendee.displayNameWithSuffix());
                }
            }
        };
        configureTitleTask.execute();
    }

    /**
     * A new connection is bound on each attach; a failed bind is only logged, and setupPubnub then
     * keeps waiting for a connect that does not come.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        conn = new MessagingServiceConnection();
        Intent intent = new Intent(activity, MessagingService.class);
        if (!activity.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    /**
     * Undoes onAttach: it drops the channel registration, then unbinds the connection from the
     * service.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        conn.unregisterClient(channel);
        getActivity().unbindService(conn);
    }

    /**
     * configBundle is still null here only when onCreate had no saved state, so the arguments are
     * read once. The model must be replaced before the adapter task starts, because onPostExecute
     * hands that same model to the new adapter.
     */
    @Override
    public void onStart() {
        if (configBundle == null) {
            configBundle = getArguments();
            setupFromBundle(true);
        }
        model = new MessagingModel();

        AsyncTask<Context, Void, MessagingAdapter> task = new CustomAsyncTask<Context, Void, MessagingAdapter>(getActivity()) {
            @Override
            protected MessagingAdapter doInBackground(Context... contexts) {
                // This runs on a background thread because it is a stored lookup; with no matching
                // attendee, the adapter gets a null sender loadable.
                Attendee sender = Attendee.findFirstByOid(Attendee.class, attendeeOid);
                ILoadable senderLoadable = null;
                if (sender != null) {
                    senderLoadable = new ListLoadable(sender.getAvatarUrl());
                }
                return new MessagingAdapter(contexts[0], getBitmapHandler(), senderLoadable);
            }

            @Override
            protected void onPostExecute(MessagingAdapter adapter) {
                super.onPostExecute(adapter);
                adapter.setModel(model);
                setListAdapter(adapter);
                configureMessagingService();
            }
        };
        task.execute(getActivity());

        AccessHandler accessHandler = getAccessHandler();

        if (accessHandler != null) {
            accessHandler.redirectToLoginPage(false, null, null, null);
        }

        // Resizing keeps the input row above the soft keyboard; onStop switches the window back to
        // pan mode.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Either block flag hides the input, and showMessagingUnavailable below shows the notice
        // for the same two flags.
        if (isBlocking || isBlocked) {
            hideInput();
        }

        showMessagingUnavailable();
        super.onStart();

        setTitle();
        // Registration is requested on every start, matching the unregister that onStop performs.
        setupPubnub();
        logMetricPageView();
    }

    /**
     * The listener is set before registering so that the register callback reaches this fragment.
     * If the service is not bound yet, registration is queued on the connection and runs on
     * connect. handlePubnubStarted also calls this method again.
     */
    private void setupPubnub() {
        if (DEBUG) {
            CCLogger.log(TAG, "setupPubnub", "Setting up pubnub for channel = " + channel + ", listener = " + listener);
        }
        conn.setListener(listener);
        Runnable doAfter = new Runnable() {
            @Override
            public void run() {
                conn.registerClient(channel);
            }
        };
        if (!conn.isConnected()) {
            // Will be executed when the service binds
            conn.setDoAfterConnect(doAfter);
        } else {
            // Service is already bound - execute now
            doAfter.run();
        }
    }

    public void logMetricPageView() {
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), getMetricsStringValues());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((EventGuideController) getActivity()).stopBanners();

        initMessageText();
        initSendButton();
    }

    /**
     * Saving on pause keeps the last loaded history on disk for the offline path in
     * configureMessagingService.
     */
    @Override
    public void onPause() {
        super.onPause();
        writeLocalHistory();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the direct message opened in handleRegisterSuccess before the channel
        // registration is dropped.
        conn.closeDirectMessage();
        conn.unregisterClient(channel);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The title is chosen from isBlocking, and toggleBlockMenu sets the same text on the action
     * view. After a block change, invalidateOptionsMenu rebuilds this menu with the new label.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (DEBUG) {
            CCLogger.log(TAG, "onCreateOptionsMenu", "Setting up block/unblock button, isBlocking = " + isBlocking);
        }
        blockMenuItem = menu.add(isBlocking ? com.pelnenix.bearing.R.string.button_unblock : com.pelnenix.bearing.R.string.button_block);
        TextView blockMenuActionView = buildBlockMenuActionView();
        blockMenuItem.setActionView(blockMenuActionView);
        blockMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toggleBlockMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        hideOverflowMenu(menu);
    }

    /**
     * A click asks for the opposite of the current state: with isBlocking false, it calls
     * blockChannel(true).
     */
    protected TextView buildBlockMenuActionView() {
        int textColor = ((ResourceProxy) getResources()).getColor(R.color.nav_bar_text);
        TextView blockMenuActionView =
                ActionBarMenuItemStyler.getStyledTextActionView(
                        getActivity(),
                        textColor,
                        android.R.color.holo_blue_light,
                        android.R.color.transparent,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                blockChannel(!isBlocking);
                            }
                        }
                );
        return blockMenuActionView;
    }

    /**
     * Saved state is parsed before setHasOptionsMenu so the menu label reflects the restored
     * isBlocking. The listener is made here so that setupPubnub in onStart has one to install.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            configBundle = savedInstanceState;
            setupFromBundle(false);
        }
        setHasOptionsMenu(true); // after we've parsed any parameters
        listener = new SendMessageListener();
    }

    /**
     * The isNew flag only appears in the debug log and does not change what is read.
     */
    private void setupFromBundle(boolean isNew) {
        // Saved state and fragment arguments use the same layout: a nested bundle under
        // "com.pelnenix.extraData". Without that key every field keeps its current value, and
        // channel and attendeeOid stay null.
        if (configBundle != null && configBundle.containsKey("com.pelnenix.extraData")) {
            Bundle data = configBundle.getBundle("com.pelnenix.extraData");
            channel = data.getString("messaging_channel");
            attendeeOid = data.getString("messaging_user");
            isBlocking = data.getBoolean("messaging_blocking");
            isBlocked = data.getBoolean("messaging_blocked");
            if (DEBUG) {
                CCLogger.log(TAG, "setupFromBundle", "Bundle contained channel = " + channel + ", attendeeOid = " + attendeeOid + ", isBlocking = " + isBlocking + ", isBlocked = " + isBlocked + ", isNew = " + isNew);
            }
        }
    }

    /**
     * The unavailable notice follows the same two flags that hide the input, so after a block
     * change it must be called again, as blockChannel does.
     */
    private void showMessagingUnavailable() {
        View view = getView();
        if (view == null) {
            CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");
        } else {
            LinearLayout unavailableView = (LinearLayout) view.findViewById(R.id.messaging_unavailable_view);

            int visibility = isBlocked || isBlocking ? View.VISIBLE : View.GONE;
            unavailableView.setVisibility(visibility);
        }
    }

    /**
     * Does nothing until onStart's adapter task has set an adapter; otherwise it redraws the list
     * and scrolls to the newest message.
     */
    private void updateAdapter() {
        MessagingAdapter adapter = (MessagingAdapter) getListAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    /**
     * Hides the account and profile items that other parts of the menu may add, so only the block
     * item is shown on this screen.
     */
    private void hideOverflowMenu(Menu menu) {
        hideMenuItem(menu, R.id.action_signin);
        hideMenuItem(menu, R.id.action_account_setting);
        hideMenuItem(menu, R.id.action_profile_setting);
        hideMenuItem(menu, R.id.action_signout);
        hideMenuItem(menu, R.id.action_edit_profile_photo);
    }

    private void hideMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * The dialog follows the task across activity changes: it is shown again on reattach and
     * dropped on detach. The result is applied from the old value of isBlocking, not from the
     * block argument. For example, if isBlocking is true and the request succeeds, the input is
     * shown, receiving restarts and isBlocking becomes false.
     */
    private void blockChannel(boolean block) {
        AsyncTask<Boolean, Void, Boolean> blockTask = new CustomAsyncTask<Boolean, Void, Boolean>(getActivity()) {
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
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected Boolean doInBackground(Boolean... params) {
                MessagingAPI api = new MessagingAPI();
                // params[0] is the requested state: true to block, false to unblock.
                return api.block(channel, attendeeOid, params[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    if (isBlocking) {
                        showInput();
                        conn.startReceivingMessages(channel);
                    } else {
                        hideInput();
                        conn.stopReceivingMessages(channel);
                    }
                    isBlocking = !isBlocking;
                    showMessagingUnavailable();
                    // Rebuilds the options menu so onCreateOptionsMenu picks the label for the new
                    // isBlocking.
                    getActivity().invalidateOptionsMenu();
                } else {
                    showToast(com.pelnenix.bearing.R.string.failed_request);
                }
                // Runs on success and on failure alike, so the dialog never outlives the request.
                dismissProgressDialog();
            }
        };
        blockTask.execute(block);
    }

    /**
     * Relies on onCreateOptionsMenu having set blockMenuItem and its action view first; the label
     * comes from isBlocking in the same way as the menu title.
     */
    private void toggleBlockMenu() {
        TextView blockMenuActionView = (TextView) blockMenuItem.getActionView();
        blockMenuActionView.setText(isBlocking ? com.pelnenix.bearing.R.string.button_unblock : com.pelnenix.bearing.R.string.button_block);
    }

    private void showToast(int stringResId) {
        Toast toast = Toast.makeText(getActivity(), stringResId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The dialog is shown only when it is not already added, so onPreExecute and
     * onActivityAttached can both call this method without stacking two dialogs.
     */
    private void showProgressDialog() {
        FragmentActivity activity = getActivity();

        if (progressDialog == null) {
            progressDialog = new SmallProgressDialog();
            progressDialog.setTitle(activity.getString(com.pelnenix.bearing.R.string.dialog_waiting));
        }
        if (!progressDialog.isAdded()) {
            progressDialog.show(activity.getSupportFragmentManager(), "progress_indicator");
        }
    }

    /**
     * Dismisses only a dialog that is attached while the activity is alive and not finishing; in
     * other cases it is left alone.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the connection's callbacks; each one that touches the model hands the work to a
     * background task and updates the views in onPostExecute.
     */
    private class SendMessageListener implements MessagingServiceConnection.MessagingListener {

        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, Message msg) {
            // Only app message objects are handled; any other payload in msg.obj is ignored
            // without a log.
            if (msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.Message) {
                CustomAsyncTask<com.pelnenix.bearing.client.eventguide.messaging.Message, Void, Boolean> receiveTask = new CustomAsyncTask<com.pelnenix.bearing.client.eventguide.messaging.Message, Void, Boolean>(getActivity()) {

                    @Override
                    protected Boolean doInBackground(com.pelnenix.bearing.client.eventguide.messaging.Message... messages) {
                        if (DEBUG) {
                            CCLogger.log(TAG, "handleReceiveMessage", "Adding message = " + messages);
                        }

                        // A false result means the model did not add the message, and
                        // onPostExecute logs it as a duplicate.
                        return model.add(messages[0]);
                    }

                    @Override
                    protected void onPostExecute(Boolean added) {
                        super.onPostExecute(added);
                        if (added) {
                            updateAdapter();
                            // A received message clears the blocked state and shows the input again
                            if (isBlocked) {
                                isBlocked = false;
                                showInput();
                            }
                        } else {
                            CCLogger.warn(TAG, "handleReceiveMessage", "Ignoring duplicate message.");
                        }
                    }
                };
                receiveTask.execute((com.pelnenix.bearing.client.eventguide.messaging.Message) msg.obj);
            }
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
            if (DEBUG) {
                CCLogger.log(TAG, "handlePubnubNotReady", "Will continue to wait for pubnub.");
            }
            // Marks that registration must be retried once the started callback arrives.
            waitingForPubnub = true;
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
            if (DEBUG) {
                CCLogger.log(TAG, "handlePubnubStarted", "Handling pubnub startup, waiting for pubnub = " + waitingForPubnub);
            }
            // The retry happens only after a not-ready callback; a started callback without one
            // does not register a second time.
            if (waitingForPubnub) {
                setupPubnub();
            }
        }

        /**
         * Registration success opens the direct message, then requests the channel history with
         * filterType 0; the reply arrives in handleFetchHistory.
         */
        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg) {
            if (DEBUG) {
                CCLogger.log(TAG, "handleRegisterSuccess", "Successfully registered client for channel = " + channel);
            }
            conn.directMessageOpen(channel);

            MessagingService.FilterMessage filter = new MessagingService.FilterMessage();
            filter.channel = channel;
            filter.filterType = 0;
            conn.requestHistory(filter);
        }

        /**
         * On success, the history fills the model, is saved under attendeeOid, and the list is
         * refreshed before the channel's pending count is reset. On failure, an empty history for
         * the channel named in msg.obj still puts the model into its loadWithMore state; if
         * msg.obj is not a string, the model is not touched.
         */
        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection conn, Message msg) {
            if (success) {
                if (msg.obj instanceof MessagingService.HistoryMessage) {
                    MessagingService.HistoryMessage wrapped = (MessagingService.HistoryMessage) msg.obj;
                    final MessageHistory history = wrapped.history;
                    CustomAsyncTask<MessageHistory, Void, Void> updateTask = new CustomAsyncTask<MessageHistory, Void, Void>(getActivity()) {
                        @Override
                        protected Void doInBackground(MessageHistory... messageHistories) {
                            MessageHistory history = messageHistories[0];
                            if (DEBUG) {
                                CCLogger.log(TAG, "handleFetchHistory", "Updating model with history for channel = " + channel + " - startTime = " + history.getStart() + ", endTime = " + history.getEnd());
                            }
                            model.setHistory(history);
                            model.loadWithMore(false);
                            try {
                                history.write(attendeeOid);
                            }
                            catch (Exception e) {
                                CCLogger.error(TAG, "handleFetchHistory", "Unable to persist history.", e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            updateAdapter();
                            conn.resetPendingCountForChannel(channel);
                        }
                    };
                    updateTask.execute(history);
                }
            } else {
                CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + msg);
                // Make sure our model has something so we can get into the "loadWithMore" state
                String messageChannel = null;
                if (msg.obj instanceof String) {
                    messageChannel = (String) msg.obj;
                }
                if (messageChannel != null) {
                    model.setHistory(MessageHistory.emptyHistory(messageChannel));
                    model.loadWithMore(false);
                }
            }
            // Runs on both paths and right away, before the background history update has
            // finished.
            conn.startReceivingMessages(channel);
        }

    }
}
