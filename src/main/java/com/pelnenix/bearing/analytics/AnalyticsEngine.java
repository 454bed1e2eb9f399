/*
 * Collects usage metrics across the app and sends them to Mixpanel from an Android service. Static
 * entry points call the running service through the static instance, which onStartCommand sets.
 * When no service is running yet, they start it with an intent carrying a task number, and
 * parseIntent dispatches on that number. All logging goes through onLogAction, which adds the
 * active event and the authentication status, and then through track, which updates per-session
 * counters before handing the JSON to the shared tracker. Shared state covers the current event
 * session with its sync statistics, a buffered page view logged only when a different page arrives
 * or the app session ends, and counters reported with APP_SESSION_ENDED.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.Environment;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service responsible for collecting metrics data from various sources of the
 * application and sending it to the MixPanel service.
 */
public class AnalyticsEngine extends Service {

  public static final boolean DEBUG = DebugConstants.DEBUG_METRICS;
  public static final String TAG = AnalyticsEngine.class.getSimpleName();
  /**
   * Static, so it outlives service instances; null until onResetMetricId assigns it, and used to
   * identify the user to the tracker and to ErrorTracker.
   */
  private static String metricId;
  /**
   * Assigned only in onStartCommand; static helpers treat null as "service not started yet" and
   * either drop the metric or fall back to an intent.
   */
  private static AnalyticsEngine instance;
  /**
   * Created lazily by getSharedTracker; read through that method everywhere except the orientation
   * super-property code, which uses the field directly.
   */
  private MixpanelAPI sharedTracker = null;
  /**
   * Raw arguments of the last buffered page view, keyed by argument name; onPageViewed compares a
   * new call against it to skip repeated page views.
   */
  private HashMap<String, Object> bufferedPageViewParams;
  /**
   * True from the first onLogEventSessionStarted until onLogEventSessionEnded; prevents a second
   * EVENT_SESSION_STARTED for the same session.
   */
  private boolean eventStarted;
  /**
   * Start of the app session, used for the DURATION in APP_SESSION_ENDED; reset by each
   * onStartAnalytics and set lazily by track if still null.
   */
  private Date appStartDate = null;
  /**
   * Start of the current event session; consumed and nulled when the session's DURATION is logged.
   */
  private Date eventStartDate = null;
  // set to true on initialization errors (e.g. sharedTracker == null)
  private boolean errorOnStartup = false;
  /**
   * Per-session counters keyed by counter type, filled by track and by banner impressions and
   * drained into APP_SESSION_ENDED by setTrackedParameterCounts.
   */
  private final Map<TrackedParameterType, Integer> trackedParamCount = new Hashtable<>();
  /**
   * Listens for the local "userUpdated" broadcast; non-null means it is registered.
   */
  private BroadcastReceiver receiver;
  /**
   * True once APP_SESSION_STARTED has been logged for the current session; reset by
   * onStopAnalytics.
   */
  private boolean hasStarted;
  /**
   * Event the user is inside; onLogAction adds its oid and short name to every action that does
   * not name an event itself.
   */
  private Event activeEvent;
  private String currentPageTitle = null; // used for ACTION_CONTEXT
  /**
   * Action type of the buffered page view; used as the key into eventPageDuration and as the
   * action logged when the buffer is flushed.
   */
  private TrackedActionType currentPageViewMetricAction = null;
  /**
   * Time each page view action was buffered, removed when that page is flushed to compute its
   * DURATION in seconds.
   */
  private HashMap<TrackedActionType, Date> eventPageDuration;
  /**
   * Non-null only while an advertising-id lookup is running, so onResetMetricId never starts two
   * lookups at once.
   */
  private AsyncTask<Void, Void, ?> fetchMetricIdTask;
  // used for buffered page view
  private TrackedParameterMap bufferedPageViewParameterMap;
  /**
   * Both notification counters are zeroed when an event session starts and reported when it ends.
   */
  private int totalUnreadNotifications;
  private int tappedUnreadNotifications;
  private ArrayList<String> bannersForCurrentPage; // for banner metrics
  /**
   * Snapshot of bufferedPageViewParams taken by pageViewedWithPlayback so playbackPageViewed can
   * buffer the earlier page again.
   */
  private HashMap<String, Object> playbackPageViewParams;
  /**
   * Consumed by the next onPageViewed that buffers a new page, which then carries FROM_MENU and
   * clears this flag.
   */
  public boolean nextPageViewFromMenu;
  /**
   * Sync statistics for the current event session, summarised in EVENT_SESSION_ENDED and then
   * zeroed by resetDownSyncLogs.
   */
  private ArrayList<Long> downSyncDurations;
  private int downSyncRowChangesCount;
  private int downSyncFailureCount;
  private int downSyncCount;
  private int bigSyncCount;
  private final HashMap<TrackedActionType, Runnable> pendingActions;

  /**
   * Null until the system has delivered the first start command to the service.
   */
  @Nullable
  public static AnalyticsEngine getInstance() {
    return instance;
  }

