/*
 * Removes a signed-out user's data from the device. clean picks one of three paths by who is
 * signed in: an app-account user, a user of the selected access-code event, or a registration-code
 * user with stored profiles. Each path clears tokens or profiles, cookies and per-event user
 * tables, broadcasts the user change and resets the HTTP client. Per-event clearing works by
 * switching the selected event to each event in turn, so callers that care restore the selection
 * afterward. Once no user profiles remain, cached downloads and sync settings are cleared too.
 */
package com.pelnenix.bearing.client.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.account.CCAccountLogoutService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogOutCleanupManager {
	private static final String TAG = LogOutCleanupManager.class.getSimpleName();
  /**
   * Event database tables holding per-user rows; clearEventData(Event) deletes all rows of each
   * one that exists in the event database.
   */
  private static final String[] USER_DATA_TABLES = {"bookmarks", "compass_items", "ratings",
           "contacts", "reminders", "schedule_items",
           "schedule_item_invitees", "social_connections", "notifications",
           "user_groups", };

	public LogOutCleanupManager(){}

  private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

  /**
   * Cleanup holds true for the selected access code event, cc account or reg
   * code user.
   */
  protected void clean() {
    
    // The branches are exclusive and checked in this order, so an app-account user is handled as
    // such even with an event selected or profiles stored.
    if (User.getInstance().isAuthenticatedAsAppUser()) {
      
      removeCCAccountFromAuthenticator();
      clearCCUserData();
      User.broadcastUserChanged();
    } 
    else if (Event.getSelectedEvent() != null) {
      // access code user
      clearSelectedEventUserData();
      User.broadcastUserChanged(true, Event.getSelectedEventOid());
    }
    else if (User.getInstance().hasUserProfiles()) {
      clearRegUserData();
      User.broadcastUserChanged();
    }
    
    // Checked after the branch above, since that clearing may have removed the last profile;
    // clearHasHiddenEventsInPreview runs on every call.
    if (!User.getInstance().hasUserProfiles()) {
      onNoMoreUserProfiles();
    }

    this.clearHasHiddenEventsInPreview();
  }

  private void onNoMoreUserProfiles() {
    clearCachedDownloads();
    cleanAppSettings();
  }

  /**
   * Cleanup for cc-account user
   * 
   */
  private void clearCCUserData() {
    clearUserInfo();
    clearCookies();
    clearPreviewEvents();
    clearEventData();
    onLogout();
    CompassHttpClient.reinitialize();
  }

  /**
   * Cleanup for reg code user
   * 
   */
  private void clearRegUserData() {
    clearUserInfo();
    clearEventData();
    clearCookies();
    onLogout();
    CompassHttpClient.reinitialize();
  }

  /**
   * Cleanup for access code event
   * 
   */
  private void clearSelectedEventUserData() {
    Event event = Event.getSelectedEvent();
    if (event != null) {
      // when logging out of the event - we actually want to clear the user's profile
      clearCurrentProfile();
      clearCookies();
      clearEventData(Event.getSelectedEvent());
      onLogout();
      CompassHttpClient.reinitialize();
    }
  }

  /**
   * Clears event data for the event of every stored UserProfile. Each clearEventData call switches
   * the selected event, so the one selected on entry is put back at the end; with no profiles
   * nothing changes and the method returns early.
   */
  public void clearRegCodeUserData() {
    // clearing event data changes the selected event, so restore it afterwards
    Event selectedEvent = Event.getSelectedEvent();

    List<UserProfile> profiles = SyncObject.findByCriteria(UserProfile.class, null);
    if (profiles.size() == 0) {
      return;
    }

    for (UserProfile profile : profiles) {
      clearUserProfileData(profile);
    }

    if (selectedEvent != null) {
      Event.setSelectedEvent(selectedEvent);
    }
  }

  private void clearUserProfileData(UserProfile profile) {
    // Profiles whose event is no longer stored are skipped, and so is clearing their event
    // profile.
    Event event = Event.findFirstByOid(Event.class, profile.getEventOid());
    if (event != null) {
      clearEventData(event);
      User.getInstance().clearEventProfile(event.getOid());
    }
  }

  /**
   * Starts the {@link CCAccountLogoutService} in the authenticator package
   * to remove the account there.
   */
  protected void removeCCAccountFromAuthenticator() {
    String authenticatorPackageName = PreferencesHelper.getAuthenticatorPackageName();
    if (authenticatorPackageName != null) {
      Context context = ApplicationDelegate.getContext();

      Intent i = new Intent();
      i.putExtra("ident", User.getInstance().getIdent());

      // Package name plus simple name gives the service's fully qualified class name, which the
      // explicit component in the other package needs.
      String logoutClassPath = CCAccountLogoutService.class.getPackage().getName() + "." + CCAccountLogoutService.class.getSimpleName();

      CCLogger.log(TAG, "removeCCAccountFromAuthenticator",
                   String.format("authenticator package name = %s, logout class name = %s", authenticatorPackageName, logoutClassPath));
      i.setComponent(new ComponentName(authenticatorPackageName, logoutClassPath));
      context.startService(i);
    }
  }

  protected void cleanAppSettings() {
    // Concatenating with an empty string stores each flag as the text false.
    AppSetting.saveSettingValueForName("" + Boolean.FALSE, "loginToSyncBookmarks");
    AppSetting.saveSettingValueForName("" + Boolean.FALSE, "loginToSyncRatings");
    AppSetting.saveSettingValueForName("" + Boolean.FALSE, "loginToSyncSchedule");
    AppSetting.deleteSettingForName("using_system_account");
  }

  private void clearPreviewEvents() {
    // Preview events are deleted whether downloaded or not; downloaded ones first also have their
    // survey respondent cleared and their module content removed.
    List<Event> events = Event.getEvents(null, true);

    if (events == null) {
      return;
    }

    for (Event event : events) {
      if (event.isPreview()) {
        if (event.isDownloaded()) {
          SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());

          CCLogger.warn(TAG, "clearPreviewEvents: removing private event = " + event.getName());
          EventModuleManager emm = new EventModuleManager(event.toJSON());
          emm.removeEvent();
        }

        event.delete();
      }
    }
  }

  private void clearEventData() {

    List<Event> events = Event.getDownloadedEvents();
    if (DEBUG) {
      CCLogger.log(TAG, "clearEventData", String.format("downloaded events count = %s", events.size()));
    }

    try {
      Event selectedEvent = Event.getSelectedEvent();
      // The selected event is skipped in the loop and cleared last, because each clearEventData
      // call makes its event selected. For example, with A and B downloaded and B selected, A is
      // cleared (selecting A), then B, leaving B selected as before.
      for (Event event : events) {
        if (selectedEvent != event) {
          clearEventData(event);
        }
      }
      if (selectedEvent != null) {
        clearEventData(selectedEvent);
      } else {
        // With no event selected on entry, the loop will have selected the last downloaded event,
        // so selection is reset to none.
        Event.setSelectedEvent((Event) null);
      }
    } catch (Exception pe) {
      // An exception from any event stops the remaining events from being cleared and is only
      // logged here.
      CCLogger.error(TAG, "clearEventData",
                     String.format("Error deleting cached events. Error message = %s", pe.getLocalizedMessage()), pe);
    }
  }

  private void clearEventData(Event event) {
    if (DEBUG) {
      CCLogger.log(TAG, "clearEventData",
                   String.format("event = %s, downloaded = %s", event, event != null ? event.isDownloaded() : false));
    }

    String selectedEventOid = Event.getSelectedEventOid();

    if (event != null) {
      SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(event.getOid());

      // Unless it is already the selected one, the event's database is closed and the event is
      // made selected, so the table deletions below run with it as the selected event.
      if (selectedEventOid == null || selectedEventOid.compareTo(event.getOid()) != 0) {
        StorageManager.getInstance().closeEventDatabase(event.getOid());
        Event.setSelectedEvent(event);
      }

      ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
      mgr.removeAllAlarmsForLogOut();

      DatabaseQueryHelper objectHelper = new DatabaseQueryHelper();
      for (String tableName : USER_DATA_TABLES) {

        if (DEBUG) {
          CCLogger.log(TAG, "clearEventData: clearing objects of table=" + tableName);
        }

        // Tables missing from this event's database are skipped rather than failing the delete.
        if (objectHelper.isTableExists(tableName, DBContext.DBContextType.EVENT)) {
          objectHelper.deleteAll(DBContext.DBContextType.EVENT, tableName);
        }
      }

      FeedItem.deleteAllEventShareInFilteredFeeds();
      FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
      EventSetting.cleanupOnLogout();
      
      AccessHandler.setShowRightsChangeDialogSetting(false);
    }

  }

  private void onLogout() {
    CCLogger.warn(TAG, "finish: did finish data cleanup");

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
    // A local broadcast only reaches receivers inside this app's process.
    localBroadcastManager.sendBroadcast(new Intent("com.pelnenix.userUpdated"));
  }

  private void clearCachedDownloads() {
    // The setting holds either one event as a JSON object or a JSON array of events; both are
    // turned into an array and each event is removed through EventDownloadHelper.
    AppSetting setting = AppSetting.settingForName("cachedDownloadInfo");
    if (setting != null && !StringUtility.isNullOrEmpty(setting.getAttributeValue())) {
      try {
        JSONArray eventsAsJSON;
        if (setting.getAttributeValue().startsWith("{")) {
          JSONObject object = new JSONObject(setting.getAttributeValue());
          Event event = Event.fromJSON(object);
          // an event without an oid is not removed here
          if (event.getOid() == null) {
            eventsAsJSON = new JSONArray();
          } else {
            eventsAsJSON = new JSONArray();
            eventsAsJSON.put(object);
          }
        } else {
          eventsAsJSON = new JSONArray(setting.getAttributeValue());
        }
        for (int i = 0; i < eventsAsJSON.length(); i++) {
          JSONObject eventAsJSON = eventsAsJSON.getJSONObject(i);
          Event event = Event.fromJSON(eventAsJSON);
          EventDownloadHelper.removeEvent(event);
        }
      } catch (Exception pe) {
        CCLogger.error(TAG, "clearCachedDownloads",
                       String.format("Error - failed to parse json for paused events = %s. Error message = %s", setting,
                                     pe.getLocalizedMessage()), pe);
      }
      // The setting is deleted even when parsing fails, so a bad value is not tried again on the
      // next logout.
      setting.delete();
    }
  }

  private void clearCookies() {
    // removing cookies

    CookieSyncManager.createInstance(ApplicationDelegate.getContext());
    // createInstance above has to run before CookieManager is used on older Android versions;
    // removeAllCookie then clears every cookie the app's web views hold.
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
  }

  private void clearUserInfo() {
    // Clears the token and the cached profile, deletes all UserProfile rows, then has User update
    // its token info and profile list after the rows are gone.
    AuthenticationHelper.clearAccessToken();
    User.getInstance().clearCachedProfile();
    long rowsDeleted = UserProfile.delete(UserProfile.class, null);
    User.getInstance().updateAppAccessTokenInfo();
    User.getInstance().updateUserProfiles();

    if (DEBUG) {
      CCLogger.log(TAG, "clearUserInfo", String.format("UserProfile rows deleted = %s", rowsDeleted));
    }
  }

  private void clearCurrentProfile() {
    // Only the selected event's profile is removed; profiles of other events stay.
    User.getInstance().clearEventProfile(Event.getSelectedEventOid());
    User.getInstance().clearCachedProfile();
    User.getInstance().updateUserProfiles();
  }

  private void clearHasHiddenEventsInPreview() {
    // this method is called only when the user is no longer logged in.
    AppSetting.deleteSettingForName("has_hidden_events_in_preview");
  }
}
