/*
 * Shows a dialog where the user enters a passcode for a private event and has it checked by an
 * EventCodeClickListener. onCreate restores the event and creates that listener with this dialog
 * as its callback, onCreateDialog builds the view and keeps references to the code field, error
 * text and progress bar, and onStart takes over the positive button so a submit keeps the dialog
 * open. The listener reports back through onStart, onSuccess, onFailure and onConnectionError,
 * which toggle the progress bar and error text; only a success is passed on to the
 * CheckAccessCallback.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.StringUtility;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class CheckEventAccessDialog extends DialogFragment implements EventCodeClickListener.ListenerCallback {
    private static final String TAG = CheckEventAccessDialog.class.getSimpleName();

    /**
     * Saved under the key "event" in onSaveInstanceState and read back in onCreate, which is how a
     * recreated dialog keeps it.
     */
    private Event event;

    TextView eventCode;
    TextView errorMessage;
    ProgressBar progressBar;
    /**
     * Not saved with the instance state, so a dialog recreated by the system has no callback until
     * setCallback is called; onSuccess dereferences it.
     */
    CheckAccessCallback callback;
    private EventCodeClickListener clickListener;

    public void setCallback(CheckAccessCallback callback) {
        this.callback = callback;
    }

    public CheckEventAccessDialog(Event event, CheckAccessCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    /**
     * Leaves event and callback null; event is then filled only from saved state or setEvent.
     */
    public CheckEventAccessDialog(){
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("event", event);
    }

    public DialogInterface.OnClickListener getClickListener() {
        return clickListener;
    }

    private TextView getEventCode() {
        return eventCode;
    }

    private TextView getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if an activity recreates us we can
        // recover the state
        if(savedInstanceState != null){
            event = savedInstanceState.getParcelable("event");
        }

        // Created here because onCreateDialog, which runs after onCreate, passes it to both
        // buttons.
        clickListener = new EventCodeClickListener(event, this);
    }


    @Override
    public void onStart() {
        super.onStart();

        AlertDialog alertDialog = (AlertDialog) getDialog();

        // This override for positive button is necessary because in this way
        // once clicked it does not exit the dialog.
        if (alertDialog != null) {
            // The button exists only once the dialog is shown, which super.onStart does, so the
            // replacement listener is attached here rather than in onCreateDialog. Reading the
            // text at click time submits the field's current contents.
            Button positiveButton = (alertDialog).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckEventAccessDialog dialog = CheckEventAccessDialog.this;

                    String eventCode = dialog.getEventCode().getText().toString();
                    clickListener.performSubmitEventCode(dialog, eventCode);
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(ApplicationDelegate.getContext().getString(R.string.cc_download_private_event_positive_button), getClickListener());
        builder.setNegativeButton(R.string.cancel, getClickListener());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogContent = inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.layout.dialog_access_private_event, null);
        builder.setView(dialogContent);
        builder.setTitle(getResources().getString(R.string.cc_download_private_event_title));

		final AlertDialog dialog = builder.create();
        eventCode = (TextView)dialogContent.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.event_passcode);
        // Forces the soft keyboard open whenever the code field gains focus.
        eventCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        errorMessage = (TextView)dialogContent.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.failure_message);
        progressBar = (ProgressBar)dialogContent.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.progress_indicator);

        // Must run after eventCode and errorMessage are assigned, since the watcher reads both.
        initTextChangedListener(dialog);

        return dialog;
    }

    @Override
    public void onStart(EventCodeClickListener listener, Event event) {
        // Called by the listener when the check request begins; shows the in-dialog progress bar.
        startProgressDialog();
    }

    @Override
    public void onSuccess(EventCodeClickListener listener, JSONObject result, final Event event) {
        // The progress bar is only touched while attached, but the callback below runs either way,
        // so the caller still learns of the success.
        if (!isDetached()) {
            stopProgressDialog();
        }

        callback.onSuccess(CheckEventAccessDialog.this, event, result);
    }

    @Override
    public void onFailure(EventCodeClickListener listener, Throwable e, Event event) {
        // should not see failure, but just in case
        if (!isDetached()) {
            stopProgressDialog();
            getErrorMessage().setText(R.string.cc_download_private_event_failure_message);
            getErrorMessage().setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public void onConnectionError(EventCodeClickListener listener, int statusCode, Throwable e, Event event) {
        if (!isDetached()) {
            stopProgressDialog();
            // A status of 0 means no HTTP response arrived, so it gets the connection message; any
            // other code gets the generic error text.
            if (statusCode == 0) {
                getErrorMessage().setText(R.string.cc_connection_error);
                getErrorMessage().setVisibility(TextView.VISIBLE);
            } else {
                getErrorMessage().setText(R.string.compass_hub_handler_message_generic_error_message);
                getErrorMessage().setVisibility(TextView.VISIBLE);
            }
        }
    }

    public void initTextChangedListener(final AlertDialog dialog) {
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            // Runs after every edit: enables the positive button only while the field is
            // non-empty, and hides any earlier error message so it does not outlive the input it
            // was about.
            @Override
            public void afterTextChanged(Editable editable)
            {
                if (allFieldsFilled())
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
                else
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
                getErrorMessage().setVisibility(TextView.GONE);
            }
        };
        
        getEventCode().addTextChangedListener(textWatcher);
    }

    private boolean allFieldsFilled()
    {
    	String eventCode = getEventCode().getText().toString();
        return !(StringUtility.isNullOrEmpty(eventCode));
    }
    
    void startProgressDialog()
    {
    	progressBar.setVisibility(View.VISIBLE);
    }

    void stopProgressDialog()
    {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the dialog does not
        // resize when it toggles.
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public interface CheckAccessCallback {
        public void onSuccess(CheckEventAccessDialog dialog, Event event, JSONObject response);
    }
}
