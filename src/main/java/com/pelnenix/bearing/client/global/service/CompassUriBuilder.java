package com.pelnenix.bearing.client.global.service;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Builds the URLs of the app: hub URLs named by a UrlType, and nx:// links (encodedPath). Hub
 * URLs start at the hub address, the string resource hub_base_url; a value saved under the same
 * name in the default shared preferences takes its place (how a run on this machine points the
 * app at a local hub). Event URLs start at the selected event's api_url; until an event with one
 * is selected they are not initialized (isInitialized() is false).
 */
public class CompassUriBuilder {

    /** Preference (default shared preferences) that overrides the hub_base_url resource. */
    public static final String HUB_BASE_URL_PREFERENCE = "hub_base_url";

    public enum UrlType {
        /** The hub's home page (the signed-in user's dashboard). */
        V3_BASE_URL(Scope.HUB, ""),
        /** Event directory: published (and, with preview=preview, preview) events; search=. */
        V3_EVENT_FETCH_SCOPED_URL(Scope.HUB, "api/v3/events/scoped"),
        /** Ask for an invitation to an invite-only event (event_oid in the body). */
        V3_EVENT_REQUEST_ATTENDANCE(Scope.HUB, "api/v3/events/request_attendance"),
        /** Account settings web page. */
        V3_COMPASS_USER_ACCOUNT_URL(Scope.HUB, "account/edit"),
        /** Sharing profile web page. */
        V3_COMPASS_USER_PROFILE_URL(Scope.HUB, "account/profile"),
        /** Where the account web pages send the user back when they are done. */
        NX_WEBVIEWDONE_CALLBACK(Scope.APP, "nx://webViewDone"),
        V3_ATTENDEE_LIST_URL(Scope.EVENT, "attendees"),
        V3_ATTENDEE_DIRECTORY_URL(Scope.EVENT, "attendee_directory"),
        /** Show (/unhide) or hide (/hide) the user on the attendee list. */
        V3_USER_HIDE_ON_ATTENDEE_LIST_URL(Scope.EVENT, "attendees/me"),
        V3_SYNC_USER_AGGREGATE(Scope.EVENT, "sync/user_aggregate"),
        V3_CONTACT_SHARING_SHARE_CONTACT_URL(Scope.EVENT, "contacts/share"),
        V3_CONTACT_SHARING_ACCEPT_URL(Scope.EVENT, "contacts/accept"),
        V3_CONTACT_SHARING_IGNORE_URL(Scope.EVENT, "contacts/ignore"),
        /** Photos users posted for an activity (+ /activityOid). */
        V3_GALLERY_URL(Scope.EVENT, "gallery"),
        V3_PHOTO_UPLOAD_URL(Scope.EVENT, "photos"),
        /** Social connection state of a person (+ /oid[/network]). */
        V3_SOCIAL_ONE_TAP(Scope.EVENT, "one_tap"),
        /** Up-sync of the user's notes (POST; PUT and DELETE + /oid). */
        V3_NOTES_URL(Scope.EVENT, "notes"),
        /** Check-ins and shares to the event feed (POST; socials= the chosen networks). */
        V3_SHARES_URL(Scope.EVENT, "shares"),
        /** The event's own record ({"event": {...}}). */
        V3_EVENT_URL(Scope.EVENT, "event"),
        /** The event's theme ({"theme": {...}}). */
        V3_THEME_URL(Scope.EVENT, "theme.json"),
        /** The signed-in user's contacts at the event. */
        V3_CONTACTS_URL(Scope.EVENT, "contacts"),
        /** The event's notifications (since=ms). */
        V3_NOTIFICATIONS_URL(Scope.EVENT, "notifications"),
        /** Up-sync of the user's schedule items (POST; PUT and DELETE + /oid). */
        V3_SCHEDULE_ITEMS_URL(Scope.EVENT, "schedule_items"),
        /** Up-sync of the invitees of the user's appointments (POST; PUT + /oid). */
        V3_SCHEDULE_ITEM_INVITEES_URL(Scope.EVENT, "schedule_item_invitees"),
        /** Attendee messaging: subscriptions, channels (+ /name/block). */
        V3_MESSAGING_URL(Scope.EVENT, "messaging");

