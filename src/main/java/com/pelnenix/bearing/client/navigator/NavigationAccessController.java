package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Decides whether the user may open a page. Inside an event, pages about other attendees need a
 * signed-in user on the event's attendee list: the attendee list itself offers to join it, the
 * other attendee pages (messages, contacts) require it, and an invite-only event lets in only the
 * users it invited. The badge, and a home-screen button that asks for it (requires_login), need a
 * sign-in; a button may also ask for an attendee (requires_attendee). Users the event removed are
 * kept from all of these. The pages the hub serves need a network.
 */
public class NavigationAccessController {
    private static final String TAG = NavigationAccessController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ACCESS_HANDLER;

    /** What the user must do before seeing a page. */
    public enum AuthenticationAction {
        PROCEED_TO_CONTENT,
        OPTIONALLY_REGISTER_TO_PROCEED,
        MUST_LOGIN_TO_PROCEED,
        MUST_REGISTER_TO_PROCEED,
        MUST_BE_INVITED_TO_PROCEED,
        REMOVED_FROM_EVENT
    }

    /** Pages only attendees may use. */
    static final String[] ATTENDEE_PAGES = {"nx://sendMessage", "nx://inbox", "nx://contacts"};
    /** Pages of a signed-in user (the badge), kept from users removed from the event. */
    static final String[] LOGIN_PAGES = {"nx://myBadge"};
    /** Pages open to any signed-in user, who is asked (once) to join the attendee list. */
    static final String[] OPTIONAL_ATTENDEE_PAGES = {"nx://attendees"};
    /** Pages the hub serves: the login page and the account web pages. */
    static final String[] HUB_PAGES = {"nx://authentication", "nx://userEdit", "nx://compassProfile"};

    public NavigationAccessController() {
    }

    /**
     * Checked by Navigator before it opens a page: the pages served by the hub (login, account
     * web pages) need a network; offline the connectivity alert shows instead. The event gates
     * are AccessHandler's (getAuthenticationAction).
     */
    public boolean shouldProceed(String url, Context context) {
        if (url != null && startsWithAny(url, HUB_PAGES) && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivtyDialog(context);
            return false;
        }
        return true;
    }

    /**
     * What the user must do before seeing url (opened from launchItem, or null) in the selected
     * event. May refresh the user from the hub, so it runs off the UI thread.
     */
    public AuthenticationAction getAuthenticationAction(String url, Activity activity, LaunchItem launchItem) {
        // the user is refreshed from the hub only off the main thread
        AuthenticationAction action = decide(url, launchItem, Looper.myLooper() != Looper.getMainLooper());
        if (DEBUG) {
            CCLogger.log(TAG, "getAuthenticationAction", String.format("url = %s, launchItem = %s, action = %s", url, launchItem, action));
        }
        return action;
    }

    AuthenticationAction decide(String url, LaunchItem launchItem, boolean mayRefresh) {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null || url == null) {
            return AuthenticationAction.PROCEED_TO_CONTENT;
        }
        boolean mustBeAttendee = startsWithAny(url, ATTENDEE_PAGES)
                || (launchItem != null && launchItem.getAsBoolean("requires_attendee"));
        boolean mayJoin = startsWithAny(url, OPTIONAL_ATTENDEE_PAGES);
        boolean mustLogin = mustBeAttendee || mayJoin || startsWithAny(url, LOGIN_PAGES)
                || (launchItem != null && launchItem.getAsBoolean("requires_login"));

        if (!mustLogin) {
            return AuthenticationAction.PROCEED_TO_CONTENT;
        }
        if (!User.getInstance().isAuthenticated()) {
            return AuthenticationAction.MUST_LOGIN_TO_PROCEED;
        }
        if (!mustBeAttendee && !mayJoin) {
            return User.getInstance().isBlockedFromEvent(eventOid) ? AuthenticationAction.REMOVED_FROM_EVENT
                    : AuthenticationAction.PROCEED_TO_CONTENT;
        }
        if (!isUserOnAttendeeList() && !User.getInstance().isBlockedFromEvent(eventOid)
                && mayRefresh && User.getInstance().isAuthenticatedAsAppUser() && NetworkAvailabilityCheck.isNetworkAvailable()) {
            // the hub may have put the user on the list (or blocked them) since the last sync
            User.getInstance().updateSynchronously();
        }
        if (User.getInstance().isBlockedFromEvent(eventOid)) {
            return AuthenticationAction.REMOVED_FROM_EVENT;
        }
        if (isUserOnAttendeeList()) {
            return AuthenticationAction.PROCEED_TO_CONTENT;
        }
        if (isEventInviteOnly()) {
            return AuthenticationAction.MUST_BE_INVITED_TO_PROCEED;
        }
        return mustBeAttendee ? AuthenticationAction.MUST_REGISTER_TO_PROCEED : AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED;
    }

    /** The signed-in user is an attendee of the selected event (and not blocked from it). */
    public static boolean isUserOnAttendeeList() {
        String eventOid = Event.getSelectedEventOid();
        return eventOid != null && User.getInstance().isAuthenticated() && User.getInstance().isAssociatedWithEvent(eventOid);
    }

    /** A signed-in user who is not on the selected event's list may join it, unless the event is invite-only or blocked them. */
    public static boolean canUserJoinAttendeeList() {
        String eventOid = Event.getSelectedEventOid();
        return eventOid != null && User.getInstance().isAuthenticated() && !isUserOnAttendeeList()
                && !User.getInstance().isBlockedFromEvent(eventOid) && !isEventInviteOnly();
    }

    /** Only invited users may attend the selected event. */
    public static boolean isEventInviteOnly() {
        Event event = Event.getSelectedEvent();
        return event != null && Boolean.TRUE.equals(event.isInviteOnly());
    }

    private static boolean startsWithAny(String url, String[] prefixes) {
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
