package com.pelnenix.bearing.client.navigator.access;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;

/**
 * Asks the user (once per event: EventSetting didAskUserToJoinAttendee) to join the attendee list.
 * "Yes" registers the user (progress shown through the networkAction broadcasts) and tells the
 * finish action; with showNextActions, "no" goes on to the page anyway. A delegate given to the
 * constructor hears each click after it: "yes" registers first, and "no" is left to it.
 */
public class OptionallyRegisterAsAttendeeBuilder extends AccessDialogBuilder {
    private final FragmentActivity activity;
    private final boolean showNextActions;

    public OptionallyRegisterAsAttendeeBuilder(String urlString, Bundle arguments, FragmentActivity activity, boolean showNextActions,
                                               AlertDialogFragment.DialogOnClickListener delegate, FinishAction finishAction) {
        super(urlString, arguments, finishAction, delegate);
        this.activity = activity;
        this.showNextActions = showNextActions;
    }

    @Override
    public DialogFragment build() {
        EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "didAskUserToJoinAttendee", true);
        final AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
        setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                register(OptionallyRegisterAsAttendeeBuilder.this);
                if (delegate != null) {
                    delegate.doPositiveClick(dialog);
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                if (delegate != null) {
                    delegate.doNegativeClick(dialog);
                } else if (showNextActions && getUrlString() != null) {
                    Navigator.getInstance().openUrl(getUrlString(), activity, -1, getArguments());
                }
            }

            @Override
            public void doNeutralClick(AlertDialogFragment dialog) {
                if (delegate != null) {
                    delegate.doNeutralClick(dialog);
                }
            }
        });
        return buildDialog(Type.OPTIONALLY_REGISTER, getOnClickDelegate());
    }

    /** Registers the user for a builder's dialog and reports to its finish action. */
    static void register(final AccessDialogBuilder builder) {
        new RegisterAttendeeHelper() {
            @Override
            public void didStart() {
                builder.startProgressDialog();
            }

            @Override
            protected void didFinish() {
                builder.stopProgressDialog();
                if (builder.getFinishAction() != null) {
                    builder.getFinishAction().finishedWithSuccess();
                }
            }

            @Override
            protected void didFail(HubError error) {
                builder.stopProgressDialog();
                if (builder.getFinishAction() != null) {
                    builder.getFinishAction().finishedWithFailure(error);
                }
            }
        }.registerAttendee(true);
    }
}
