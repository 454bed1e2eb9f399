/*
 * Asks the user for first name, last name and email and posts a request to attend the selected
 * event. The dialog owns an InviteListener that is the click listener for both buttons, holds the
 * three input fields and does the work: onCreateDialog hands it the fields and a text watcher, a
 * positive click posts the JSON request, and the response's result_code picks the thank-you alert
 * that follows. The listener must exist before onCreateDialog runs, so callers call initListener
 * first; on recreation onCreate builds a new one. Network start and finish are signalled with the
 * same two local broadcasts that AccessDialogBuilder sends.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestInviteDialog extends DialogFragment {
    private static final String TAG = RequestInviteDialog.class.getSimpleName();

    private InviteListener listener;

    public DialogInterface.OnClickListener getListener() {
        return listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated fragment gets a fresh listener bound to the new activity; on first creation
        // the listener comes only from initListener.
        if (savedInstanceState != null) {
            listener = new InviteListener(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog alertDialog = (AlertDialog) getDialog();

        // The text watcher only reacts to edits, so the button's starting state is set here, once
        // the dialog is shown and its button exists.
        if (!listener.allFieldsFilled()) {
            (alertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(ApplicationDelegate.getContext().getString(R.string.request_access), getListener());
        builder.setNegativeButton(R.string.cancel, getListener());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogContent = inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.layout.dialog_request_invite, null);
        builder.setView(dialogContent);
        builder.setTitle(getResources().getString(R.string.request_invite));

        // The fields are handed to the listener before initTextChangedListener below, which
        // attaches watchers to all three and needs them to be set.
        listener.setFirstName((TextView)dialogContent.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.request_invite_first_name));
        listener.setLastName((TextView)dialogContent.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.request_invite_last_name));
        listener.setEmail((TextView)dialogContent.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.request_invite_email));

        AlertDialog dialog = builder.create();
        listener.initTextChangedListener(dialog);

        return dialog;
    }

    public void initListener(FragmentActivity context) {
        listener = new InviteListener(context);
    }

    void startProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
    }

    void stopProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
    }

    /**
     * Keeps the activity given at construction; a positive click also dismisses this dialog, and
     * the result alert is later shown through that activity's fragment manager rather than this
     * fragment's.
     */
    class InviteListener implements DialogInterface.OnClickListener {
        FragmentActivity context;

        TextView firstName;
        TextView lastName;
        TextView email;

        public InviteListener(FragmentActivity context) {
            this.context = context;
        }

        private void setFirstName(TextView firstName) {
            this.firstName = firstName;
        }

        private void setLastName(TextView lastName) {
            this.lastName = lastName;
        }

        private void setEmail(TextView email) {
            this.email = email;
        }

        private TextView getFirstName() {
            return firstName;
        }

        private TextView getLastName() {
            return lastName;
        }

        private TextView getEmail() {
            return email;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int buttonId) {
            // Only the positive button starts a request; the negative button just lets the dialog
            // close.
            if (DialogInterface.BUTTON_POSITIVE == buttonId) {
                preformInviteRequest();
            }
        }

        protected void preformInviteRequest(){
            // The request runs asynchronously; each start broadcast is matched by a stop broadcast
            // in the success handler and in both failure handlers.
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_REQUEST_ATTENDANCE);
            JSONObject post = generateInviteRequestPost();
            CompassHttpClient.getInstance().post(uri.toString(), post, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "onSuccess: invite request succeeded.  response=" + response);
                    }
                    stopProgressDialog();
                    processResultOfRequest(statusCode, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonResponse) {
                    CCLogger.error(TAG, "onFailure", "failure on result of invite request.",e);
                    stopProgressDialog();
                    Toast.makeText(ApplicationDelegate.getContext(),"An error occurred.  Please try again.",Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
                    super.onFailure(statusCode, headers, content, e);
                    CCLogger.error(TAG, "onFailure", "generic failure on result of invite request. content="+content,e);
                    stopProgressDialog();
                    if (getActivity() != null) {
                        if (statusCode == 0) {
                            Toast.makeText(getActivity(), R.string.cc_connection_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.compass_hub_handler_message_generic_error_message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        /**
         * Builds the request body from the selected event's oid, the three fields and the local
         * access token. A JSONException is logged and the object is returned with whatever keys
         * were added before it.
         */
        protected JSONObject generateInviteRequestPost(){
            JSONObject post = new JSONObject();
            try {
                post.put("event_oid", Event.getSelectedEventOid());
                post.put("first_name",getFirstName().getText());
                post.put("last_name",getLastName().getText());
                post.put("email",getEmail().getText());
                post.put("access_token", AuthenticationHelper.getLocalAccessToken());

            } catch (JSONException e) {
                CCLogger.error(TAG, "generateInviteRequestPost:", "failed to generate invite request post", e);
            }
            return post;
        }

        private void processResultOfRequest(final int statusCode, final JSONObject result) {
            // optString yields an empty string when result_code is missing, and that matches none
            // of the branches below.
            String resultBody = result.optString("result_code");

            AlertDialogFragment alert = new AlertDialogFragment();
            if ("invitation_requested".equals(resultBody)) {
                alert.setArguments(R.string.thank_you, R.string.invite_request_sent, R.string.close);
            } else if ("confirmation_resent".equals(resultBody)) {
                Context context = ApplicationDelegate.getContext();
                // The resent message embeds the entered email through a format argument, so it is
                // formatted into strings here instead of passing resource ids.
                alert.setArguments(context.getString(R.string.thank_you), context.getString(R.string.invite_request_resent, getEmail().getText()), context.getString(R.string.close));

            } else if ("user_already_confirmed".equals(resultBody)) {
                alert.setArguments(R.string.thank_you, R.string.invite_request_already_on_list, R.string.close);
            }

            // Shown under the tag "alertDialog" through the kept activity's fragment manager.
            FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
            alert.show(ft, "alertDialog");
        }

        public void initTextChangedListener(final AlertDialog dialog) {
            // One watcher is shared by all three fields, so every edit re-evaluates the whole
            // form.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (allFieldsFilled()) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            };

            getFirstName().addTextChangedListener(textWatcher);
            getLastName().addTextChangedListener(textWatcher);
            getEmail().addTextChangedListener(textWatcher);
        }

        private boolean allFieldsFilled() {
            // Both names must be non-empty and the email must pass emailValid.
            boolean fieldsAreEmpty = StringUtility.isNullOrEmpty(getFirstName().getText().toString()) ||
                    StringUtility.isNullOrEmpty(getLastName().getText().toString());

            return !fieldsAreEmpty && emailValid();
        }

        private boolean emailValid() {
            String email = getEmail().getText().toString();
            // Only checks that the text is non-empty and contains both an "@" and a "." anywhere:
            // "a@b" fails for lack of a dot, while "a.b@c" passes because the dot may come before
            // the "@".
            return !StringUtility.isNullOrEmpty(email) && email.contains("@") && email.contains(".");
        }
    }
}