        final Scope scope;
        final String path;

        UrlType(Scope scope, String path) {
            this.scope = scope;
            this.path = path;
        }
    }

    enum Scope { HUB, EVENT, APP }

    /** api_url of the selected event, set by refreshEventSpecificUrlMapping(); null when none. */
    private static String eventApiUrl;

    private final Uri.Builder builder;
    private final boolean initialized;

    /** An empty builder, for nx:// links (encodedPath("nx://detail") ...). */
    public CompassUriBuilder() {
        builder = new Uri.Builder();
        initialized = true;
    }

    /** A builder that starts from a whole URL. */
    public CompassUriBuilder(String url) {
        builder = Uri.parse(url).buildUpon();
        initialized = true;
    }

    public CompassUriBuilder(UrlType type) {
        String base;
        switch (type.scope) {
            case HUB:
                base = getHubBaseUrl();
                break;
            case EVENT:
                base = eventApiUrl;
                break;
            default:
                base = null;
                break;
        }
        if (type.scope == Scope.APP) {
            builder = Uri.parse(type.path).buildUpon();
            initialized = true;
        } else if (TextUtils.isEmpty(base)) {
            builder = new Uri.Builder();
            initialized = false;
        } else {
            builder = Uri.parse(base).buildUpon();
            if (type.path.length() > 0) {
                builder.appendEncodedPath(type.path);
            }
            initialized = true;
        }
    }

    /** Takes the selected event's api_url as the base of the event's URLs (none without an event). */
    public static void refreshEventSpecificUrlMapping() {
        Event event = Event.getSelectedEvent();
        eventApiUrl = event == null ? null : event.getApiUrl();
    }

    /** The hub address: the hub_base_url preference when set, else the string resource. */
    public static String getHubBaseUrl() {
        Context context = ApplicationDelegate.getContext();
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(HUB_BASE_URL_PREFERENCE, null);
        return TextUtils.isEmpty(url) ? context.getString(R.string.hub_base_url) : url;
    }

    /** False when the URL type needs a base that is not known yet (no selected event). */
    public boolean isInitialized() {
        return initialized;
    }

    public CompassUriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendEncodedPath(String segments) {
        builder.appendEncodedPath(segments);
        return this;
    }

    public CompassUriBuilder encodedPath(String path) {
        builder.encodedPath(path);
        return this;
    }

    /** Adds the signed-in user's access token (access_token=...); nothing when signed out. */
    public CompassUriBuilder appendAccessToken() {
        String token = User.getInstance().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            builder.appendQueryParameter("access_token", token);
        }
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }

    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }

    /** The link with the analytics context it was followed from (action_context=...). */
    public static String addContext(String url, String context) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter(TrackedParameterType.ACTION_CONTEXT.toString(), context)
                .build().toString();
    }

    /**
     * Where a downloaded event hands out survey respondent tokens (under the event's api_url);
     * null when the event or its api_url is not known.
     */
    public static String getSurveyRespondentUrl(String eventOid) {
        Event event = eventOid == null ? null : SyncObject.findFirstByOid(Event.class, eventOid);
        String apiUrl = event == null ? null : event.getApiUrl();
        return TextUtils.isEmpty(apiUrl) ? null : Uri.parse(apiUrl).buildUpon().appendEncodedPath("survey_respondent").build().toString();
    }

    /**
     * The public page of a record in the online event guide,
     * https://host/short_name/singular/oid (the form of the links in exported notes); null without a
     * selected event or for a table that has no such page.
     */
    public static String buildOEGDetailPageUrl(String tableName, String oid) {
        Event event = Event.getSelectedEvent();
        CompassItem.TableNameProvider provider = CompassItem.TableNameProvider.providerFor(tableName);
        if (event == null || provider == null) {
            return null;
        }
        return new Uri.Builder().scheme("https").encodedAuthority(getOnlineEventGuideBaseUrl())
                .appendPath(event.getShortName()).appendPath(provider.getSingularForm()).appendPath(oid)
                .build().toString();
    }

    /** Host (and port) of the online event guide, the hub's web site. */
    public static String getOnlineEventGuideBaseUrl() {
        return Uri.parse(getHubBaseUrl()).getEncodedAuthority();
    }
}
