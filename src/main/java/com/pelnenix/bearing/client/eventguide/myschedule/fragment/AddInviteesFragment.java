package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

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
 * nor anyone already invited), up to nine invitees in all. "Add" hands the picks to
 * MyScheduleAddController, keyed by attendee oid, which goes back to the appointment.
 */
public class AddInviteesFragment extends Fragment {

    private static final String TAG = AddInviteesFragment.class.getSimpleName();
    static final int MAX_INVITEES = 9;

    private final List<Attendee> attendees = new ArrayList<Attendee>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button addButton = new Button(getActivity());
        addButton.setText(com.pelnenix.bearing.R.string.add_invitees_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSelected();
            }
        });
        layout.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        loadAttendees();
        List<String> names = new ArrayList<String>();
        for (Attendee attendee : attendees) {
            names.add(attendee.displayName());
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.isItemChecked(position) && existingInvitations().size() + listView.getCheckedItemCount() > MAX_INVITEES) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.max_invitees, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return layout;
    }

    private Map<String, JSONObject> existingInvitations() {
        return ((MyScheduleAddController) getActivity()).getInvitations();
    }

    /** The event's attendees who can still be invited, by name. */
    private void loadAttendees() {
        attendees.clear();
        String me = User.getInstance().getIdent();
        List<Attendee> all = SyncObject.findByCriteria(Attendee.class, "ident IS NOT NULL", null, "display_name, last_name, first_name");
        if (all == null) {
            return;
        }
        Map<String, JSONObject> invited = existingInvitations();
        for (Attendee attendee : all) {
            if (!attendee.getIdent().equals(me) && !invited.containsKey(attendee.getOid())) {
                attendees.add(attendee);
            }
        }
    }

    private void addSelected() {
        Map<String, JSONObject> picked = new LinkedHashMap<String, JSONObject>();
        for (int position = 0; position < attendees.size(); position++) {
            if (listView.isItemChecked(position)) {
                Attendee attendee = attendees.get(position);
                try {
                    picked.put(attendee.getOid(), new JSONObject()
                            .put("oid", attendee.getOid())
                            .put("ident", attendee.getIdent())
                            .put("display_name", attendee.displayName()));
                } catch (JSONException e) {
                    CCLogger.error(TAG, "addSelected", "skipped " + attendee.getOid(), e);
                }
            }
        }
        ((MyScheduleAddController) getActivity()).onInvitationsAdded(picked);
    }
}
