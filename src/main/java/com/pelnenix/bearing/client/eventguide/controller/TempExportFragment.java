/*
 * Lists every Contact returned by SyncObject.allObjectsOfClass as a multiple-choice list, each row
 * showing the display name and display email. Tapping a row toggles that contact in a
 * ContactDuplicateMultiSelectHandler. The row's checked state is then set from whether the handler
 * holds the contact. Rows are matched to contacts by position in a freshly loaded list, so both
 * loads must return contacts in the same order.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.ContactDuplicateMultiSelectHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempExportFragment extends ListFragment {

    private ContactDuplicateMultiSelectHandler selectHandler;
    private ArrayList<HashMap<String, String>> mockData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_list_duplicate_layout, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Multiple choice lets several rows stay checked at once, and unfocusable items let row
        // clicks reach onListItemClick.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mockData = new ArrayList<HashMap<String, String>>();
        List<Contact> contacts = SyncObject.allObjectsOfClass(Contact.class);

        for (Contact contact : contacts) {
            // Each contact becomes one map whose "title" and "subtitle" keys the adapter binds to
            // the title and subtitle views.
            Map<String, String> counter = new HashMap<String, String>();
            counter.put("title", contact.displayName());
            counter.put("subtitle", contact.getDisplayEmail());
            mockData.add((HashMap<String, String>) counter);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), mockData, R.layout.list_item_contact_duplicate,
                    new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle});

        selectHandler = new ContactDuplicateMultiSelectHandler();

        // The adapter is set in onCreate, before the list view exists; ListFragment attaches it
        // once the view is created.
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        List<Contact> contacts = SyncObject.allObjectsOfClass(Contact.class);
        // position indexes this new list the same way it indexed the list the adapter was built
        // from.
        Contact contact = contacts.get(position);

        // Toggle the selection
        selectHandler.toggleSelection(contact);
        // The checked state comes from the handler after the toggle, so the row always reflects
        // the selection that the handler holds.
        final boolean checked = selectHandler.containsItem(contact);
        l.setItemChecked(position, checked);
    }
}
