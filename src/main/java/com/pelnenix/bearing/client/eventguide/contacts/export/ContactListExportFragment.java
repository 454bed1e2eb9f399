/*
 * Lists the user's confirmed contacts in a multiple-choice list and exports either the checked
 * ones or, when none are checked, every loaded contact, to an account passed in through the
 * "com.pelnenix.extraData" argument bundle. List clicks toggle items in a
 * ContactExportListItemSelectionHandler, and the confirm button text shows how many are selected.
 * The confirm button runs doExport, which checks the account and the selection and then shows a
 * confirmation dialog. A positive click either hands the confirmation to the selection handler,
 * whose onConfirmAction callback exports, or calls exportContacts directly when nothing is
 * checked. The model and the selection handler are saved as parcelables and restored on
 * recreation.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactExportListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledButton;
import com.pelnenix.view.util.AnimationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {

    private static final String TAG = ContactListExportFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;

    /**
     * Shared by showConfirmSelectionDialog and restoreContactExportHandler so the dialog can be
     * found again after recreation.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    /**
     * The same instance that ran the export is asked for getDuplicates in
     * showDuplicateContactView.
     */
    private ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
    private ContactExportListItemSelectionHandler exportSelectionHandler;
    private ContactsModel model;
    /**
     * Null when the arguments carry no account; doExport stops with a toast in that case.
     */
    private Account selectedAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the "com.pelnenix.extraData" bundle in the arguments. It may be null;
        // doExport refuses to continue without it.
        selectedAccount = getSelectedAccount();

        // Created here, before onViewCreated, so resetSelectionCount and onListItemClick always
        // find a handler.
        if (savedInstanceState != null) {
            exportSelectionHandler =
                    (ContactExportListItemSelectionHandler)savedInstanceState.getParcelable("export_selection");
        } else {
            exportSelectionHandler = new ContactExportListItemSelectionHandler();
        }

        // Set in both branches, so a handler restored from the parcel also reports back to this
        // fragment instance.
        exportSelectionHandler.setCallback(this);

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("selectedAccount = %s", selectedAccount));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // relink the delegate of a dialog that survived recreation
        restoreContactExportHandler(savedInstanceState);
    }

    private void restoreContactExportHandler(Bundle state) {
        if (getActivity() == null) return;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(ALERT_DIALOG_TAG);

        // Only an AlertDialogFragment is reconnected, and it gets a fresh
        // ExportDialogOnClickListener because the old listener belonged to the destroyed instance.
        if (dialog == null || !(dialog instanceof AlertDialogFragment)) return;

        AlertDialogFragment fragment = (AlertDialogFragment)dialog;
        fragment.setDelegate(new ExportDialogOnClickListener());
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(getString(R.string.cc_contacts));
        logMetricPageView();
        // Blank until setNoDataResourceForModel supplies the real empty-list text.
        setNoDataMessage(android.R.id.empty, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_contacts_export_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Assumes the host activity is an EventGuideController; any other host fails with a
        // ClassCastException.
        EventGuideController guideController = (EventGuideController) getActivity();
        guideController.stopBanners();

        // The button bar slides in only on first creation, not when the view is rebuilt from saved
        // state.
        if (savedState == null) {
            animateButtonBar();
        }

        // Multiple choice lets onListItemClick mirror the handler's selection with setItemChecked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);

        setupDataSource(savedState);

        final StyledButton confirmButton = (StyledButton)view.findViewById(R.id.cc_my_contacts_export_confirm_button);

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doExport();
                }
            });

            // Sets the button text right away, so a restored selection shows its count before any
            // new click.
            resetSelectionCount();

            final StyledButton cancelButton = (StyledButton)view.findViewById(R.id.cc_my_contacts_export_cancel_button);

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToContactsList();
                    }
                });
            }
        }
    }

    protected void returnToContactsList() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void doExport() {
        if (selectedAccount == null) {
            Toast toast = Toast.makeText(getActivity(), R.string.contact_export_select_account_not_selected, Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        List<String> selectedContactOids = getSelectedContactOids();

        // Empty only when there is nothing to export at all, because getSelectedContactOids falls
        // back to all model data when nothing is checked.
        if (selectedContactOids == null || selectedContactOids.isEmpty()) {

            Toast toast = Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The count is the number of oids to export. With nothing checked it is the full list
            // size, which picks the plural form of the title.
            showConfirmSelectionDialog(selectedContactOids.size());
        }
    }

    protected void exportContacts() {
        // The dialog callback can arrive after the fragment is detached, when getActivity and the
        // fragment manager are no longer usable.
        if (isDetached()) {
            CCLogger.error(TAG, "exportContacts: called to export contacts but fragment is detached!");
            return;
        }

        // The selection is read again at confirm time, not taken from the count shown in the
        // dialog.
        List<String> selectedContactOids = getSelectedContactOids();

        try {
            if (selectedContactOids != null && !selectedContactOids.isEmpty()) {

                String[] contactOidsArray = new String[selectedContactOids.size()];
                selectedContactOids.toArray(contactOidsArray);

                contactsAPIHandler.exportContacts(getActivity(), selectedAccount, contactOidsArray);

                Toast toast = Toast.makeText(getActivity(), R.string.contact_export_success_toast, Toast.LENGTH_SHORT);
                toast.show();

                AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_MY_CONTACTS, selectedContactOids.size());

                // Leaves this screen only on success; on failure the user stays with the selection
                // intact.
                returnToContactsList();
            } else {
                Toast toast = Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT);
                toast.show();
            }
         } catch (DuplicateContactException e) {
            showDuplicateContactView();
        } catch (ContactExportException e) {
            showFailureMessage();
            String errorMessage =
                    String.format("Encountered exception while exporting contacts. contact count = %s. Error message = %s",
                            selectedContactOids.size(),
                            e.getMessage());

            CCLogger.error(TAG, "exportContacts", errorMessage, e);

            ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class,
                    new Exception(errorMessage, e));
        }
    }

    protected void showFailureMessage() {
        Toast toast = Toast.makeText(getActivity(),
                R.string.contact_export_failure_toast,
                Toast.LENGTH_SHORT);

        toast.show();
    }

    private void showConfirmSelectionDialog(int selectionCount) {
        if (DEBUG) {
            CCLogger.log(TAG, "showConfirmSelectionDialog", String.format("selectionCount = %s", selectionCount));
        }

        AlertDialogFragment newFragment =
                AlertDialogFragment.buildDialog(getResources().getQuantityString(R.plurals.contact_export_multiple_confirm_account_dialog_title, selectionCount, selectionCount),
                        getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_message),
                        getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_positive_button),
                        getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_negative_button),
                        new ExportDialogOnClickListener());

        // Uses a custom title layout, presumably to fit the longer plural title.
        newFragment.setCustomTitleView(R.layout._long_dialog_title);
        newFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    private void showDuplicateContactView() {
        Bundle args = new Bundle();
        args.putParcelable("selectedAccount", selectedAccount);
        // getSelectedContactOids returns an ArrayList or null, so its cast holds. The duplicate
        // page receives the account, the duplicate oids and the full selection.
        args.putStringArrayList("duplicateOids", (ArrayList)contactsAPIHandler.getDuplicates());
        args.putStringArrayList("selectedOids", (ArrayList)getSelectedContactOids());

        Navigator.getInstance().openUrl("nx://duplicateContactExport",
                getActivity(),
                -1,
                args);
    }

    /**
     * Uses the checked items, or every item in the model when none are checked. For example, 3
     * checked out of 10 loaded gives 3 oids, and none checked gives up to 10.
     */
    private List<String> getSelectedContactOids() {
        Collection<IContactItem> contactItems;

        if (exportSelectionHandler.isEmpty()) {
            contactItems = model.getData();
        } else {
            contactItems = exportSelectionHandler.getSelectedItems();
        }

        if (DEBUG) {
            CCLogger.log(TAG, "getSelectedContactOids", String.format("queue size = %s", contactItems != null ? contactItems.size() : "NULL"));
        }

        return getContactOids(contactItems);
    }

    protected List<String> getContactOids(Collection<IContactItem> items) {
        // Returns null rather than an empty list, so callers check for both.
        if (items == null || items.isEmpty()) return null;

        List<String> contactOids = new ArrayList<String>();

        for (IContactItem item : items) {
            // Items that are not a ContactItem are skipped, so the result can be shorter than the
            // input or even empty.
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem)item;

                contactOids.add(contactItem.getContact().getOid());
            }
        }

        return contactOids;
    }

    @Override
    public void setNoDataResourceForModel(IModel model) {
        setNoDataMessage(android.R.id.empty,  getString(R.string.my_contacts_export_no_contacts));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in setupDataSource and onCreate respectively.
        outState.putParcelable("model", model);
        outState.putParcelable("export_selection", exportSelectionHandler);

        super.onSaveInstanceState(outState);
    }

    private Account getSelectedAccount() {
        Account selectedAccount = null;

        if (getArguments() != null &&
                getArguments().containsKey("com.pelnenix.extraData")) {

            Bundle pageData = getArguments().getParcelable("com.pelnenix.extraData");
            // Assumes the extraData parcelable is a non-null Bundle once its key is present.
            if (pageData.containsKey("selectedAccount")) {

                selectedAccount = pageData.getParcelable("selectedAccount");
            }
        }

        return selectedAccount;
    }

    @Override
    public void setupDataSourceWithParameters() {
    }

    @Override
    protected void setupDataSource(Bundle savedState) {
        if (DEBUG) {
            CCLogger.log(TAG, "setupDataSource", String.format("intentExtras = %s", savedState));
        }

        // A restored model keeps its state, but its flags and delegate are set again below.
        if (savedState != null) {
            model = (ContactsModel) savedState.getParcelable("model");
        } else {
            model = new ContactsModel();
        }

        // Only confirmed contacts are exported, not pending ones.
        model.setLoadConfirmedContacts(true);
        model.setLoadPendingContacts(false);

        ImageBinder containerImageBinder = new ContactImageBinder(R.id.list_item_async_image);

        model.addDelegate(new IModelDelegate() {

            @Override
            public IModel getModel() {
                return model;
            }

            @Override
            public void modelDidStartLoad(IModel model) {
                // Clears the empty-view text while loading so no stale message shows.
                setNoDataMessage(android.R.id.empty, null);
            }

            @Override
            public void modelDidFinishLoad(IModel model) {
            }

            @Override
            public void modelDidFailLoadWithError(IModel model, String error) {
            }

            @Override
            public void modelDidCancelLoad(IModel model) {
            }

            @Override
            public void modelDidChange(IModel model) {
            }
        });

        ContactsExportDataSourceAdapter contactsDataSourceAdapter = new ContactsExportDataSourceAdapter(getActivity(), containerImageBinder);

        BitmapHandlerFactory factory = new BitmapHandlerFactory(getActivity());
        factory.setDefaultLoadable(R.drawable.ic_list_contact);
        contactsDataSourceAdapter.setHandler(factory.getListBitmapHandler());
        contactsDataSourceAdapter.setModel(model);
        contactsDataSourceAdapter.setDelegate(this);
        setListAdapter(contactsDataSourceAdapter);
        // The load starts only after the adapter is attached, so the first results reach the list.
        model.loadWithMore(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick", String.format("registered click : %s", position));
        }

        // The list position is used directly as the model index.
        IContactItem item = model.getItem(position);

        exportSelectionHandler.toggleSelection(item);

        // Membership is read back after the toggle so the list's check mark matches the handler
        // state exactly.
        boolean checked = exportSelectionHandler.containsItem(item);

        l.setItemChecked(position, checked);
    }

    public void logMetricPageView() {
        if (getActivity() != null && getActivity().getTitle() != null) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        AnalyticsEngine.pageViewed( TrackedActionType.EVENT_PAGE_VIEWED,
                                    TrackedParameterType.VIEW_TYPE_LIST,
                                    null,
                                    getArguments(),
                                    getMetricsStringValues());
    }

    private void animateButtonBar() {
        View buttonLayout = getView().findViewById(R.id.cc_my_contacts_export_button_container);

        // The listener only clears the animation when it ends, which detaches it from the button
        // bar.
        Animation animation = AnimationUtil.getSlideUpAnimation(new SlideUpAnimationListener(buttonLayout));
        buttonLayout.setAnimation(animation);
    }

    private static class SlideUpAnimationListener implements Animation.AnimationListener {

        private View layout;

        public SlideUpAnimationListener(View layout) {
            this.layout = layout;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            layout.clearAnimation();
        }
    }

    private class ExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {
        @Override
        public void doPositiveClick(AlertDialogFragment dialog) {

            // With items checked, the selection handler confirms and its onConfirmAction callback
            // exports. With none checked, every loaded contact is exported directly.
            if (exportSelectionHandler.size() > 0) {
                exportSelectionHandler.confirmListSelection();
            } else {
                exportContacts();
            }
        }
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        exportContacts();
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        resetSelectionCount();
    }

    private void resetSelectionCount() {

        int selectionCount = exportSelectionHandler.size();

        if (DEBUG) {
            CCLogger.log(TAG, "resetSelectionCount", String.format("selection count = %s", selectionCount));
        }

        final StyledButton confirmButton =
                (StyledButton)getView().findViewById(R.id.cc_my_contacts_export_confirm_button);

        if (confirmButton != null) {

            // Zero means export all, so the button shows the export-all label; otherwise the label
            // includes the count, for example 3 for three checked contacts.
            if (selectionCount == 0) {
                confirmButton.setText(getResources().getString(R.string.contact_export_all_confirm_button));
            } else {
                confirmButton.setText(getResources().getString(R.string.contact_export_selected_confirm_button, selectionCount));
            }
        }
    }
}
