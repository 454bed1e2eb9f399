/*
 * Builds its whole view in code: a search field, a multiple-choice list and an Add button. Each
 * text change reruns loadAttendees, which asks InvitationListModel for the event's attendees
 * matching the search. It leaves out the oids the hosting activity already holds as invitations
 * and the user's own attendee rows. showAttendees then rebuilds the list and rechecks every row
 * whose oid is in picked. Taps add or remove entries of picked, refusing a pick once existing plus
 * picked invitations reach MAX_INVITEES. The hosting activity must implement
 * MyScheduleAddController, and Add hands it a copy of picked.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.InvitationListModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the organizer of an appointment pick attendees of the event to invite (never themselves,
 * nor anyone already invited), up to nine invitees in all, from the searchable invitation list
 * (InvitationListModel). "Add" hands the picks to MyScheduleAddController, keyed by attendee oid,
 * which goes back to the appointment.
 */
public class AddInviteesFragment extends Fragment {

    private static final String TAG = AddInviteesFragment.class.getSimpleName();
    /**
     * The cap counts the invitations already on the appointment together with the new picks.
     */
    static final int MAX_INVITEES = 9;

    /**
     * Holds the attendees in list order: list position n is attendees.get(n), which the click
     * handler relies on.
     */
    private final List<Attendee> attendees = new ArrayList<Attendee>();
    /** The picks so far, kept across searches. */
    private final Map<String, JSONObject> picked = new LinkedHashMap<String, JSONObject>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText search = new EditText(getActivity());
        search.setHint(R.string.my_schedule_invitees_search_hint);
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including deleting text, rebuilds the list from a new query; picks
                // outside the new results stay in picked.
                showAttendees(s.toString());
            }
        });
        layout.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(getActivity());
        // In multiple choice mode the list flips a row's checked state before it calls the item
        // click listener, so isItemChecked there already reports the new state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Zero height with weight 1 lets the list take whatever space the search field and button
        // leave.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button addButton = new Button(getActivity());
        addButton.setText(com.pelnenix.bearing.R.string.add_invitees_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            // The copy keeps later taps here from changing the map the controller received.
            @Override
            public void onClick(View v) {
                ((MyScheduleAddController) getActivity()).onInvitationsAdded(new LinkedHashMap<String, JSONObject>(picked));
            }
        });
        layout.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Attendee attendee = attendees.get(position);
                // An uncheck simply drops the pick; removing an oid that is not there does
                // nothing.
                if (!listView.isItemChecked(position)) {
                    picked.remove(attendee.getOid());
                } else if (existingInvitations().size() + picked.size() >= MAX_INVITEES) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.max_invitees, Toast.LENGTH_SHORT).show();
                } else {
                    pick(attendee);
                }
            }
        });
        // Fills the list with an empty search before the view is returned.
        showAttendees("");
        return layout;
    }

    /**
     * The activity is cast on every call, so the fragment must be attached. The map's keys are
     * excluded from the list as attendee oids.
     */
    private Map<String, JSONObject> existingInvitations() {
        return ((MyScheduleAddController) getActivity()).getInvitations();
    }

    /** Lists the attendees matching the search, the picked ones checked. */
    private void showAttendees(String search) {
        loadAttendees(search);
        List<String> names = new ArrayList<String>();
        for (Attendee attendee : attendees) {
            names.add(attendee.displayName());
        }
        // A new adapter clears all checks, so the loop after it restores them from picked.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int position = 0; position < attendees.size(); position++) {
            listView.setItemChecked(position, picked.containsKey(attendees.get(position).getOid()));
        }
    }

    /** The event's attendees matching the search who can still be invited (not the user, nor the invited). */
    private void loadAttendees(String search) {
        attendees.clear();
        List<String> excluded = new ArrayList<String>(existingInvitations().keySet());
        // The user's own attendee rows are found by ident and excluded, so the user never appears
        // in the list.
        List<Attendee> me = SyncObject.findByCriteria(Attendee.class, "ident = ?", new String[]{String.valueOf(User.getInstance().getIdent())});
        for (Attendee attendee : me) {
            excluded.add(attendee.getOid());
        }
        InvitationListModel model = new InvitationListModel();
        model.setExclusions(excluded);
        model.setQuery(search);
        model.loadWithMore(false);
        for (int position = 0; position < model.getCount(); position++) {
            Attendee attendee = model.getAttendee(position);
            // Null attendees are skipped, which keeps attendees and the names list the same length
            // and order.
            if (attendee != null) {
                attendees.add(attendee);
            }
        }
        // The cursor is closed once the rows are copied out, since this fragment does not read the
        // model again.
        if (model.hasCursor()) {
            model.closeCursor();
        }
    }

    private void pick(Attendee attendee) {
        try {
            // Each pick stores oid, ident and display name. Putting the same oid again replaces
            // its value but keeps its place in the LinkedHashMap.
            picked.put(attendee.getOid(), new JSONObject()
                    .put("oid", attendee.getOid())
                    .put("ident", attendee.getIdent())
                    .put("display_name", attendee.displayName()));
        } catch (JSONException e) {
            // On a JSONException the attendee is logged and left out of picked.
            CCLogger.error(TAG, "pick", "skipped " + attendee.getOid(), e);
        }
    }
}
