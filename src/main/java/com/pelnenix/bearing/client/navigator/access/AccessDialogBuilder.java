/*
 * Builds the access-related dialogs the navigator shows, such as login prompts, access-revoked
 * notices and a network failure notice. Each nested subclass implements build() by passing a Type
 * to the static buildDialog, which picks that type's title, message and button strings and tags
 * the resulting AccessDialog with the type. The click listener is held in the base class and read
 * through getOnClickDelegate when build() runs, so setOnClickDelegate must be called before
 * build() for the dialog to receive it. The progress methods only send local broadcasts; showing
 * and hiding an indicator is left to whatever receives them.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

/**
 * Abstract builder for DialogFragment with OnClickListener
 */
public abstract class AccessDialogBuilder {
    private static final String TAG = AccessDialogBuilder.class.getSimpleName();
    /**
     * Not final because setUrl lets subclasses replace it after construction.
     */
    private String urlString;
    private final Bundle arguments;
    private final FinishAction finishAction;

    public AccessDialogBuilder(final String urlString, final Bundle arguments, final FinishAction finishAction) {
        // Passes a null listener, which the four-argument constructor skips, so the click delegate
        // stays null until setOnClickDelegate is called.
        this(urlString, arguments, finishAction, null);
    }

    public AccessDialogBuilder(final String urlString, final Bundle arguments, final FinishAction finishAction, final AlertDialogFragment.DialogOnClickListener listener) {
        this.urlString = urlString;
        this.arguments = arguments;
        this.finishAction = finishAction;
        if (listener != null) {
            setOnClickDelegate(listener);
        }
    }

    /**
     * Reached only by Simple, as a nested class can call this private constructor; url, arguments
     * and finishAction stay null, so their getters return null for Simple builders.
     */
    private AccessDialogBuilder() {
        arguments = null;
        finishAction = null;
    }

    FinishAction getFinishAction() {
        return finishAction;
    }

    String getUrlString() {
        return urlString;
    }

    protected void setUrl(String url) {
        urlString = url;
    }

    Bundle getArguments() {
        return arguments;
    }

