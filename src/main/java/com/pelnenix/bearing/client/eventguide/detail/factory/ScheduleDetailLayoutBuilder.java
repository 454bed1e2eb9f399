/*
 * Loads one ScheduleItem by oid into _dataObject, and loadCard fills the detail layout from it. It
 * sets the title and the formatted time span itself, then hands the place, notes, schedule and
 * reminder buttons to the hosting OnBuildCallback. loadAppointment follows and starts background
 * tasks for the status button and, when there are invitations, for the invitee rows.
 * initModelObject has to run before loadCard, since every getter and loadCard return early or null
 * while no entry is loaded.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitationListContainer;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.StatusButtonInitTask;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the detail screen for one entry of my schedule: time, place and note, with the schedule
 * and reminder buttons. An appointment (an entry with an organizer) also shows the user's answer
 * as a status button and the list of invitees with theirs.
 */
public class ScheduleDetailLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = ScheduleDetailLayoutBuilder.class.getSimpleName();

    /**
     * Null until initModelObject runs and again after resetModelObject; each getter checks it
     * before use.
     */
    private ScheduleItem _dataObject;

    public ScheduleDetailLayoutBuilder() {
        super();
    }

    public ScheduleDetailLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_schedule_item;
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public void resetModelObject() {
        _dataObject = null;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        // The cast relies on findFirstByOid with ScheduleItem.class yielding a ScheduleItem or
        // null.
        _dataObject = (ScheduleItem) SyncObject.findFirstByOid(ScheduleItem.class, oid);
        return _dataObject;
    }

    @Override
    public String getDetailTextForModelObject() {
        return _dataObject == null ? null : _dataObject.getNote();
    }

    @Override
    public String getCardTitle() {
        return _dataObject == null ? null : _dataObject.getName();
    }

    @Override
    protected void loadCard() {
        // With no loaded entry the layout is left untouched rather than filled with blanks.
        if (_dataObject == null) {
            return;
        }
        try {
            View view = getDetailViewSafely();
            OnBuildCallback fragment = getDetailFragmentSafely();

            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            // getAsBoolean may give null for a missing flag; Boolean.TRUE.equals counts that as
            // not all-day instead of throwing on unboxing.
            String time = ActivityLayoutBuilder.formatTimeSpan(_dataObject.getStartDatetime(), _dataObject.getEndDatetime(),
                    Boolean.TRUE.equals(_dataObject.getAsBoolean("is_all_day")));
            subtitle.setText(time);
            // An empty time span hides the subtitle so no blank line takes space.
            subtitle.setVisibility(StringUtility.isNullOrEmpty(time) ? View.GONE : View.VISIBLE);

            // An entry backed by a session links its place to the map; a custom entry only names it.
            Activity activity = _dataObject.getBackingActivity();
            // The location oid is null for an entry with no backing session, so only the entry's
            // own place name is passed.
            fragment.setupLocationLabel(activity == null ? null : activity.getLocationOid(), _dataObject.getLocation());
            fragment.setupNotes();
            fragment.setupSchedulableButton();
            // Only an entry with a start time gets the reminder button; without one the alarm view
            // is hidden instead.
            if (_dataObject.getStartDatetime() != null) {
                fragment.setupRemindableButton(_dataObject);
            } else {
                view.findViewById(R.id.cc_event_compass_list_alarm).setVisibility(View.GONE);
            }

            // Runs last, after the fixed fields, and needs the same view to find the appointment
            // widgets.
            loadAppointment(view);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", e.getMessage()));
        }
    }

    /**
     * The status button hides itself for an entry without an organizer. The invitees come from the
     * hosting screen when it holds them (MyScheduleItemController), otherwise from the database.
     */
    private void loadAppointment(View view) {
        // Null when the view's context is not an Activity; both tasks then receive null, and no
        // host invitations are used.
        android.app.Activity activity = view.getContext() instanceof android.app.Activity ? (android.app.Activity) view.getContext() : null;
        LinearLayout statusButton = (LinearLayout) view.findViewById(R.id.cc_event_guide_detail_appointment_status);
        LinearLayout inviteesList = (LinearLayout) view.findViewById(R.id.cc_event_guide_detail_invitees_list);
        View inviteesHeader = view.findViewById(R.id.cc_event_guide_detail_invitees_section_header);

        new StatusButtonInitTask(_dataObject, statusButton, activity).execute();

        // Clears rows from an earlier load so that a rebuild does not duplicate invitees.
        inviteesList.removeAllViews();
        Map<String, JSONObject> invitations = null;
        // Without an organizer invitations stays null, so the header and list are hidden and no
        // task starts.
        if (_dataObject.getOrganizer() != null) {
            // Host invitations win over the entry's own. For example, with an organizer and a host
            // holding an empty map, hasInvitees is false and both views go GONE.
            invitations = activity instanceof InvitationListContainer ? ((InvitationListContainer) activity).getInvitations() : _dataObject.getInvitees();
        }
        boolean hasInvitees = invitations != null && !invitations.isEmpty();
        inviteesHeader.setVisibility(hasInvitees ? View.VISIBLE : View.GONE);
        inviteesList.setVisibility(hasInvitees ? View.VISIBLE : View.GONE);
        if (hasInvitees) {
            new InviteeListUpdateTask(getLayoutInflater(), _dataObject, inviteesList, activity, invitations).execute();
        }
    }

    @Override
    protected void loadRelatedObjects() {
        // A schedule entry has no related objects; those of its session show on the session's page.
    }

    /**
     * Lets Android rebuild this builder from a Parcel through the Parcel constructor, which passes
     * it to DetailLayoutBuilder.
     */
    public static final Parcelable.Creator<ScheduleDetailLayoutBuilder> CREATOR = new Parcelable.Creator<ScheduleDetailLayoutBuilder>() {
        @Override
        public ScheduleDetailLayoutBuilder createFromParcel(Parcel in) {
            return new ScheduleDetailLayoutBuilder(in);
        }

        @Override
        public ScheduleDetailLayoutBuilder[] newArray(int size) {
            return new ScheduleDetailLayoutBuilder[size];
        }
    };
}
