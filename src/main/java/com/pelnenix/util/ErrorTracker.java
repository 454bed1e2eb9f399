package com.pelnenix.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Splunk support library to track exceptions and report analytics.<p>
 * <p/>
 * Configure by setting the Splunk API key in error_tracker_token in the module's strings.xml.
 */

public abstract class ErrorTracker {


   private static final String TAG = ErrorTracker.class.getSimpleName();
   private static boolean bugSenseIsEnabled;
   /**
    * True only after Mint has started without error. While it is false, every call except
    * setUserIdentifier does nothing.
    */
   private static boolean initialized;

   private static String buildVersion = null;

   /**
    * Retrieve the bugSense key.
    *
    * @return - the Bugsense key or empty string if no key was found.
    */
   private static String getBugsenseKey() {
      // Also sets bugSenseIsEnabled as a side effect, so it must run before any code that reads
      // that flag.
      String bugsenseKey = ApplicationDelegate.getContext().getString(R.string.error_tracker_token);
      bugSenseIsEnabled = !TextUtils.isEmpty(bugsenseKey);
      return bugsenseKey;
   }


   /**
    * Assembles a String to display the current build number for the application and displays in a Toast message
    *
    * @param applicationContext Context
    * @return a Toast
    */
   public static Toast getBuildVersionToast (final Context applicationContext) {
      // When no build version could be read, string concatenation appends the text "null".
      return Toast.makeText(applicationContext,
              applicationContext.getString(R.string.build_version) + getBuildVersion(applicationContext),
              Toast.LENGTH_LONG);
   }

   private static String getBuildVersion (Context context) {
      // Only a non-null result is cached. While the file is missing or unreadable, every call
      // reads the resource again.
      if (buildVersion == null) {
         buildVersion = loadBuildVersionFromBundle(context);
      }
      return buildVersion;
   }