    /**
     * Sends the local broadcast action that marks a network action as started; stopProgressDialog
     * sends the matching finished action, and the two are meant to be sent in pairs so a receiver
     * does not leave its indicator up.
     */
    void startProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
    }

    void stopProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
    }

    public abstract DialogFragment build();

    /**
     * Builds a plain AlertDialogFragment from four string resource ids; unlike the static
     * overload, no Type is recorded on the result.
     */
    protected AlertDialogFragment buildDialog(final int title, final int message, final int positiveButton, final int negativeButton, final AlertDialogFragment.DialogOnClickListener delegate) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate(delegate);
        dialog.setArguments(title, message, positiveButton, negativeButton);
        return dialog;
    }

    /**
     * Maps a Type to its string resources, e.g. LOGIN gives the must_login title, message and both
     * buttons. A negative button id of -1 is passed for the four single-button types (both
     * ACCESS_REVOKED variants, ACCESS_REVOKED_RESTRICTED_ACCESS and NETWORK_CONNECTION_FAILURE),
     * and the last argument is false only for ACCESS_REVOKED and ACCESS_REVOKED_PREVIEW. A null
     * type throws NullPointerException from the switch.
     */
    protected static AccessDialog buildDialog(final Type type, final AlertDialogFragment.DialogOnClickListener listener) {
        AccessDialog dialog;
        switch (type) {
            case LOGIN:
                dialog = AccessDialog.buildDialog(R.string.must_login_dialog_title, R.string.must_login_dialog_message, R.string.must_login_dialog_positive_button, R.string.must_login_dialog_negative_button, listener, true);
                break;
            case LOGIN_TO_SYNC:
                dialog = AccessDialog.buildDialog(R.string.optionally_login_dialog_title, R.string.optionally_login_dialog_message, R.string.optionally_login_dialog_positive_button, R.string.optionally_login_dialog_negative_button, listener, true);
                break;
            case WAS_INVITED_OR_REQUEST_ACCESS:
                dialog = AccessDialog.buildDialog(R.string.not_registered_for_event_dialog_title, R.string.not_registered_for_event_dialog_message, R.string.not_registered_for_event_dialog_positive_button, R.string.not_registered_for_event_dialog_negative_button, listener, true);
                break;
            case SIGN_UP_OR_LOGIN_WITH_CC_USER:
                dialog = AccessDialog.buildDialog(R.string.login_or_signup_dialog_title, R.string.login_or_signup_dialog_message, R.string.login_or_signup_dialog_positive_button, R.string.login_or_signup_dialog_negative_button, listener, true);
                break;
            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                dialog = AccessDialog.buildDialog(R.string.restricted_access_dialog_title, R.string.access_removed_contact_planner_dialog_message, R.string.close, -1, listener, true);
                break;
            case ACCESS_REVOKED:
                dialog = AccessDialog.buildDialog(R.string.notify_user_update_title,R.string.notify_user_update_for_published_event, R.string.notify_user_update_positive_button, -1, listener, false);
                break;
            case ACCESS_REVOKED_PREVIEW:
                dialog = AccessDialog.buildDialog(R.string.notify_user_update_title,R.string.notify_user_update_for_preview_event, R.string.notify_user_update_positive_button, -1, listener, false);
                break;
            case OPTIONALLY_REGISTER:
                dialog = AccessDialog.buildDialog(R.string.attendee_directory_join_list_dialog_title,R.string.attendee_directory_join_list_dialog_message, R.string.attendee_directory_join_list_dialog_positive_button, R.string.attendee_directory_join_list_dialog_negative_button, listener, true);
                break;
            case NETWORK_CONNECTION_FAILURE:
                dialog = AccessDialog.buildDialog(R.string.cc_no_network,R.string.cc_event_check_device_connectivity, android.R.string.ok,-1,listener,true);
                break;
            // Every current Type constant has a case, so this null is reached only by a constant
            // added to Type without a matching case here.
            default:
                return null;
        }
        // Tags the dialog with the type that selected its strings.
        if (dialog != null) {
            dialog.setType(type);
        }
        return dialog;
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return listener;
    }


    /**
     *  set the listener (primarily used to override default behavior of a dialog)
     */
    public void setOnClickDelegate(final AlertDialogFragment.DialogOnClickListener listener) {
        this.listener = listener;
    }

    public enum Type {
        LOGIN,
        LOGIN_TO_SYNC,
        WAS_INVITED_OR_REQUEST_ACCESS,
        SIGN_UP_OR_LOGIN_WITH_CC_USER,
        OPTIONALLY_REGISTER,
        ACCESS_REVOKED_PREVIEW,
        ACCESS_REVOKED_RESTRICTED_ACCESS,
        ACCESS_REVOKED,
        NETWORK_CONNECTION_FAILURE

    }

    public interface SyncableActionHandler {

        /**
         * Action taken on positive click of dialog.
         */
        boolean onPositiveButtonClick();
    }

    /**
     * Click delegate used by every build(); null unless given to the constructor or set through
     * setOnClickDelegate.
     */
    private AlertDialogFragment.DialogOnClickListener listener;

    /**
     * The first build() for a key whose setting is not enabled stores "true" under that key and
     * returns the dialog; once the setting reads as enabled, build() returns null, so callers must
     * handle a null result.
     */
    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {
        private String syncKey;

        public LoginToSync(final String syncKey, final String urlString, final Bundle arguments, final AlertDialogFragment.DialogOnClickListener listener) {
            super(urlString, arguments, null, listener);
            this.syncKey = syncKey;
        }

        @Override
        public DialogFragment build() {
            boolean alreadyAsked = AppSetting.settingEnabledForKey(syncKey);
            AccessDialog dialog = null;
            if (!alreadyAsked) {
                // The flag is saved before the dialog is built or shown, so the prompt counts as
                // asked even if it never appears on screen.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);
                AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
                dialog = buildDialog(Type.LOGIN_TO_SYNC, delegate);
            }
            return dialog;
        }
    }

    /**
     * Always builds the LOGIN dialog; it has no finish action, and its url and arguments are only
     * kept for the getters.
     */
    static class Login extends AccessDialogBuilder {
        public Login(final String urlString, final Bundle arguments) {
            super(urlString, arguments, null);
        }

        @Override
        public DialogFragment build() {
            AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();
            AccessDialog dialog = buildDialog(Type.LOGIN, listener);
            return dialog;
        }
    }

    /**
     * A simply builder that builds the dialog type as desired
     */
    public static class Simple extends AccessDialogBuilder{
        private final Type type;

        /**
         * Uses the private constructor, so this builder carries no url, arguments or finish
         * action, only the type and any listener set later.
         */
        public Simple(final Type type) {
            super();
            this.type = type;
        }

        @Override
        public DialogFragment build() {
            AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();
            return buildDialog(type, listener);
        }
    }
}
