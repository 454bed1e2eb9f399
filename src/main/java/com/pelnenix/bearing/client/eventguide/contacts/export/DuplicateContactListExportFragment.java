/*
 * Lists the contacts that an export found already present in the chosen account and lets the user
 * pick which to write anyway. onCreate reads the account and the two oid lists from the nested
 * page data and makes the multi-select handler that holds the picks; onViewCreated builds the list
 * from the duplicate oids and wires the buttons. Each row tap toggles a pick in the handler, and
 * when the handler reports it through onToggleSelection the confirm button is relabelled. The
 * confirm button asks the handler to confirm, and onConfirmAction then runs the export with
 * duplicates allowed.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactDuplicateMultiSelectHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * nx://duplicateContactExport, opened by ContactListExportFragment when some of the contacts to
 * export are already in the chosen account. Its page data holds "selectedAccount", "duplicateOids"
 * and "selectedOids". The duplicates are listed; the user picks the ones to export anyway, and the
 * confirm button exports those together with the selected contacts that were not duplicates.
 */
public class DuplicateContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {

    private static final String TAG = DuplicateContactListExportFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;

    private ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
    private ContactDuplicateMultiSelectHandler selectHandler;
    /**
     * Parallel to the list rows: a contact is added only together with its row, so list position i
     * is duplicates.get(i).
     */
    private final List<Contact> duplicates = new ArrayList<Contact>();
    private Account selectedAccount;
    /**
     * The oids found as duplicates and all oids chosen on the export screen; either may be null
     * when the page data is missing.
     */
    private ArrayList<String> duplicateOids;
    private ArrayList<String> selectedOids;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page data sits under com.pelnenix.extraData in the arguments. Without it all three
        // fields stay null: the list is empty, and confirming exports nothing and shows the
        // not-selected toast.
        Bundle pageData = getArguments() != null ? (Bundle) getArguments().getParcelable("com.pelnenix.extraData") : null;
        if (pageData != null) {
            selectedAccount = pageData.getParcelable("selectedAccount");
            duplicateOids = pageData.getStringArrayList("duplicateOids");
            selectedOids = pageData.getStringArrayList("selectedOids");
        }

        selectHandler = new ContactDuplicateMultiSelectHandler();
        selectHandler.setCallback(this);

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("selectedAccount = %s, duplicateOids = %s, selectedOids = %s",
                    selectedAccount, duplicateOids, selectedOids));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_contacts_export_duplicates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Multiple choice lets the check marks set in onListItemClick show, and unfocusable items
        // keep row taps reaching onListItemClick.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);

        // Reads the fields filled in onCreate rather than these arguments, so it must come after
        // onCreate.
        setupDataSource(getArguments());

        StyledButton confirmButton = (StyledButton) view.findViewById(R.id.cc_my_contacts_export_confirm_button);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHandler.confirmListSelection();
            }
        });
        StyledButton cancelButton = (StyledButton) view.findViewById(R.id.cc_my_contacts_export_cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only this screen; nothing is exported.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Needs the view, since it finds the button through getView; with nothing picked yet it
        // shows the skip label.
        resetSelectionCount();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.contact_export_duplicates_title));
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        duplicates.clear();
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        if (duplicateOids != null) {
            for (String oid : duplicateOids) {
                // Oids without a stored contact are left out of both the rows and duplicates.
                Contact contact = SyncObject.findFirstByOid(Contact.class, oid);
                if (contact != null) {
                    duplicates.add(contact);
                    HashMap<String, String> row = new HashMap<String, String>();
                    row.put("title", contact.displayName());
                    row.put("subtitle", contact.getDisplayEmail());
                    rows.add(row);
                }
            }
        }
        setListAdapter(new SimpleAdapter(getActivity(), rows, R.layout.list_item_contact_duplicate,
                new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle}));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes duplicates, whose order matches the rows built in setupDataSource.
        Contact contact = duplicates.get(position);
        selectHandler.toggleSelection(contact);
        // The row's check mark follows the handler's state.
        l.setItemChecked(position, selectHandler.containsItem(contact));
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // Relabels the confirm button with the new pick count.
        resetSelectionCount();
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        exportContacts();
    }

    /**
     * Writes the selected contacts that were not duplicates and the duplicates picked here, with
     * duplicates allowed, then returns to the contacts list.
     */
    protected void exportContacts() {
        List<String> toExport = new ArrayList<String>();
        if (selectedOids != null) {
            for (String oid : selectedOids) {
                // A selected oid that was a duplicate is only exported when picked here. E.g.
                // selected a, b, c with duplicates b and c and only c picked: a is added here and
                // c below, so a and c are written.
                if (duplicateOids == null || !duplicateOids.contains(oid)) {
                    toExport.add(oid);
                }
            }
        }
        for (Contact contact : selectHandler.getSelectedItems()) {
            toExport.add(contact.getOid());
        }

        // Happens when every selected contact was a duplicate and none was picked; the screen
        // stays open.
        if (toExport.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Duplicates are allowed because the user has just chosen them; a null account still
            // fails with ContactExportException.
            contactsAPIHandler.exportContacts(getActivity(), selectedAccount, true, toExport.toArray(new String[toExport.size()]));
            Toast.makeText(getActivity(), R.string.contact_export_success_toast, Toast.LENGTH_SHORT).show();
            // Logs the number of contacts written.
            AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_MY_CONTACTS, toExport.size());
            // Leaves the export screen as well, as a successful export from there does.
            getActivity().getSupportFragmentManager().popBackStack("nx://contactExport", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (ContactExportException e) {
            // The screen stays open after a failure, so the export can be tried again.
            CCLogger.error(TAG, "exportContacts", "Encountered exception while exporting contacts: " + e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.contact_export_failure_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void resetSelectionCount() {
        StyledButton confirmButton = (StyledButton) getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        // The number of duplicates picked here, not the total to be exported.
        int selectionCount = selectHandler.size();
        // With no duplicate picked only the other contacts are exported.
        if (selectionCount == 0) {
            confirmButton.setText(getString(R.string.contact_export_duplicates_skip_button));
        } else {
            // The label's format string takes the pick count.
            confirmButton.setText(getString(R.string.contact_export_selected_confirm_button, selectionCount));
        }
    }
}
