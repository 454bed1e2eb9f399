package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's user. A user signed in with an app account has the app setting "tokenInfo"
 * ({"access_token": ..., "user": {oid, ident, email, first_name, last_name, display_name,
 * avatar_url}}); the hub's full user record ({"user": {..., is_admin, credential_status,
 * metric_id, group_oids, social_networks, profiles: [...]}}) is kept in the app setting "user"
 * and its per-event profiles in user_profiles. A user who joined an event with a registration
 * code has only the profile of that event.
 */
public class User {

    private static final String TAG = User.class.getSimpleName();

    static final String TOKEN_INFO_SETTING = "tokenInfo";
    static final String USER_SETTING = "user";
    /** Path of the signed-in user's record on the hub. */
    static final String USER_PATH = "api/v3/user";

    /** The state of the user's sign-in credentials on the hub. */
    public enum Status {
        active,
        pending,
        merged,
        unknown;

        static Status statusFor(String value) {
            for (Status status : values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return unknown;
        }
    }

    private static User instance;

    private JSONObject tokenInfo;
    private JSONObject record;
    private List<UserProfile> profiles;
    private volatile boolean updating;

    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
            instance.reload();
        }
        return instance;
    }

    /** Reads the sign-in, the stored user record and the profiles again. */
    public synchronized void reload() {
        updateAppAccessTokenInfo();
        record = readSetting(USER_SETTING);
        updateUserProfiles();
    }

    public synchronized void updateAppAccessTokenInfo() {
        tokenInfo = readSetting(TOKEN_INFO_SETTING);
    }

    public synchronized void updateUserProfiles() {
        profiles = new ArrayList<UserProfile>(SyncObject.allObjectsOfClass(UserProfile.class));
    }

    private static JSONObject readSetting(String name) {
        String value = AppSetting.settingValueForName(name);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            CCLogger.error(TAG, "readSetting", "setting " + name + " holds no JSON object", e);
            return null;
        }
    }

    /** The user object of the hub's record, else of the sign-in, else empty. */
    private JSONObject user() {
        JSONObject user = record == null ? null : record.optJSONObject("user");
        if (user == null && tokenInfo != null) {
            user = tokenInfo.optJSONObject("user");
        }
        return user == null ? new JSONObject() : user;
    }

    private String userString(String key) {
        String value = user().optString(key, null);
        return value == null || "null".equals(value) ? null : value;
    }

    public String getOid() {
        String oid = userString("oid");
        if (oid == null) {
            UserProfile profile = UserProfile.getEventProfile(Event.getSelectedEventOid());
            oid = profile == null ? null : profile.getUserOid();
        }
        return oid;
    }

    public String getIdent() {
        return userString("ident");
    }

    public String getEmail() {
        return userString("email");
    }

    public String getMetricId() {
        return userString("metric_id");
    }

    public String getAccessToken() {
        return tokenInfo == null ? null : tokenInfo.optString("access_token", null);
    }

    /** The display name, or one made from the names, or the email. */
    public String displayName() {
        String name = ContactablePerson.generateDisplayName(userString("first_name"), userString("last_name"), userString("display_name"));
        return StringUtility.isNullOrEmpty(name) ? getEmail() : name;
    }

    /** The user's picture, or null without one. */
    public ILoadable getUserIcon() {
        String url = userString("avatar_url");
        return StringUtility.isNullOrEmpty(url) ? null : new ListLoadable(url);
    }

    public Status getCredentialStatus() {
        return Status.statusFor(userString("credential_status"));
    }

    public boolean isUpdating() {
        return updating;
    }

    // ---- sign-in

    /** Signed in with an app account. */
    public boolean isAuthenticatedAsAppUser() {
        return !StringUtility.isNullOrEmpty(getAccessToken());
    }

    /** Signed in with an app account, or joined the selected event with a profile. */
    public boolean isAuthenticated() {
        return isAuthenticatedAsAppUser() || hasProfileForEvent(Event.getSelectedEventOid());
    }

    /** Signed in, with the social network linked to the account. */
    public boolean isAuthenticated(SocialNetwork network) {
        if (!isAuthenticatedAsAppUser() || network == null) {
            return false;
        }
        JSONArray networks = user().optJSONArray("social_networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            if (network.getName().equalsIgnoreCase(networks.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isAdmin() {
        return user().optBoolean("is_admin");
    }

    // ---- per-event profiles

    private synchronized UserProfile profileFor(String eventOid) {
        if (eventOid == null || profiles == null) {
            return null;
        }
        for (UserProfile profile : profiles) {
            if (eventOid.equals(profile.getEventOid())) {
                return profile;
            }
        }
        return null;
    }

    public synchronized boolean hasUserProfiles() {
        return profiles != null && !profiles.isEmpty();
    }

    public boolean hasProfileForEvent(String eventOid) {
        return profileFor(eventOid) != null;
    }

    /** An attendee of the event (its profile names an attendee record). */
    public boolean isAssociatedWithEvent(String eventOid) {
        UserProfile profile = profileFor(eventOid);
        return profile != null && !profile.isBlocked() && !StringUtility.isNullOrEmpty(profile.getAttendeeOid());
    }

    public boolean isBlockedFromEvent(String eventOid) {
        UserProfile profile = profileFor(eventOid);
        return profile != null && profile.isBlocked();
    }

    public boolean isOrganizerForEvent(String eventOid) {
        UserProfile profile = profileFor(eventOid);
        return profile != null && "organizer".equals(profile.getRole());
    }

    public boolean isVisibleOnAttendeeList(String eventOid) {
        UserProfile profile = profileFor(eventOid);
        return profile != null && profile.isVisibleOnAttendeeList();
    }

    /** Gathers leads at the selected event: the profile has a url to send them to. */
    public boolean isLeadGathererForSelectedEvent() {
        return !StringUtility.isNullOrEmpty(getLeadSubmitUrl());
    }

    public String getLeadSubmitUrl() {
        UserProfile profile = profileFor(Event.getSelectedEventOid());
        return profile == null ? null : profile.getLeadSubmitUrl();
    }

    /** The survey to ask about each lead at the selected event, or null. */
    public Survey getLeadRetrievalSimpleSurvey() {
        UserProfile profile = profileFor(Event.getSelectedEventOid());
        if (profile == null || profile.getLeadRetrievalSurveyOid() == null) {
            return null;
        }
        return SyncObject.findFirstByOid(Survey.class, profile.getLeadRetrievalSurveyOid());
    }

    /** The groups of the selected event the user belongs to. */
    public List<String> getUserGroupOids() {
        List<String> oids = new ArrayList<String>();
        JSONArray groups = user().optJSONArray("group_oids");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            oids.add(groups.optString(i));
        }
        return oids;
    }

    /** Removes the user's profile for the event. */
    public synchronized void clearEventProfile(String eventOid) {
        if (eventOid == null) {
            return;
        }
        for (UserProfile profile : SyncObject.findByCriteria(UserProfile.class, "event_oid = ?", new String[]{eventOid})) {
            profile.delete();
        }
        updateUserProfiles();
    }

    /** Forgets the stored hub record of the user. */
    public synchronized void clearCachedProfile() {
        AppSetting.deleteSettingForName(USER_SETTING);
        record = null;
    }

    /**
     * Removes the downloaded events that are previews (not published) of events the user has no
     * profile for any more.
     */
    public void deleteDissociatedPreviewEvents() {
        for (Event event : SyncObject.findByCriteria(Event.class, "published = ?", new String[]{"0"})) {
            if (!hasProfileForEvent(event.getOid()) && !isAdmin()) {
                event.delete();
            }
        }
    }

    // ---- hub

    /**
     * Fetches the signed-in user's record from the hub (blocking), stores it and its profiles,
     * and tells the app. Without an app account nothing is fetched.
     */
    public void updateSynchronously() {
        if (!isAuthenticatedAsAppUser()) {
            return;
        }
        updating = true;
        try {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).appendEncodedPath(USER_PATH)
                    .appendQueryParameter("access_token", getAccessToken()).toString();
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
            Object body = result == null || result.getResult() == null ? null : result.getResult().getObject();
            if (body instanceof JSONObject && ((JSONObject) body).optJSONObject("user") != null) {
                saveRecord((JSONObject) body);
                broadcastUserChanged();
            } else {
                CCLogger.warn(TAG, "updateSynchronously", "no user record from the hub: " + (result == null ? null : result.getError()));
            }
        } finally {
            updating = false;
        }
    }

    /** Keeps the hub's user record and replaces the stored profiles with its own. */
    synchronized void saveRecord(JSONObject body) {
        AppSetting.saveSettingValueForName(body.toString(), USER_SETTING, true);
        record = body;
        JSONArray hubProfiles = body.optJSONObject("user").optJSONArray("profiles");
        if (hubProfiles != null) {
            SyncObject.delete(UserProfile.class, null);
            for (int i = 0; i < hubProfiles.length(); i++) {
                JSONObject json = hubProfiles.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                UserProfile profile = new UserProfile();
                profile.setOid(json.optString("oid", null));
                profile.put("user_oid", userString("oid"));
                profile.put("event_oid", json.optString("event_oid", null));
                profile.put("attendee_oid", json.optString("attendee_oid", null));
                profile.put("role", json.optString("role", null));
                profile.put("is_blocked", json.optBoolean("is_blocked"));
                profile.put("visible_on_attendee_list", json.optBoolean("visible_on_attendee_list", true));
                profile.put("lead_submit_url", json.optString("lead_submit_url", null));
                profile.put("lead_retrieval_survey_oid", json.optString("lead_retrieval_survey_oid", null));
                profile.save();
            }
        }
        updateUserProfiles();
    }

    // ---- broadcasts

    /** Tells the app that the user changed ("com.pelnenix.userUpdated"). */
    public static void broadcastUserChanged() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Tells the app that the user changed for one event; eventOnly sends
     * "com.pelnenix.userEventFetchFinished" with the event's oid instead.
     */
    public static void broadcastUserChanged(boolean eventOnly, String eventOid) {
        if (!eventOnly) {
            broadcastUserChanged();
            return;
        }
        Intent intent = new Intent("com.pelnenix.userEventFetchFinished");
        intent.putExtra("eventOid", eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
