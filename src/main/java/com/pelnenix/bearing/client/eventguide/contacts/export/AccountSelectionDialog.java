/*
 * Shows a dialog listing the device accounts passed in its accounts argument, each labelled by
 * name and type, and reports the tapped one to the delegate; with no accounts it shows a message
 * and only a cancel button.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;

/**
 * Lets the user pick the phone account (the Account[] given as the "accounts" argument) that
 * exported contacts are written into, and tells the delegate which one was picked.
 */
public class AccountSelectionDialog extends DialogFragment {

    public interface AccountSelectionDelegate {
        void onSelectAccount(Account selectedAccount);
    }

    /**
     * Not kept in the arguments, so it must be set on each instance; while null, a pick is
     * ignored.
     */
    private AccountSelectionDelegate delegate;

    public void setDelegate(AccountSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Parcelable[] parcelables = getArguments() != null ? getArguments().getParcelableArray("accounts") : null;
        // Missing arguments or a missing array give an empty list, which leads to the no-accounts
        // message.
        final Account[] accounts = new Account[parcelables != null ? parcelables.length : 0];
        String[] labels = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = (Account) parcelables[i];
            labels[i] = accounts[i].name + " (" + accounts[i].type + ")";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.export_select_account_dialog_title)
                .setNegativeButton(android.R.string.cancel, null);
        if (accounts.length == 0) {
            builder.setMessage(R.string.export_select_account_dialog_no_accounts);
        } else {
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delegate != null) {
                        // which is the tapped row's index, and labels were built in the same order
                        // as accounts.
                        delegate.onSelectAccount(accounts[which]);
                    }
                }
            });
        }
        return builder.create();
    }
}