   /**
    * Initializes Splunk.
    *
    * @param applicationContext - The application context.
    */
   public static void initTracker (Context applicationContext) {

      if (DebugConstants.DEBUG) {
         CCLogger.log(TAG, "initTracker for context=" + applicationContext);
      }

      // Must stay before the check below, which reads the flag this call sets.
      final String bugSenseKey = getBugsenseKey();

      if (bugSenseIsEnabled) {

         try {
            // Runs before initAndStartSession so the setting is already in place when the session
            // starts.
            Mint.disableNetworkMonitoring();
            Mint.initAndStartSession(applicationContext, bugSenseKey);
         } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "initTracker", String.format("Error! Error message = %s", e.getLocalizedMessage()), e);
            initialized = false;
            return;
         }
         initExtras(applicationContext);

      } else {

         CCLogger.warn(TAG, "initTracker", String.format("BugSense is not configured for development. Skipping BugSense initialization"));

      }
      // False when no key is configured, so all later gated calls do nothing.
      initialized = bugSenseIsEnabled;
   }

   private static void initExtras (Context applicationContext) {
      // These same keys are written again on each event selection, which refreshes them with
      // current values.
      Mint.addExtraData("build_version", getBuildVersion(applicationContext));
      Mint.addExtraData("application_oid", applicationContext.getString(R.string.cc_application_oid));
      Mint.addExtraData("environment", applicationContext.getString(R.string.cc_environment));
   }

   /**
    * Updates the Splunk application extras to contain information about the selected event.
    *
    * @param appFiltered True, if event schema context should be associated with this tracker
    */
   public static void onEventSelected (boolean appFiltered) {
      if (initialized) {
         // The base extras are re-added before the event fields are written.
         initExtras(ApplicationDelegate.getContext());
         Event event = Event.getSelectedEvent();
         if (event != null) {
            Mint.addExtraData("event_oid", Event.getSelectedEventOid());
            // The schema is looked up only for app-filtered events. Otherwise, or when the setting
            // is absent, "unknown" is reported.
            String schemaContext = null;
            if (appFiltered) {
               schemaContext = EventSetting.settingValueForName("schemaVersion");
            }
            if (schemaContext == null) {
               schemaContext = "unknown";
            }
            Mint.addExtraData("event_schema", schemaContext);

         } else {
            // "N/A" overwrites any values left over from a previously selected event.
            Mint.addExtraData("event_oid", "N/A");
            Mint.addExtraData("event_schema", "N/A");
         }
      }
   }

   /**
    * Closes the Splunk session.
    *
    * @param applicationContext - The application context
    */
   public static void closeTracker (Context applicationContext) {

      if (initialized) {
         if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "closeTracker: for context=" + applicationContext);
         }

         Mint.closeSession(applicationContext);
      }

   }

   /**
    * Sends a caught exception to Splunk, using the class name as the tag.
    *
    * @param c - The class to log the exception
    * @param t - The handled exception.
    */
   public static void logSilentException (Class<?> c, Throwable t) {
      // Class.toString returns "class " plus the full name, so the tag holds the qualified name
      // while the map also holds the simple name.
      logSilentException(c, c.toString(), t);
   }

   /**
    * Sends a caught exception to Splunk together with the class name and an optional tag.
    *
    * @param c   - The class to log the exception
    * @param tag - An optional string parameter; omitted from the report when null.
    * @param t   - The handled exception.
    */
   public static void logSilentException (Class<?> c, String tag, Throwable t) {

      if (initialized) {
         HashMap<String, Object> map = new HashMap<>();
         map.put("class", c.getSimpleName());
         if (tag != null)
            map.put("tag", tag);

         // The wrapper keeps t as its cause and copies its message.
         Mint.logExceptionMap(map, new HandledException(t));
      }
   }

   private static class HandledException extends Exception {
      public HandledException (Throwable t) {
         super(t.getMessage(), t);
      }
   }

   /**
    * @param applicationContext Context of the application.
    * @return build version, the text following "BUILD" in the built-in file "buildversion"
    */
   public static String loadBuildVersionFromBundle (final Context applicationContext) {

      String buildVersion = null;

      InputStream is = null;
      BufferedReader reader = null;

      try {

         final String buildToken = "BUILD";

         is = applicationContext.getResources().openRawResource(com.pelnenix.appiZ6sQucn1b.R.raw.buildversion);

         if (is != null) {
            reader = new BufferedReader(new InputStreamReader(is));

            String line;

            while ((line = reader.readLine()) != null) {
               if (line.contains(buildToken)) {
                  // Skips the token and one separator character, counted from the start of the
                  // line, so the token is expected to begin it. "BUILD 1234" gives "1234". The
                  // first matching line wins.
                  buildVersion = line.substring(buildToken.length() + 1);
                  break;
               }
            }
         }

      } catch (FileNotFoundException e) {
         CCLogger.warn(TAG, "loadBuildVersionFromBundle: ", "build version file could not be found.");
      } catch (IOException e) {
         CCLogger.warn(TAG, "loadBuildVersionFromBundle: ", "encountered IOException while trying to read the buildversion file.");
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }

            if (is != null) {
               is.close();
            }
         } catch (IOException e) {
            // Unlikely to happen
         }
      }

      // Null when the file is missing or unreadable, or when no line contains the token.
      return buildVersion;
   }

   /**
    * Adds a Splunk Breadcrumb for a URL. This sets the URL's scheme, host and parameters. It strips away the fragment
    * and path, to prevent Personally Identifiable or Sensitive Information making it off the phone.
    *
    * @param url - The url to log.
    */
   public static void leaveUrlBreadcrumb (String url) {
      if (initialized) {
         Mint.leaveBreadcrumb(generateBreadcrumb(url));
      }
   }

   protected static String generateBreadcrumb (String url) {
      // Leave out the path because it may contain Personally Identifiable Information (PII).

      Uri uri = Uri.parse(url);
      StringBuilder sb = new StringBuilder();
      sb.append("scheme=").append(uri.getScheme());
      sb.append(" host=").append(uri.getHost());
      sb.append(" parameters=").append(uri.getEncodedQuery());

      return sb.toString();
   }

   /**
    * Adds a Splunk Breadcrumb. This breadcrumb will be attached to all reports sent in this session.
    *
    * @param breadcrumb - String describing breadcrumb on usage
    */
   public static void leaveBreadcrumb (String breadcrumb) {

      if (initialized) {
         Mint.leaveBreadcrumb(breadcrumb);
      }

   }

   /**
    * Open a Splunk session.
    *
    * @param applicationContext - The application context
    */
   public static void openTracker (Context applicationContext) {

      if (initialized) {
         Mint.startSession(applicationContext);
      }

   }

   /**
    * @param userId - identifier attached to Splunk reports
    */
   public static void setUserIdentifier (String userId) {

      // Not gated by initialized, so this reaches Mint even when the tracker never started.
      Mint.setUserIdentifier(userId);

   }

}
