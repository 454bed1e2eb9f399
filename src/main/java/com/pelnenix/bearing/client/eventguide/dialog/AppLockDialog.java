/*
 * A password prompt shown as a dialog fragment. The layout shows unlock text taken from the event
 * settings, and the confirm button compares the typed text with the stored event password. A match
 * saves the current time as the unlock date, shows a confirmation toast and dismisses the dialog;
 * a mismatch shows an error toast and leaves the dialog open. A static flag records display state:
 * onStart sets it and onDismiss clears it.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;

/**
 * Dialog used to unlock the whole app.
 */

public class AppLockDialog extends DialogFragment implements SearchManager.OnCancelListener, SearchManager.OnDismissListener, DialogInterface.OnClickListener {

    /**
     * Static, so a single value is shared by every instance of this dialog.
     */
    private static boolean _isDisplaying;

    public AppLockDialog() {
        if (DebugConstants.DEBUG) {
            CCLogger.log("Constructing the app lock dialog.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_app_lock, container, false);

        EditText editText = (EditText) view.findViewById(R.id.dialog_app_lock_edit_text);
        editText.setFocusableInTouchMode(true);

        TextView textview = (TextView) view.findViewById(R.id.dialog_app_lock_text_view);

        String textViewText = EventSetting.settingValueForName("eventUnlockText");
        textview.setText(textViewText);
        // The title is looked up in this layout by the platform title id and may be absent, hence
        // the null check.
        TextView titleText = (TextView) view.findViewById(android.R.id.title);
        if (titleText != null) {
            titleText.setText(com.pelnenix.bearing.R.string.cc_enter_password);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        _isDisplaying = true;
        // The listener is attached here because getView is available by onStart. Since onStart
        // runs again on each restart, it simply replaces the listener with an identical one.
        Button btnConfirm = (Button) this.getView().findViewById(R.id.dialog_app_lock_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticatePassword();
            }
        });
    }

    /**
     * This no-argument method is the SearchManager.OnDismissListener callback, not
     * DialogFragment's onDismiss(DialogInterface).
     */
    @Override
    public void onDismiss() {
        if (DebugConstants.DEBUG) {
            CCLogger.log("dismissing");
        }
        _isDisplaying = false;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DebugConstants.DEBUG) {
            CCLogger.log("dialog was clicked");
        }
    }

    private void authenticatePassword() {
        if (DebugConstants.DEBUG) {
            CCLogger.log("authenticating password");
        }
        EditText passwordBox = (EditText) this.getView().findViewById(R.id.dialog_app_lock_edit_text);
        String userPassword = getTextFromEditTextField(passwordBox);
        String eventPassword = EventSetting.settingValueForName("eventPassword");
        // Uses an exact, case-sensitive match. When no event password is stored, the check always
        // fails and the wrong-password toast is shown.
        if (eventPassword != null && eventPassword.equals(userPassword)) {
            // saving event unlock date to event setting
            EventSetting.saveSettingValueForName(new Date().toString(), "eventUnlockDate", true);
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.message_right_password, Toast.LENGTH_SHORT).show();

            this.dismiss();
        } else {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.message_wrong_password, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null for a null field, and in authenticatePassword that null never equals a stored
     * password.
     */
    public static String getTextFromEditTextField(EditText theTextField) {
        if (null == theTextField) {
            return null;
        } else {
            return theTextField.getText().toString();
        }
    }
}
