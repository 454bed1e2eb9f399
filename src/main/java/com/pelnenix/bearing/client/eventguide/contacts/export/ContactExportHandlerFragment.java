/*
 * Drives the export of one contact through a chain of dialogs. doExport offers the accounts from
 * ContactsAPIHandler in an AccountSelectionDialog, onSelectAccount stores the chosen account and
 * asks for confirmation, and a positive click exports the contact whose oid is in the fragment's
 * "oid" argument. contactExportStage is the state shared between these steps and the single click
 * listener class, telling it which dialog is being answered. A DuplicateContactException moves to
 * FoundDuplicate and shows a second dialog, whose positive click retries the export with an extra
 * true flag. Every dialog uses one tag, so after recreation onActivityCreated can find whichever
 * one is showing and reconnect it.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class ContactExportHandlerFragment extends Fragment implements AccountSelectionDialog.AccountSelectionDelegate {

    public static final String TAG = ContactExportHandlerFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;

    /**
     * One tag for all three dialogs, so a single findFragmentByTag lookup in onActivityCreated
     * finds whichever dialog is on screen.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    /**
     * Read by doPositiveClick to tell which dialog was confirmed; a negative click sets
     * ExportCancelled, after which positive clicks on this listener do nothing.
     */
    private ContactExportStage contactExportStage = ContactExportStage.SelectAccount;
    private ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
    /**
     * Null until onSelectAccount runs; it is passed unchecked to both export calls.
     */
    private Account selectedAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes preserves contactExportStage and
        // selectedAccount, while the dialog fragments are rebuilt and need their delegates set
        // again.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(ALERT_DIALOG_TAG);

        if (DEBUG) {
            CCLogger.log(TAG, "onActivityCreated", String.format("dialog = %s", dialog));
        }

        // A restored dialog has no delegate, so the matching listener is attached again according
        // to its type.
        if (dialog instanceof AlertDialogFragment) {
            ((AlertDialogFragment)dialog).setDelegate(new ContactExportDialogOnClickListener());
        } else if (dialog instanceof AccountSelectionDialog) {
            ((AccountSelectionDialog)dialog).setDelegate(this);
        }
    }

    public void doExport() {

        Account[] accounts = contactsAPIHandler.getAccounts();

        AccountSelectionDialog accountSelectionDialog = new AccountSelectionDialog();
        accountSelectionDialog.setDelegate(this);

        Bundle args = new Bundle();
        // The accounts travel to the dialog as the "accounts" argument.
        args.putParcelableArray("accounts", accounts);

        accountSelectionDialog.setArguments(args);
        accountSelectionDialog.show(getFragmentManager(), ALERT_DIALOG_TAG);

        // Resetting the stage lets a new export start cleanly after an earlier one was completed
        // or cancelled.
        contactExportStage = ContactExportStage.SelectAccount;
    }

    private void showDuplicateContactDialog() {
        AlertDialogFragment newFragment =
                AlertDialogFragment.buildDialog(R.string.contact_export_duplicate_contact_dialog_title,
                        R.string.contact_export_duplicate_contact_dialog_message,
                        R.string.contact_export_duplicate_contact_dialog_positive_button,
                        R.string.contact_export_duplicate_contact_dialog_negative_button,
                        new ContactExportDialogOnClickListener());

        newFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    @Override
    public void onSelectAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;

        showConfirmSelectionDialog();
        contactExportStage = ContactExportStage.ConfirmAccount;
    }

    private void showConfirmSelectionDialog() {
        AlertDialogFragment newFragment =
                AlertDialogFragment.buildDialog(R.string.contact_export_confirm_account_dialog_title,
                        R.string.contact_export_confirm_account_dialog_message,
                        R.string.contact_export_confirm_account_dialog_positive_button,
                        R.string.contact_export_confirm_account_dialog_negative_button,
                        new ContactExportDialogOnClickListener());

        newFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    /**
     * Returns null when there are no arguments; that null is still wrapped into the one-element
     * oid array sent to export.
     */
    private String getSelectedContactOid() {
        if (getArguments() == null) return null;

        return getArguments().getString("oid");
    }

    public static enum ContactExportStage {
        SelectAccount,
        ConfirmAccount,
        Export,
        FoundDuplicate,
        ExportComplete,
        ExportCancelled
    }

    private class ContactExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {
        @Override
        public void doPositiveClick(AlertDialogFragment dialog) {
            // ConfirmAccount is the only stage that starts a first export attempt; the stage
            // becomes Export before the call.
            if (contactExportStage == ContactExportStage.ConfirmAccount) {
                contactExportStage = ContactExportStage.Export;

                try {
                    contactsAPIHandler.exportContacts(getActivity(), selectedAccount, new String[]{getSelectedContactOid()});

                    Toast toast = Toast.makeText(getActivity(), R.string.contact_export_success_toast ,Toast.LENGTH_SHORT);
                    toast.show();

                    contactExportStage = ContactExportStage.ExportComplete;
                    AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 1);
                } catch (DuplicateContactException e) {
                    showDuplicateContactDialog();

                    contactExportStage = ContactExportStage.FoundDuplicate;
                } catch (ContactExportException e) {
                    // On this failure the stage stays Export, so later positive clicks match
                    // neither branch.
                    AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 1);

                    Toast toast = Toast.makeText(getActivity(), R.string.contact_export_failure_toast ,Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else if (contactExportStage == ContactExportStage.FoundDuplicate) {

                try {
                    contactsAPIHandler.exportContacts(getActivity(), selectedAccount, true, new String[]{getSelectedContactOid()});

                    Toast toast = Toast.makeText(getActivity(), R.string.contact_export_success_toast ,Toast.LENGTH_SHORT);
                    toast.show();

                    contactExportStage = ContactExportStage.ExportComplete;
                    AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 1);
                } catch (ContactExportException e) {
                    AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 1);

                    Toast toast = Toast.makeText(getActivity(), R.string.contact_export_failure_toast, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }

        @Override
        public void doNegativeClick(AlertDialogFragment dialog) {
            // Any negative click, from either dialog, ends the flow.
            contactExportStage = ContactExportStage.ExportCancelled;
        }
    }
}
