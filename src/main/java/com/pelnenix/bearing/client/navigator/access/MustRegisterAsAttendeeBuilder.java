package com.pelnenix.bearing.client.navigator.access;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * The page needs an attendee: asks the user to join the attendee list, every time. "Yes" registers
 * the user and tells the finish action; "no" stays where the user is.
 */
public class MustRegisterAsAttendeeBuilder extends AccessDialogBuilder {
    public MustRegisterAsAttendeeBuilder(String urlString, Bundle arguments, Context context, FinishAction finishAction) {
        super(urlString, arguments, finishAction);
    }

    @Override
    public DialogFragment build() {
        if (getOnClickDelegate() == null) {
            setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment dialog) {
                    OptionallyRegisterAsAttendeeBuilder.register(MustRegisterAsAttendeeBuilder.this);
                }
            });
        }
        AccessDialog dialog = buildDialog(Type.OPTIONALLY_REGISTER, getOnClickDelegate());
        if (dialog != null) {
            dialog.setCancelable(false);
        }
        return dialog;
    }
}