  {
    // Runs for each new service instance before its constructor body, so every instance starts
    // with empty page-view buffers, zeroed sync counters and no tracker.
    fetchMetricIdTask = null;
    appStartDate = null;
    eventStartDate = null;

    sharedTracker = null;
    errorOnStartup = false;

    hasStarted = false;

    eventPageDuration = new HashMap<>();

    bufferedPageViewParams = new HashMap<>();
    playbackPageViewParams = new HashMap<>();
    nextPageViewFromMenu = false;

    downSyncDurations = new ArrayList<>();
    downSyncRowChangesCount = 0;
    downSyncFailureCount = 0;
    downSyncCount = 0;
    bigSyncCount = 0;

    pendingActions = new HashMap<>();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Creating the tracker here means a failure is caught before any metric is logged;
    // errorOnStartup then makes track drop every action for this instance.
    if (getSharedTracker() == null) {
      CCLogger.error(TAG, "onStartCommand: ", "error initializing metrics");
      ErrorTracker.logSilentException(AnalyticsEngine.class, new IllegalStateException("metrics not initialized"));
      errorOnStartup = true;
    }
    // The metric id is static, so it is resolved only once per process unless a reset is
    // requested.
    if (metricId == null) {
      onResetMetricId();
    }
    // Published after the tracker and metric id are set up, so from here on static helpers call
    // this instance directly instead of sending intents.
    instance = this;

    // The intent is null when the system restarts the sticky service, in which case there is no
    // task to run.
    if (intent != null) {
      parseIntent(intent);
    }

    // Registered once per instance; each "userUpdated" broadcast re-reads the metric id from the
    // current user.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          onResetMetricId();
        }
      };
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    // Asks the system to recreate the service if it is killed, redelivering a null intent.
    return START_STICKY;
  }

  private void parseIntent(@NonNull Intent intent) {
    // Task codes: 1 starts the session, 2 stops it, 3 updates orientation, 5 resets the metric id,
    // 6 logs an action, 7 starts an event session; 0 (no extra) and any other code are ignored.
    int task = intent.getIntExtra("com.crowdcopmass.analytics.task", 0);
    if (DEBUG) {
      CCLogger.verbose(TAG, "parseIntent: ", "intent launched with task=" + task);
    }
    switch (task) {
      case 1:
        onStartAnalytics();
        break;
      case 2:
        onStopAnalytics();
        break;
      case 3:
        onUpdateOrientation(intent.getIntExtra("properties", 1));
        break;
      case 5:
        onResetMetricId();
        break;
      case 6:
        // Tasks 6 and 7 come from static callers that found no running instance, so a session
        // start is attempted before the queued metric is logged.
        if (!hasStarted) {
          onStartAnalytics();
        }
        TrackedActionType actionType = (TrackedActionType)intent.getSerializableExtra("com.pelnenix.analytics.actionType");
        TrackedParameterMap params = new TrackedParameterMap();
        // The extra is copied into a fresh map; when it is absent the action is logged with an
        // empty map, to which onLogAction still adds event and auth data.
        HashMap<TrackedParameterType, Object> paramsFromExtra = (HashMap<TrackedParameterType, Object>)intent.getSerializableExtra("com.pelnenix.trackedParameterMap");
        if (paramsFromExtra != null) {
          params.putAll(paramsFromExtra);
        }
        onLogAction(actionType, params);
        break;
      case 7:
        if (!hasStarted) {
          onStartAnalytics();
        }
        // The event travels as a Parcelable under the message key written by sendIntent(int,
        // Parcelable); a null event makes onLogEventSessionStarted do nothing.
        Event activeEvent = intent.getParcelableExtra("com.crowdcopmass.analytics.msg");
        onLogEventSessionStarted(activeEvent);
        break;
    }
  }

  /**
   * Ends the app session, which logs APP_SESSION_ENDED and flushes, and unregisters the receiver
   * before delegating; nulling the receiver keeps onDestroy from unregistering it twice.
   */
  @Override
  public boolean stopService(Intent name) {
    if (DEBUG) {
      CCLogger.verbose(TAG, "stopService: ", "");
    }
    if (hasStarted) {
      onStopAnalytics();
    }
    if (receiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      receiver = null;
    }
    return super.stopService(name);
  }

  @Override
  public void onDestroy() {
    // Same cleanup as stopService; the hasStarted check avoids logging a second APP_SESSION_ENDED
    // when stopService already ended the session.
    if (hasStarted) {
      onStopAnalytics();
    }
    if (receiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      receiver = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound; a bind attempt throws.
    throw new NotImplementedException("not implemented!");
  }

  /**
   * Routed through an intent so the reset runs on the service instance, which owns
   * fetchMetricIdTask.
   */
  public static void resetMetricId() {
    sendIntent(5);
  }

  /**
   * Starts the service, or delivers the task to the running one, through onStartCommand and
   * parseIntent.
   */
  protected static void sendIntent(int task) {
    if (DEBUG) {
      CCLogger.verbose(TAG, "resetMetricId: ", "task=" + task);
    }
    Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
    intent.putExtra("com.crowdcopmass.analytics.task", task);
    ApplicationDelegate.getContext().startService(intent);
  }

  /**
   * Used for task 7, where the Parcelable is the event whose session is starting; a null message
   * sends the task with no event.
   */
  public static void sendIntent(int task, @Nullable Parcelable msg) {
    if (DEBUG) {
      CCLogger.verbose(TAG, "resetMetricId: ", "task=" + task);
    }
    Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
    intent.putExtra("com.crowdcopmass.analytics.task", task);
    if (msg != null) {
      intent.putExtra("com.crowdcopmass.analytics.msg", msg);
    }
    ApplicationDelegate.getContext().startService(intent);
  }

  /**
   * Carries the action and parameter map for task 6, which parseIntent reads back with
   * getSerializableExtra.
   */
  private static void sendIntent(int task, TrackedActionType actionType, @Nullable TrackedParameterMap params) {
    Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
    intent.putExtra("com.crowdcopmass.analytics.task", task);
    intent.putExtra("com.pelnenix.analytics.actionType", actionType);
    intent.putExtra("com.pelnenix.trackedParameterMap", params);
    ApplicationDelegate.getContext().startService(intent);
  }

  /**
   * When an event is given its oid and short name are written into the caller's map, creating one
   * if null, so onLogAction's active-event fallback does not override them.
   */
  public static void sendIntent(int task, TrackedActionType actionType, @Nullable TrackedParameterMap params, @Nullable Event event) {
    if (event != null) {
      if (params == null) {
        params = new TrackedParameterMap();
      }
      params.put(TrackedParameterType.EVENT_OID, event.getOid());
      params.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
    }
    sendIntent(task, actionType, params);
  }

  @NonNull
  public TrackedParameterMap getBufferedPageViewParameterMap() {
    if (bufferedPageViewParameterMap == null) {
      bufferedPageViewParameterMap = new TrackedParameterMap();
    }
    return bufferedPageViewParameterMap;
  }

  protected void onResetMetricId() {
    // While a database recopy is pending the user's id is not read, so any previously held
    // metricId is kept.
    if (!DataMigrationManager.getInstance().databaseRecopyNeeded()) {
      // only grab the guid if it won't be cleared
      metricId = User.getInstance().getMetricId();
    }
    // Only when no id is known does it fall back to the advertising id; an existing non-empty id
    // is left as is and the tracker is not re-identified here.
    if (TextUtils.isEmpty(metricId) && fetchMetricIdTask == null) {
      fetchMetricIdTask = new AsyncTask<Void, Void, String>() {
        // Runs on a background thread because the advertising-id lookup blocks.
        @Override protected String doInBackground(Void... params) {
          return getAdvertisingId(AnalyticsEngine.this);
        }

        @Override protected void onPostExecute(String id) {
          super.onPostExecute(id);
          // onPostExecute runs on the main thread; an empty or null advertising id falls back to
          // the stored guid, so metricId is non-empty afterwards.
          metricId = TextUtils.isEmpty(id) ? PreferencesHelper.getFallbackGuid() : id;
          // Cleared before identifying the tracker so a later reset can start a new lookup.
          fetchMetricIdTask = null;
          ErrorTracker.setUserIdentifier(metricId);

          // set the metric id on the tracker, if it's not null
          if (getSharedTracker() != null) {
            // Both the event stream and the people profile are keyed to the same id.
            getSharedTracker().identify(metricId);
            getSharedTracker().getPeople().identify(metricId);
          }
        }
      };
      fetchMetricIdTask.execute();
    }
  }

  /**
   * Logs the given action with only FIRST_TIME; onLogAction adds the event and auth keys.
   */
  protected void logAppSessionStartedFirstTime(TrackedActionType actionType, boolean firstTime) {
    TrackedParameterMap params = new TrackedParameterMap();
    params.put(TrackedParameterType.FIRST_TIME, firstTime);

    logAction(actionType, params);
  }

  /**
   * AUTH_SOURCE is the page title the user was on, omitted for logout or when the service is not
   * running; AUTH_PROVIDER is added only for sign-in.
   */
  public static void logAuthMetrics(TrackedParameterValue value, @Nullable String provider) {
    TrackedActionType action = TrackedActionType.ACCOUNT_AUTH;
    TrackedParameterMap params = new TrackedParameterMap();

    params.put(TrackedParameterType.AUTH_ACTION, value);

    if (AnalyticsEngine.getInstance() != null && value != TrackedParameterValue.AUTH_ACTION_LOGOUT) {
      // Locks the instance so currentPageTitle is read consistently with the synchronized
      // onPageViewed that writes it.
      synchronized (AnalyticsEngine.getInstance()) {
        params.put(TrackedParameterType.AUTH_SOURCE, AnalyticsEngine.getInstance().currentPageTitle);
      }
    }
    if (value == TrackedParameterValue.AUTH_ACTION_SIGN_IN) {
      params.put(TrackedParameterType.AUTH_PROVIDER, provider);
    }

    logAction(action, params);
  }

  public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType actionType, @Nullable String eventOid) {
    // Dropped entirely when the service is not running; no intent is queued.
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogEventDirectoryMetrics(context, actionType, eventOid);
    }
  }

  protected void onLogEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType actionType, @Nullable String eventOid) {
    // The event is looked up by oid; if none is found nothing is logged.
    Event selectedEvent = Event.findFirstByOid(Event.class, eventOid);
    if (selectedEvent != null) {
      TrackedParameterMap params = new TrackedParameterMap();

      params.put(TrackedParameterType.EVENT_OID, selectedEvent.getOid());
      params.put(TrackedParameterType.EVENT_SHORTNAME, selectedEvent.getShortName());
      if (context != null) {
        params.put(TrackedParameterType.ACTION_CONTEXT, context);
      }

      // Calls onLogAction directly because it already runs on the instance.
      onLogAction(actionType, params);
    }
  }

  @NonNull
  protected TrackedParameterMap buildBaseTrackedEventParameters() {
    // Empty when no event session is active.
    TrackedParameterMap params = new TrackedParameterMap();

    if (activeEvent != null) {
      params.put(TrackedParameterType.EVENT_OID, activeEvent.getOid());
      params.put(TrackedParameterType.EVENT_SHORTNAME, activeEvent.getShortName());
    }

    return params;
  }

  @NonNull
  protected static TrackedParameterMap buildBaseTrackedParameters(TrackedParameterContext context) {
    // Starts a map with the given ACTION_CONTEXT, which many static log methods then extend.
    TrackedParameterMap params = new TrackedParameterMap();

    params.put(TrackedParameterType.ACTION_CONTEXT, context);

    return params;
  }

  /**
   * Log Event Metrics when a user visits and enters a single Event
   *
   * @param selectedEvent the Event being viewed.
   */
  public static void logEventSessionStarted(@Nullable Event selectedEvent) {
    // With a running instance the session starts immediately; otherwise task 7 starts the service,
    // attempts an app session start and then starts the event session.
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogEventSessionStarted(selectedEvent);
    } else {
      sendIntent(7, selectedEvent);
    }
  }

  /**
   * A null event is ignored.
   */
  protected void onLogEventSessionStarted(@Nullable Event selectedEvent) {
    if (selectedEvent != null) {
      // Switching to an event with a different oid ends the previous session first. For example,
      // active A then select B logs A's EVENT_SESSION_ENDED, clears eventStarted, and then logs
      // B's EVENT_SESSION_STARTED. Selecting A again while in A logs nothing. If the active
      // event's oid is empty, no end is logged and eventStarted stays true, so no new start is
      // logged either.
      if (activeEvent != null && !TextUtils.isEmpty(activeEvent.getOid())) {
        if (!activeEvent.getOid().equals(selectedEvent.getOid())) {
          logEventSessionEnded();
        }
      }
      activeEvent = selectedEvent;

      if (!eventStarted) {
        eventStarted = true;

        TrackedParameterMap params = new TrackedParameterMap();
        eventStartDate = new Date();

        totalUnreadNotifications = 0;
        tappedUnreadNotifications = 0;

        // The map is empty here, but activeEvent is already set, so onLogAction adds the new
        // event's oid and short name.
        onLogAction(TrackedActionType.EVENT_SESSION_STARTED, params);
      }
    }
  }

  /**
   * Dropped when the service is not running.
   */
  public static void logEventSessionEnded() {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogEventSessionEnded();
    }
  }

  /**
   * eventStarted is cleared even when no session was open, so calling this twice logs only once.
   */
  protected void onLogEventSessionEnded() {
    if (eventStarted) {
      // Any page snapshot belongs to the ending event and must not be replayed into the next one.
      clearPlaybackPageViewed();
      // Built before activeEvent is cleared below, so EVENT_OID names the event that is ending.
      TrackedParameterMap params = buildBaseTrackedEventParameters();

      // log the duration
      if (eventStartDate != null) {
        params.put(TrackedParameterType.DURATION, DateUtility.getElapsedTimeInSecondsSinceCreation(eventStartDate, true));
        eventStartDate = null;
      }
      params.put(TrackedParameterType.TOTAL_UNREAD_NOTIFICATIONS, totalUnreadNotifications);
      params.put(TrackedParameterType.TAPPED_UNREAD_NOTIFICATIONS, tappedUnreadNotifications);

      // sum up the down sync durations of this event session
      Collections.sort(downSyncDurations);
      long total = 0;
      int size = downSyncDurations.size();
      for (Long duration : downSyncDurations) {
        total += duration;
      }
      params.put(TrackedParameterType.SYNC_TOTAL_TIME, total);
      params.put(TrackedParameterType.SYNC_COUNT, downSyncCount);
      params.put(TrackedParameterType.SYNC_TOTAL_RECORDS, downSyncRowChangesCount);
      params.put(TrackedParameterType.SYNC_TOTAL_FAILURES, downSyncFailureCount);
      // With no recorded syncs, min and max are omitted while total stays 0.
      if (size > 0) {
        // no need in logging empties
        params.put(TrackedParameterType.SYNC_MIN_TIME, downSyncDurations.get(0));
        params.put(TrackedParameterType.SYNC_MAX_TIME, downSyncDurations.get(size - 1));
      }
      params.put(TrackedParameterType.SYNC_TOTAL_BIG_SYNCS, bigSyncCount);
      logAction(TrackedActionType.EVENT_SESSION_ENDED, params);
      // Zeroed after logging so the next event session starts its statistics fresh.
      resetDownSyncLogs();

      activeEvent = null;
    }
    eventStarted = false;
  }

  private void resetDownSyncLogs() {
    downSyncDurations.clear();
    downSyncRowChangesCount = 0;
    downSyncFailureCount = 0;
    downSyncCount = 0;
    bigSyncCount = 0;
  }

  private void logBufferedPageViewed() {
    // check if buffered page view parameters exist and log them
    if (!getBufferedPageViewParameterMap().isEmpty()) {
      // The start time is removed even when the page is not logged below, so it cannot leak into a
      // later page.
      Date pageStartDate = eventPageDuration.remove(currentPageViewMetricAction);

      if (pageStartDate != null) {
        long duration = DateUtility.getElapsedTimeInSecondsSinceCreation(pageStartDate, true);
        getBufferedPageViewParameterMap().put(TrackedParameterType.DURATION, duration);
      }

      // Pages without a title, or titled "event_extras", are not logged; their banner list is then
      // kept for the next page.
      if (currentPageTitle != null && !currentPageTitle.equals("event_extras")) {
        if (DEBUG) {
          CCLogger.verbose(TAG, "logpageviewed", String.format("Logging page viewed for action = %s, parameters = %s", currentPageViewMetricAction, getBufferedPageViewParameterMap()));
        }

        String bannerOidsViewed = null;
        if (!getBannersForCurrentPage().isEmpty()) {
          // The list's toString is "[a, b]"; dropping the first and last characters leaves "a, b".
          // With no banners the value is null.
          String tmp = getBannersForCurrentPage().toString();
          // get root of list (strip square brackets from toString());
          bannerOidsViewed = tmp.substring(1, tmp.length() - 1);
        }
        getBufferedPageViewParameterMap().put(TrackedParameterType.BANNER_OIDS_VIEWED, bannerOidsViewed);
        // Impressions are counted by list size, adding 0 when no banners were seen.
        incrementTrackedParameterCount(TrackedParameterType.BANNER_IMPRESSION_COUNT, getBannersForCurrentPage().size());

        // Logged through onLogAction, so track also counts page-view actions into
        // PAGE_VIEWS_COUNT.
        onLogAction(currentPageViewMetricAction, getBufferedPageViewParameterMap());
        bannersForCurrentPage.clear();
      }
    }
  }

  /**
   * Work is moved to a background AsyncTask; when the service is not running the page view is
   * dropped.
   */
  public static void pageViewed(final TrackedActionType actionType, final TrackedParameterType type,
                                final String tableName, final Bundle arguments, @Nullable final TrackedParameterMap stringValues) {
    if (AnalyticsEngine.getInstance() != null) {
      new AsyncTask<Void, Void, Void>() {
        @Override protected Void doInBackground(Void... params) {
          AnalyticsEngine.getInstance().onPageViewed(actionType, type, tableName, arguments, stringValues);
          return null;
        }
      }.execute();
    }
  }

  /**
   * Synchronized because page views arrive on background tasks and share the buffer with the
   * session-end code.
   */
  protected synchronized void onPageViewed(TrackedActionType actionType, TrackedParameterType type,
                              String tableName, Bundle arguments, @Nullable TrackedParameterMap stringValues) {
    // The raw arguments form the identity of a page view, compared with equals against the
    // previous one.
    HashMap<String, Object> tmp = new HashMap<>();
    tmp.put("actionType", actionType);
    tmp.put("type", type);
    tmp.put("tableName", tableName);
    tmp.put("arguments", arguments);
    tmp.put("stringValues", stringValues);

    // if the buffered page view parameters match, don't bother resending
    if (getBufferedPageViewParameterMap().isEmpty() || !bufferedPageViewParams.equals(tmp)) {

      // The previous page is logged only now, when a different page arrives, so its DURATION
      // covers the whole time on it.
      logBufferedPageViewed();

      // set the buffered page parameters for tracked actions
      bufferedPageViewParameterMap = setTrackedParameterMapForPageViewed(type, tableName, arguments, stringValues);
      if (nextPageViewFromMenu) {
        bufferedPageViewParameterMap.put(TrackedParameterType.FROM_MENU, true);
        nextPageViewFromMenu = false;
      }
      bufferedPageViewParams = tmp;

      // ACTION_CONTEXT records the title of the page the user came from. For example, moving from
      // a page titled "Agenda" to another gives the new page ACTION_CONTEXT "Agenda".
      if (currentPageTitle != null) {
        bufferedPageViewParameterMap.put(TrackedParameterType.ACTION_CONTEXT, currentPageTitle);
      }
      // The VIEW_TITLE value must be a String or null, since it is cast here; null makes the next
      // page carry no ACTION_CONTEXT.
      currentPageTitle = (String)bufferedPageViewParameterMap.get(TrackedParameterType.VIEW_TITLE);

      currentPageViewMetricAction = actionType;
      // Keyed by action type, so a new page with the same action type overwrites the earlier start
      // time.
      eventPageDuration.put(currentPageViewMetricAction, new Date());
    }
  }

  /**
   * Snapshots the current page's arguments before replacing them, so playbackPageViewed can later
   * re-buffer that page.
   */
  public static void pageViewedWithPlayback(final TrackedActionType actionType,
                                            final TrackedParameterType type,
                                            final String tableName,
                                            final Bundle arguments,
                                            final TrackedParameterMap stringValues) {
    if (AnalyticsEngine.getInstance() != null) {
      synchronized (AnalyticsEngine.getInstance()) {
        // A shallow clone, so the snapshot shares the Bundle and map values with the buffered
        // page.
        AnalyticsEngine.getInstance().playbackPageViewParams = (HashMap<String, Object>)AnalyticsEngine.getInstance().bufferedPageViewParams.clone();
      }
      pageViewed(actionType, type, tableName, arguments, stringValues);
    }
  }

  // readd previous buffered parameter map from buffer and clear it out
  public static void playbackPageViewed() {
    // Replays the snapshot as a fresh page view; the snapshot is emptied right after, so each
    // snapshot is replayed at most once.
    if (AnalyticsEngine.getInstance() != null) {
      HashMap<String, Object> tmp = AnalyticsEngine.getInstance().playbackPageViewParams;
      // Values are copied into locals because tmp is the instance's own map and is cleared before
      // the background page-view task runs.
      if (!tmp.isEmpty()) {
        TrackedActionType actionType = null;
        TrackedParameterType type = null;
        String tableName = null;
        Bundle arguments = null;
        TrackedParameterMap stringValues = null;
        if (tmp.get("actionType") != null) {
          actionType = (TrackedActionType)tmp.get("actionType");
        }
        if (tmp.get("type") != null) {
          type = (TrackedParameterType)tmp.get("type");
        }
        if (tmp.get("tableName") != null) {
          tableName = (String)tmp.get("tableName");
        }
        if (tmp.get("arguments") != null) {
          arguments = (Bundle)tmp.get("arguments");
        }
        if (tmp.get("stringValues") != null) {
          stringValues = (TrackedParameterMap)tmp.get("stringValues");
        }
        pageViewed(actionType, type, tableName, arguments, stringValues);
      }
      tmp.clear();
    }
  }

  /**
   * Drops the snapshot without replaying it.
   */
  public static void clearPlaybackPageViewed() {
    if (AnalyticsEngine.getInstance() != null) {
      AnalyticsEngine.getInstance().playbackPageViewParams.clear();
    }
  }

  private TrackedParameterMap setTrackedParameterMapForPageViewed(TrackedParameterType type, String tableName, Bundle arguments, @Nullable TrackedParameterMap stringValues) {
    // Read once so the debug log shows the event active when the page was buffered.
    Event selectedEvent = activeEvent;

    if (DEBUG) {
      CCLogger.verbose(TAG, "setTrackedParamterMapForPageViewed", String.format("Logging page end for type = %s, tableName = %s, arguments = %s, stringValues = %s, selectedEvent = %s", type, tableName, arguments, stringValues, selectedEvent));
    }

    // Precedence for ENTITY_TABLE_NAME: an explicit tableName reduced to its base table, then
    // "listName-listLevel" from the bundle, then the bundle's raw "tableName" string.
    TrackedParameterMap params = new TrackedParameterMap();

    // The table name is not always available; it is either passed in directly or derived from the argument bundle
    String entityTableName = buildTableNameValue(tableName, arguments);

    // on the off chance you're passing in the table name yourself, rather than only the arguments, handle that
    if (entityTableName != null) {
      params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
    } else {
      putParam(TrackedParameterType.ENTITY_TABLE_NAME, "tableName", params, arguments);
    }

    putParam(TrackedParameterType.ENTITY_RECORD_OID, "oid", params, arguments);
    // if there's a map of TrackedParameterType to values included, add those items to the tracked page parameters
    if (stringValues != null) {
      // Caller-supplied values are copied after the table name and oid, so they can override those
      // keys.
      for (TrackedParameterType currentKey : stringValues.keySet()) {
        params.put(currentKey, stringValues.get(currentKey));
      }
    }

    // put the tracked page view type here
    if (type != null) {
      params.put(TrackedParameterType.TYPE, type);
    }
    return params;
  }

  @Nullable
  private String buildTableNameValue(@Nullable String tableName, @Nullable Bundle arguments) {
    String tableNameValue = null;
    if (!StringUtility.isNullOrEmpty(tableName)) {
      tableNameValue = EntityMetadata.baseTableNameFor(tableName);

    } else if (arguments != null) {
      String listName = arguments.getString("listName");
      String listLevel = arguments.getString("listLevel");

      if (!StringUtility.isNullOrEmpty(listName) && !StringUtility.isNullOrEmpty(listLevel)) {
        tableNameValue = String.format("%s-%s", listName, listLevel);
      }
    }
    return tableNameValue;
  }

  /**
   * Copies a bundle string into the map; a missing bundle, a missing key or a non-string value
   * adds nothing.
   */
  private void putParam(TrackedParameterType paramType, String param, TrackedParameterMap params, Bundle arguments) {
    if (arguments != null) {
      String value = arguments.getString(param);
      if (value != null) {
        params.put(paramType, value);
      }
    }
  }

  /**
   * The drawer's context is the TYPE of the page currently buffered, or null when none is.
   */
  public static void logEventDrawerOpened() {
    if (AnalyticsEngine.getInstance() != null) {
      TrackedParameterMap params = new TrackedParameterMap();
      params.put(TrackedParameterType.ACTION_CONTEXT, AnalyticsEngine.getInstance().getBufferedPageViewParameterMap().get(TrackedParameterType.TYPE));
      logAction(TrackedActionType.EVENT_EXTRAS_OPENED, params);
    }
  }

  public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogExternalWebPageMetrics(context, url);
    }
  }

  /**
   * Records the opened URL under the caller's context.
   */
  protected void onLogExternalWebPageMetrics(TrackedParameterContext context, String url) {
    TrackedParameterMap params = buildBaseTrackedParameters(context);
    params.put(TrackedParameterType.LINK_URL, url);
    logAction(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, params);
  }

  public static void logContactShare(TrackedActionType actionType,
      @Nullable String fromContactOid,
      String toContactOid,
      IContact.ProfileVisibility visibility) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogContactShare(actionType, fromContactOid, toContactOid, visibility);
    }
  }

  /**
   * The role keys depend on the action. Any other action, such as EVENT_CONTACT_REMOVED, carries
   * only PROFILE_VISIBILITY, and visibility must be non-null.
   */
  protected void onLogContactShare(TrackedActionType actionType,
      @Nullable String fromContactOid,
      String toContactOid,
      IContact.ProfileVisibility visibility) {
    TrackedParameterMap params = new TrackedParameterMap();

    switch (actionType) {
      case EVENT_CONTACT_SHARED:
        params.put(TrackedParameterType.SHARER_OID, fromContactOid);
        params.put(TrackedParameterType.CONTACT_OID, toContactOid);
        break;

      case EVENT_CONTACT_ACCEPTED:
        params.put(TrackedParameterType.SHARER_OID, fromContactOid);
        params.put(TrackedParameterType.ACCEPTER_OID, toContactOid);
        break;

      case EVENT_CONTACT_IGNORED:
        params.put(TrackedParameterType.SHARER_OID, fromContactOid);
        params.put(TrackedParameterType.IGNORER_OID, toContactOid);
        break;
    }
    params.put(TrackedParameterType.PROFILE_VISIBILITY, visibility.toString());

    logAction(actionType, params);
  }

  public static void logContactExport(TrackedParameterContext context, int contactsExported) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogContactExport(context, contactsExported);
    }
  }

  /**
   * Exports differ only in the TYPE value, with contacts taking the caller's context.
   */
  protected void onLogContactExport(TrackedParameterContext context, int contactsExported) {
    logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CONTACTS, context, contactsExported);
  }

  /**
   * Notes and calendar exports use fixed contexts matching the screens they come from.
   */
  public static void logNoteExport(int notesExported) {
    logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES, TrackedParameterContext.ACTION_CONTEXT_MY_NOTES, notesExported);
  }

  public static void logCalendarExport(int scheduleItemsExported) {
    logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CALENDAR, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE, scheduleItemsExported);
  }

  private static void logDataExport(TrackedParameterValue type, TrackedParameterContext context, int itemsExported) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogDataExport(type, context, itemsExported);
    }
  }

  /**
   * METRIC_ID can be null if no id is resolved yet; getMetricId then only queues a reset.
   */
  private void onLogDataExport(TrackedParameterValue type, TrackedParameterContext context, int itemsExported) {
    TrackedActionType actionType = TrackedActionType.EVENT_DATA_EXPORT;
    TrackedParameterMap params = new TrackedParameterMap();

    params.put(TrackedParameterType.TYPE, type);
    params.put(TrackedParameterType.ACTION_CONTEXT, context);
    params.put(TrackedParameterType.EXPORT_COUNT, itemsExported);
    params.put(TrackedParameterType.METRIC_ID, getMetricId());

    logAction(actionType, params);
  }

  public static void logEventLaunchItemSelectedMetrics(LaunchItem launchItem) {
    // A null launch item logs nothing.
    if (launchItem != null) {
      TrackedActionType actionType = TrackedActionType.EVENT_ITEM_SELECTED;
      TrackedParameterMap params = new TrackedParameterMap();

      params.put(TrackedParameterType.ENTITY_TITLE, launchItem.getDisplayName());

      logAction(actionType, params);
    }
  }

  /**
   * ENTITY_TABLE_NAME and ENTITY_RECORD_OID are always present as keys, possibly with null or
   * empty values.
   */
  protected static TrackedParameterMap buildBaseTrackedParametersDetailPage(String entityTableName, String entityRecordOid) {
    TrackedParameterMap params = buildBaseTrackedParameters(TrackedParameterContext.ACTION_CONTEXT_DETAIL);
    params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
    params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);

    if (!StringUtility.isNullOrEmpty(entityTableName)) {
      params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
    }
    if (!StringUtility.isNullOrEmpty(entityRecordOid)) {
      params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
    }

    return params;
  }

  /**
   * Logs with a null value under ENTITY_VALUE.
   */
  public static TrackedParameterMap logDetailPageMetrics(TrackedActionType actionType, @Nullable String entityTableName, String entityRecordOid) {
    return logDetailPageMetrics(actionType, entityTableName, entityRecordOid, null);
  }

  public static TrackedParameterMap logDetailPageMetrics(TrackedActionType actionType, @Nullable String entityTableName, String entityRecordOid, @Nullable String value) {
    TrackedParameterMap params = buildBaseTrackedParametersDetailPage(entityTableName, entityRecordOid);

    // Ratings store the value as RATING_VALUE; every other action uses ENTITY_VALUE.
    switch (actionType) {
      case EVENT_RATING_TAPPED:
        params.put(TrackedParameterType.RATING_VALUE, value);
        break;
      default:
        params.put(TrackedParameterType.ENTITY_VALUE, value);
        break;
    }
    logAction(actionType, params);

    // When the service is running, onLogAction has already added event and auth keys to this same
    // map.
    return params;
  }

  public static TrackedParameterMap logDetailPageMetrics(String entityTableName, String entityRecordOid, @Nullable Asset asset) {
    TrackedParameterMap params = buildBaseTrackedParametersDetailPage(entityTableName, entityRecordOid);

    // Defaults to an attachment view; image assets become photo views, and a null asset logs an
    // attachment view without ASSET_OID.
    TrackedActionType actionType = TrackedActionType.EVENT_ATTACHMENT_VIEWED;
    if (asset != null) {
      params.put(TrackedParameterType.ASSET_OID, asset.getOid());
      if ("DOCUMENT".equals(asset.getAssetType())) {
        actionType = TrackedActionType.EVENT_ATTACHMENT_VIEWED;
      } else {
        if (asset.isImageAssetType()) {
          actionType = TrackedActionType.EVENT_PHOTO_VIEWED;
        }
      }
    }
    logAction(actionType, params);

    return params;
  }

  public static void logNoteTakingMetrics(TrackedParameterContext context, String entityTableName, String entityRecordOid, String message) {
    TrackedParameterMap params = buildBaseTrackedParameters(context);
    params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
    params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);

    // Only the word count of the note is logged, not its text.
    int wordcount = StringUtility.getWordCount(message);
    params.put(TrackedParameterType.WORD_COUNT, wordcount);

    logAction(TrackedActionType.EVENT_NOTE_TAKEN, params);
  }

  public static void logBookmarkMetrics(TrackedActionType actionType, TrackedParameterContext context, String entityTableName, String entityRecordOid) {
    // Normalised to the base table name before logging; a null name stays null.
    if (entityTableName != null) {
      entityTableName = EntityMetadata.baseTableNameFor(entityTableName);
    }
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onLogBookmarkMetrics(actionType, context, entityTableName, entityRecordOid);
    }
  }

  @Nullable
  protected JSONObject onLogBookmarkMetrics(TrackedActionType actionType, TrackedParameterContext context, String entityTableName, String entityRecordOid) {
    TrackedParameterMap params = buildBaseTrackedParameters(context);
    params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
    params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);

    // Returns the JSON sent to the tracker, or null when tracking is disabled.
    return onLogAction(actionType, params);
  }

  public static void logBannerTap(TrackedActionType actionType, String bannerOid) {
    TrackedParameterMap params = new TrackedParameterMap();
    params.put(TrackedParameterType.BANNER_OID, bannerOid);

    logAction(actionType, params);
  }

  public static void logEventReminderSet(TrackedParameterContext metricContext, String reminderTimeOffset, String entityTableName, String entityOid) {
    final TrackedParameterMap parameterMap = new TrackedParameterMap();
    parameterMap.put(TrackedParameterType.ACTION_CONTEXT, metricContext);
    parameterMap.put(TrackedParameterType.REMINDER_TIME_OFFSET, reminderTimeOffset);
    parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid);
    parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
    logAction(TrackedActionType.EVENT_REMINDER_SET, parameterMap);
  }

  public static void logPushEvent(String nxUrl, String eventOid, String eventShortName) {
    boolean hasUrl = !StringUtility.isNullOrEmpty(nxUrl);

    TrackedParameterMap parameterMap = new TrackedParameterMap();
    // The flag is stored as a TrackedParameterValue, and the URL itself only when it is non-empty.
    parameterMap.put(TrackedParameterType.PUSH_NOTIFICATION_HAS_URL, hasUrl ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
    if (hasUrl) {
      parameterMap.put(TrackedParameterType.PUSH_NOTIFICATION_URL, nxUrl);
    }
    parameterMap.put(TrackedParameterType.EVENT_OID, eventOid);
    parameterMap.put(TrackedParameterType.EVENT_SHORTNAME, eventShortName);

    logAction(TrackedActionType.EVENT_PUSH_NOTIFICATION_VIEWED, parameterMap);
  }

  public static void logEventLocationNavigated(String mapType, String locationOid, String locationName) {
    TrackedParameterMap parameterMap = new TrackedParameterMap();
    parameterMap.put(TrackedParameterType.MAP_TYPE, mapType);
    parameterMap.put(TrackedParameterType.LOCATION_OID, locationOid);
    parameterMap.put(TrackedParameterType.LOCATION_NAME, locationName);

    logAction(TrackedActionType.EVENT_LOCATION_NAVIGATED, parameterMap);
  }

  /**
   * Logs an item with no invitee, so a non-deleted item is reported as created.
   */
  public static void logAppointment(@Nullable ScheduleItem item) {
    logAppointment(item, null, null);
  }

  public static void logAppointment(@Nullable ScheduleItemInvitee invitee) {
    logAppointment(invitee, null);
  }

  /**
   * Resolves the invitee's schedule item asynchronously before logging; a null invitee reports
   * null to the callback at once.
   */
  public static void logAppointment(final ScheduleItemInvitee invitee, @Nullable final LogActionCallback callback) {
    if (invitee == null) {
      if (callback != null) {
        callback.onCallback(null);
      }
    } else {
      invitee.getAssociatedScheduleItem(new ScheduleItemInvitee.AssociatedScheduleItemCallback() {
        @Override public void onCallback(ScheduleItem item) {
          logAppointment(item, invitee, callback);
        }
      });
    }
  }

  /**
   * The callback gets the logged map, or null when nothing was logged.
   */
  private static void logAppointment(final ScheduleItem item,
                                     final ScheduleItemInvitee invitee,
                                     @Nullable final LogActionCallback callback) {
    if (item == null) {
      if (callback != null) {
        callback.onCallback(null);
      }
    } else {
      // The invitee count decides the item type: more than zero is an appointment, zero or less is
      // personal.
      item.getInviteeCount(new ScheduleItem.InviteeCountCallback() {
        @Override public void onCallback(int count) {
          TrackedParameterMap map = null;
          TrackedParameterValue metricType = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT;
          if (count <= 0) {
            metricType = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_PERSONAL;
          }

          // Deletion is reported as canceled regardless of the invitee's state.
          if (ScheduleItem.Status.deleted.name().equals(item.getStatus())) {
            map = logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW, metricType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, count, item);
          } else {
            // With invitees and an invitee, only ACCEPTED or DECLINED is logged; any other state
            // logs nothing and the callback gets null. For example, count 3 with ACCEPTED logs
            // APPOINTMENT/ACCEPTED, while count 0 logs PERSONAL/CREATED.
            if (count > 0 && invitee != null) {
              switch (invitee.getState()) {
                case ACCEPTED:
                  map = logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW, metricType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED, count, item);
                  break;

                case DECLINED:
                  map = logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW, metricType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_DECLINED, count, item);
                  break;
              }
            } else {
              map = logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW, metricType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, count, item);
            }
          }
          if (callback != null) {
            callback.onCallback(map);
          }
        }
      });
    }
  }

  public static TrackedParameterMap logEventScheduleItem(TrackedParameterContext context, TrackedParameterValue type, TrackedParameterValue action, int numOfInvitees, ScheduleItem scheduleItem) {
    TrackedParameterMap params = new TrackedParameterMap();
    params.put(TrackedParameterType.ACTION_CONTEXT, context);
    params.put(TrackedParameterType.TYPE, type);
    params.put(TrackedParameterType.ACTION, action);
    params.put(TrackedParameterType.INVITEES, numOfInvitees);

    // Entity keys are added only for the ENTITY type when the item has a non-empty table name.
    if (type == TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY && !TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
      params.put(TrackedParameterType.ENTITY_TABLE_NAME, scheduleItem.getEntityTableName());
      params.put(TrackedParameterType.ENTITY_RECORD_OID, scheduleItem.getEntityRecordOid());
    }
    logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, params);
    return params;
  }

  public static void logEventMessageSent() {
    // A null map is replaced by an empty one in onLogAction.
    logAction(TrackedActionType.EVENT_MESSAGE_SENT, null);
  }

  @Nullable
  public static JSONObject logAction(@Nullable TrackedActionType actionType, @Nullable TrackedParameterMap params) {
    JSONObject object = null;
    if (AnalyticsEngine.getInstance() != null) {
      object = getInstance().onLogAction(actionType, params);
    } else {
      sendIntent(6, actionType, params);
    }
    return object;
  }

  @Nullable
  protected JSONObject onLogAction(@Nullable TrackedActionType actionType, @Nullable TrackedParameterMap params) {
    if (DEBUG) {
      CCLogger.verbose(TAG, "logAction", String.format("action = %s, params = %s, errorOnStartup = %s", actionType, params, errorOnStartup));
    }

    // The caller's map is modified in place below.
    if (params == null) {
      params = new TrackedParameterMap();
    }

    // An explicit EVENT_OID from the caller takes precedence over the active event.
    if (!params.containsKey(TrackedParameterType.EVENT_OID) && activeEvent != null) {
      // add the event to the parameters if the parameters do not already contain an event
      params.put(TrackedParameterType.EVENT_OID, activeEvent.getOid());
      params.put(TrackedParameterType.EVENT_SHORTNAME, activeEvent.getShortName());
    }

    // Put authentication status with every metric logged
    params.put(TrackedParameterType.AUTHENTICATION_STATUS, AuthenticationHelper.isAuthenticated());

    // Converted to JSON only now, after all implicit keys are added.
    return track(actionType, params.toJSON());
  }

  @Nullable
  private JSONObject track(TrackedActionType action, @Nullable JSONObject properties) {
    // Returns null when nothing is sent, whether because startup failed or because no tracker
    // exists.
    if (errorOnStartup) {
      properties = null;
    } else {
      // Covers actions logged before onStartAnalytics set the start date.
      if (appStartDate == null) {
        setAppStartDate(new Date());
      }
      if (getSharedTracker() != null) {
        // Counted before sending, so the counters include every action handed to the tracker.
        incrementTrackedParameterCount(action);
        getSharedTracker().track(action.toString(), properties);
      } else {
        properties = null;
      }
    }
    return properties;
  }

  /**
   * Starts collecting data for the session.
   * @see #stopAnalytics()
   */
  public static void startAnalytics() {
    sendIntent(1);
  }

  /**
   * Synchronized with onStopAnalytics, since start and stop both change hasStarted.
   */
  protected synchronized void onStartAnalytics() {
    // Resets the session clock on every start task, even when the session was already started.
    setAppStartDate(new Date());
    // if metricid isn't even set up, do not create a mixpanel instance
    if (metricId != null) {
      if (DEBUG) {
        CCLogger.verbose(TAG, "startAnalytics", String.format("errorOnStartup = %s, ", errorOnStartup));
      }
      if (getSharedTracker() != null) {
        if (!hasStarted) {
          hasStarted = true;

          // FIRST_TIME stays true until logAppUpTime clears it at the end of the first session.
          if (PreferencesHelper.getIsFirstLoad()) {
            logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, true);
          } else {
            logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, false);
          }
        }
      }
    }
  }

  /**
   * Stops collecting data for the session.
   * @see #startAnalytics()
   */
  public static void stopAnalytics() {
    sendIntent(2);
  }

  protected synchronized void onStopAnalytics() {
    if (DEBUG) {
      CCLogger.verbose(TAG, "stopAnalytics", String.format("errorOnStartup = %s, ", errorOnStartup));
    }
    // Cleared first, so a start arriving after this begins a new session.
    hasStarted = false;
    if (!errorOnStartup) {
      // Logs APP_SESSION_ENDED, then any open event session, then flushes queued events to the
      // network.
      logAppUpTime();
      if (activeEvent != null) {
        onLogEventSessionEnded();
      }
      if (getSharedTracker() != null) {
        getSharedTracker().flush();
      }
    }
  }

  /**
   * Retrieves the tracker token
   * @return a string for the current tracker token
   */
  @NonNull
  protected String tokenForCurrentEnvironment() {
    // The token comes from a string resource; the environment is read only for the debug log.
    final String token = ApplicationDelegate.getContext().getString(R.string.metrics_token);
    Environment environment = ApplicationDelegate.getEnvironment();
    if (DEBUG) {
      CCLogger.verbose(TAG, "tokenForCurrentEnvironment", String.format("environment = %s", environment));
    }
    return token;
  }

  protected void setAppStartDate(Date date) {
    appStartDate = date;
  }

  void logAppUpTime() {
    if (DEBUG) {
      CCLogger.verbose(TAG, "logAppUpTime", "");
    }

    // The pending page is logged first, so it is included in the page-view count reported below.
    logBufferedPageViewed();
    // Page state is wiped so nothing carries over into the next session.
    clearAllPageViewedVariables();

    Integer pageViews = trackedParamCount.get(TrackedParameterType.PAGE_VIEWS_COUNT);
    Integer contactShared = trackedParamCount.get(TrackedParameterType.CONTACT_SHARED_COUNT);
    Integer notesTaken = trackedParamCount.get(TrackedParameterType.NOTES_TAKEN_COUNT);
    Integer scheduledItems = trackedParamCount.get(TrackedParameterType.SCHEDULED_ITEM_COUNT);
    Integer bookmarks = trackedParamCount.get(TrackedParameterType.BOOKMARK_COUNT);
    Integer reminders = trackedParamCount.get(TrackedParameterType.REMINDER_COUNT);
    Integer bannerImpressions = trackedParamCount.get(TrackedParameterType.BANNER_IMPRESSION_COUNT);

    TrackedParameterMap params = new TrackedParameterMap();
    // Read before setIsFirstLoad(false) below, so the first session reports true.
    params.put(TrackedParameterType.FIRST_TIME, PreferencesHelper.getIsFirstLoad());
    if (appStartDate != null) {
      long duration = DateUtility.getElapsedTimeInSecondsSinceCreation(appStartDate, true);
      params.put(TrackedParameterType.DURATION, duration);
    }

    // Counters never incremented this session are reported as 0.
    params.put(TrackedParameterType.PAGE_VIEWS_COUNT, pageViews == null ? 0 : pageViews);
    params.put(TrackedParameterType.CONTACT_SHARED_COUNT, contactShared == null ? 0 : contactShared);
    params.put(TrackedParameterType.NOTES_TAKEN_COUNT, notesTaken == null ? 0 : notesTaken);
    params.put(TrackedParameterType.SCHEDULED_ITEM_COUNT, scheduledItems == null ? 0 : scheduledItems);
    params.put(TrackedParameterType.BOOKMARK_COUNT, bookmarks == null ? 0 : bookmarks);
    params.put(TrackedParameterType.REMINDER_COUNT, reminders == null ? 0 : reminders);
    params.put(TrackedParameterType.BANNER_IMPRESSION_COUNT, bannerImpressions == null ? 0 : bannerImpressions);
    PreferencesHelper.setIsFirstLoad(false);

    // Drains all counters into the map, including any not listed above, leaving trackedParamCount
    // empty for the next session.
    setTrackedParameterCounts(params);
    logAction(TrackedActionType.APP_SESSION_ENDED, params);
  }

  private void clearAllPageViewedVariables() {
    bufferedPageViewParameterMap = null;
    bufferedPageViewParams.clear();
    playbackPageViewParams.clear();
    currentPageTitle = null;
    currentPageViewMetricAction = null;
    eventPageDuration.clear();
  }

  /**
   * For a given {@link TrackedActionType} returns the counter parameter it increments.
   * @param type the tracked action
   * @return the counter parameter, or null if the action isn't counted
   */
  protected TrackedParameterType getTrackedParam(@Nullable TrackedActionType type) {
    TrackedParameterType countType = null;
    if (type == null) {
      countType = null;
    } else {
      switch (type) {
        case EVENT_PAGE_VIEWED:
        case APP_PAGE_VIEWED:
          countType = TrackedParameterType.PAGE_VIEWS_COUNT;
          break;
        case EVENT_SCHEDULE_ITEM: // personal & public appts
          countType = TrackedParameterType.SCHEDULED_ITEM_COUNT;
          break;
        case EVENT_BOOKMARK_CREATED: // only bookmarks newly created (not deleted)
          countType = TrackedParameterType.BOOKMARK_COUNT;
          break;
        case EVENT_CONTACT_ACCEPTED:
        case EVENT_CONTACT_IGNORED:
        case EVENT_CONTACT_SHARED:
        case EVENT_CONTACT_REMOVED:
          countType = TrackedParameterType.CONTACT_SHARED_COUNT;
          break;
        case EVENT_REMINDER_SET:
          countType = TrackedParameterType.REMINDER_COUNT;
          break;
        case EVENT_NOTE_TAKEN:
          countType = TrackedParameterType.NOTES_TAKEN_COUNT;
          break;
      }
    }
    return countType;
  }

  private void incrementTrackedParameterCount(TrackedActionType type) {
    TrackedParameterType countType = getTrackedParam(type);
    if (countType != null) {
      incrementTrackedParameterCount(countType, 1);
    }
  }

  private void incrementTrackedParameterCount(TrackedParameterType countType, int incrementNumber) {
    // Adds to any existing count. For example, a previous count of 4 plus 2 gives 6, while a
    // missing counter starts at the increment.
    Integer previousCount = trackedParamCount.get(countType);
    Integer count = previousCount != null ? incrementNumber + previousCount : incrementNumber;
    trackedParamCount.put(countType, count);
  }

  private void setTrackedParameterCounts(TrackedParameterMap params) {
    if (DEBUG) {
      CCLogger.verbose(TAG, "setTrackedParameterCounts", String.format("params = %s", params));
    }
    // Iterates over a copy of the keys so removing entries during the loop is allowed.
    Set<TrackedParameterType> keys = new HashSet<>(trackedParamCount.keySet());
    for (TrackedParameterType type : keys) {
      params.put(type, trackedParamCount.remove(type));
    }
  }

  /**
   * MixPanel shared instance
   * @return MixpanelAPI instance to be used in the singleton instance of this object
   */
  synchronized MixpanelAPI getSharedTracker() {
    if (sharedTracker == null) {
      final String token = tokenForCurrentEnvironment();
      sharedTracker =  MixpanelAPI.getInstance(this, token);
      // Super properties are attached to every event the tracker sends; failing to register them
      // sets errorOnStartup.
      registerSuperProperties();
    }
    return sharedTracker;
  }

  private void registerSuperProperties() {
    // Register Super Properties
    final String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
    final String appShortName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

    try {
      JSONObject bucketProperty = new JSONObject();
      bucketProperty.put("app_oid", appOid);
      bucketProperty.put("app_short_name", appShortName);

      Context context = ApplicationDelegate.getContext();

      // Screen width and language are captured once, when the tracker is created.
      bucketProperty.put("Smallest Screen Width DP", context.getResources().getConfiguration().smallestScreenWidthDp);
      bucketProperty.put("Language", getLanguageProperty());
      sharedTracker.registerSuperProperties(bucketProperty);
      if (DEBUG) {
        CCLogger.verbose(TAG, "getSharedTracker", String.format("Initialized MixPanel Metrics with super properties = %s, ", bucketProperty));
      }
    } catch (JSONException e) {
      errorOnStartup = true;
      CCLogger.error(TAG, "getSharedTracker", String.format("Error registering super properties. appOid = %s, appShortName = %s. Error message = %s", appOid, appShortName, e.getLocalizedMessage()), e);
      ErrorTracker.logSilentException(getClass(), new Exception("MixPanel Metrics could not be initialized. Exception while registering super properties.", e));
    }
  }

  @NonNull
  protected String getLanguageProperty() {
    // Builds a lowercase language tag. For example, language "en" with country "US" gives "en-us",
    // "en" alone gives "en", and an empty language gives "unknown".
    String language = Locale.getDefault().getLanguage();
    String languageCountryCode = Locale.getDefault().getCountry();

    String languageProperty = "unknown";
    if (!StringUtility.isNullOrEmpty(language)) {
      languageProperty = language;
      if (!StringUtility.isNullOrEmpty(languageCountryCode)) {
        languageProperty += "-" + languageCountryCode;
      }
      languageProperty = languageProperty.toLowerCase(Locale.US);
    }

    return languageProperty;
  }

  /**
   * Only the orientation int is sent, as task 3; parseIntent defaults a missing value to 1, the
   * portrait constant.
   */
  public static void updateOrientation(@NonNull  Configuration configuration) {
    int orientation = configuration.orientation;
    Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
    intent.putExtra("com.crowdcopmass.analytics.task", 3);
    intent.putExtra("properties", orientation);
    ApplicationDelegate.getContext().startService(intent);
  }

  protected void onUpdateOrientation(int orientation) {
    String orientationString = null;

    // Any other value, such as undefined, leaves null and removes the Orientation property.
    switch (orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        orientationString = "Portrait";
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        orientationString = "Landscape";
        break;
      case Configuration.ORIENTATION_SQUARE:
        orientationString = "Square";
        break;
    }
    registerOrientationSuperProperty(orientationString);

  }

  private void registerOrientationSuperProperty(String orientation) {
    // Does nothing until the tracker exists; if the put fails, an empty object is still
    // registered.
    if (sharedTracker != null) {
      {
        // clear super property
        if (TextUtils.isEmpty(orientation)) {
          sharedTracker.unregisterSuperProperty("Orientation");
        } else {
          JSONObject bucketProperty = new JSONObject();
          try {
            bucketProperty.put("Orientation", orientation);
          } catch (JSONException e) {
            CCLogger.error(TAG, "registerOrientationSuperProperty: ", "failed to register variable properties", e);
            ErrorTracker.logSilentException(AnalyticsEngine.class, e);
          }
          sharedTracker.registerSuperProperties(bucketProperty);
        }
      }
    }
  }

  /**
   * Returns the current value, which stays null on first use because the reset runs later on the
   * service.
   */
  public static String getMetricId() {
    if (metricId == null) {
      resetMetricId();
    }
    return metricId;
  }

  @Nullable
  protected String getAdvertisingId(Context context) {
    AdvertisingIdClient.Info adInfo = null;
    try {
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

    } catch (IOException e) {
      // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
      CCLogger.error(TAG, "getAdvertisingId: ", "play services not available", e);
    } catch (GooglePlayServicesNotAvailableException e) {
      // Google Play services is not available entirely.
    } catch (GooglePlayServicesRepairableException e) {
      CCLogger.error(TAG, "getAdvertisingId: ", "play services not available", e);
    }
    return adInfo != null ? adInfo.getId() : null;
  }

  /**
   * Dropped when the service is not running.
   */
  public static void logBannerOid(String bannerOid) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().addBannerOid(bannerOid);
    }
  }

  protected ArrayList<String> getBannersForCurrentPage() {
    if (bannersForCurrentPage == null) {
      bannersForCurrentPage = new ArrayList<>();
    }
    return bannersForCurrentPage;
  }

  /**
   * At most 20 banner oids are kept per page; later ones are ignored until the list is cleared
   * after the page is logged.
   */
  protected synchronized void addBannerOid(String bannerOid) {
    if (getBannersForCurrentPage().size() < 20) {
      // max 20 banners per page
      getBannersForCurrentPage().add(bannerOid);
    }
  }

  /**
   * The notification counters only change while the service is running and are reset when an event
   * session starts.
   */
  public static void incrementTotalUnreadNotifications() {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onIncrementTotalUnreadNotifications();
    }
  }

  protected void onIncrementTotalUnreadNotifications() {
    totalUnreadNotifications++;
    if (DebugConstants.DEBUG_MESSAGING_METRICS) {
      CCLogger.verbose(TAG, "incrementTotalUnreadNotifications", "totalUnreadNotifications = " + totalUnreadNotifications);
    }
  }

  public static void incrementTappedUnreadNotifications() {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().onIncrementTappedUnreadNotifications();
    }
  }

  public void onIncrementTappedUnreadNotifications() {
    tappedUnreadNotifications++;
    if (DebugConstants.DEBUG_MESSAGING_METRICS) {
      CCLogger.verbose(TAG, "incrementTappedUnreadNotifications", "totalTappedNotifications = " + tappedUnreadNotifications);
    }
  }

  /**
   * The sync counters below are recorded only while the service runs and are summarised in
   * EVENT_SESSION_ENDED.
   */
  public static void incrementBigSyncCount() {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().bigSyncCount++;
    }
  }

  public static void incrementDownSyncCount() {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().downSyncCount++;
    }
  }

  public static void incrementDownSyncFailureCount() {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().downSyncFailureCount++;
    }
  }

  public static void logSyncRowChanges(int numOfChanges) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().downSyncRowChangesCount += numOfChanges;
    }
  }

  /**
   * Each duration is kept individually, so the session end can compute total, min and max.
   */
  public static void logDownSyncDuration(long milliseconds) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().downSyncDurations.add(milliseconds);
    }
  }

  /**
   * The flag applies to the next new page view buffered by onPageViewed.
   */
  public static void setNextPageViewFromMenu(boolean enabled) {
    if (AnalyticsEngine.getInstance() != null) {
      getInstance().nextPageViewFromMenu = enabled;
    }
  }

  /**
   * Receives the map that logAppointment logged, or null when nothing was logged.
   */
  public interface LogActionCallback {
    void onCallback(@Nullable TrackedParameterMap params);
  }

}
