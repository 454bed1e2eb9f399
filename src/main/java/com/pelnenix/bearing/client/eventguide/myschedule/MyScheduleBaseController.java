/*
 * Provides the shared base for the schedule screens. It sends resource lookups through the event
 * database context, colours the action bar from those resources and, on phones, shows the selected
 * event's icon as the home button. onCreate restores the active event and onSaveInstanceState
 * writes it back, both through ActiveEventHelper, which reads and sets it with getActiveEvent and
 * setActiveEvent. Subclasses share an invitations map keyed by invitee id, which initInviteesList
 * fills from the intent's schedule item.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class MyScheduleBaseController extends AViewController implements ActiveEventHelper.IActiveEventContext, InvitationListContainer {
    // Active event for use if it was passed into this controller
    protected Event event;
    /**
     * Keyed by invitee id. removeInvitation deletes by that key and initInviteesList adds to it,
     * so the map stays empty until that method runs.
     */
    protected Map<String,JSONObject> invitations = new HashMap<String,JSONObject>();

    @Override
    public Resources getResources() {
        // Every resource lookup in this class goes through the event context. The ResourceProxy
        // casts below throw ClassCastException if this returns any other Resources type.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    public int getActionBarBackgroundColor() {
        return ((ResourceProxy) getResources()).getColor(R.color.nav_bar_background);
    }

    @Override
    public int getActionBarTitleColor() {
        return ((ResourceProxy) getResources()).getColor(R.color.nav_bar_text);
    }

    @Override
    protected Drawable getHomeButtonDrawable() {
        Drawable retDrawable;

        // If there's a selected event and we're not in a tablet mode, get the event icon.
        Event event = Event.getSelectedEvent();
        // Tablets, and the case with no selected event, fall back to the default home drawable
        // from the superclass.
        if (event != null && !ApplicationDelegate.isTablet()) {

            // Get and return the event icon.
            ILoadable drawableParameter = event.getEventIcon();
            retDrawable = ((ResourceProxy) getResources()).getDrawable(drawableParameter, null);
        } else {
            retDrawable = super.getHomeButtonDrawable();
        }
        return retDrawable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ApplicationDelegate.isTablet()) {
            // On tablets the action bar icon is left untouched.
            getSupportActionBar().setIcon(getHomeButtonDrawable());
        }
        // Runs after super.onCreate. The helper fills the event through setActiveEvent from either
        // the saved state or the intent.
        ActiveEventHelper.initActiveEvent(savedInstanceState,getIntent(), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setTheme(R.style.cc_Bearing_EventGuide);

        // Invalidate the options menu to force a reload.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here so that the initActiveEvent call in onCreate can restore the same event
        // after recreation.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Map<String,JSONObject> getInvitations() {
        return invitations;
    }

    @Override
    public void removeInvitation(String inviteeId) {
        invitations.remove(inviteeId);
    }

    public void showUpButton(boolean value) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(value);
    }

    // Initialize the invitees map from the ScheduleItem passed in the intent extras.
    protected void initInviteesList() {
        ScheduleItem item = getIntent().getExtras().getParcelable("schedule_item");

        // Item should never be null, but just in case
        if (item != null) {
            // An invitee id that is already in the map has its entry overwritten.
            invitations.putAll(item.getInvitees());
        }
    }

    // ActiveEventHelper.IActiveEventContext implementation
    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
