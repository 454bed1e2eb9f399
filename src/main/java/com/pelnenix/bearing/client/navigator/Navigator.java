package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.EventSplashController;
import com.pelnenix.bearing.client.eventguide.controller.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles broadcasts whose data string is a URL, and also acts as the app-wide router reached
 * through getInstance. Every openUrl overload ends in the five-argument version.
 */
public class Navigator extends BroadcastReceiver {
    static Location location;
    private static final String TAG = Navigator.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static Navigator instance = null;

    // access control
    private NavigationAccessController accessControlHandler =  new NavigationAccessController();

    // thread-safety
    private AtomicBoolean transactionIsPending = new AtomicBoolean(false);
    
    /**
     * Private so that callers go through getInstance.
     */
    private Navigator() {
    }

    public static Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast intent's data string is the URL. With no flags argument, the -1 sentinel
        // is used, so nx activity intents keep their default flags.
        String urlString = intent.getDataString();
        openUrl(urlString, context);
    }

    public boolean openUrl(String urlString) {
        // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is set, because Android requires
        // a new task when an activity is started from a non-activity context.
        return openUrl(urlString, ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK, null, null);
    }
    
    public boolean openUrl(String urlString, Context theContext) {
        // -1 means "no explicit flags". openNXUrl then leaves the intent's flags untouched, and
        // openWeb applies only its own common flags.
        return openUrl(urlString, theContext, -1, null, null);
    }

    public boolean openUrl(String urlString, Context theContext, int flags, Bundle extras) {
        return openUrl(urlString, theContext, flags, null, extras);
    }

    public boolean openEventUrl(String eventOid, String urlString, Context theContext) {
        return openEventUrl(eventOid, urlString, theContext, null);
    }

    public boolean openEventUrl(String eventOid, String urlString, Context theContext, Bundle extras) {
        boolean result = false;
        if(DEBUG) {
            CCLogger.log(TAG, "openEventUrl", "eventOid = "+eventOid + ", urlString = " + urlString +
                ", hasExtras = " + (extras != null));
        }
        // Only an event that exists and is marked downloaded is navigated to. Any other oid logs a
        // warning and returns false.
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if(event != null && event.isDownloaded()) {
            result = openEventUrl(event, urlString, theContext, extras);
        } else {
            CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
        }

        return result;
    }

    public boolean openEventUrl(Event event, String urlString, Context theContext, Bundle extras) {
        boolean result = false;
        if(DEBUG) {
            CCLogger.log(TAG, "openEventUrl", "event = "+event + ", urlString = " + urlString +
                ", hasExtras = " + (extras != null));
        }

        try {
            if(StringUtility.isNullOrEmpty(urlString)) {
                urlString = "nx://home";
            }

            if(urlString.startsWith("http://") || urlString.startsWith("https://")) {
                openUrl(urlString);
            } else if(urlString.startsWith("nx://")) {
                String selectedEvent = Event.getSelectedEventOid();

                if(DEBUG) {
                    CCLogger.log(TAG, "openEventUrl", String.format("nxUrl = %s, selected event = %s, event in notification = %s",
                            urlString, selectedEvent, event.getOid()));
                }


                // Three cases. In the foreground with a different event selected, the selection
                // switches and the event guide opens from the application context, and the result
                // stays false. In the foreground with the same event, the guide opens from
                // theContext and the result is true. In the background or with no event selected,
                // the event is selected and launched through openEvent.
                if(ApplicationDelegate.isForegrounded() && !StringUtility.isNullOrEmpty(selectedEvent)) {
                    if(selectedEvent.compareTo(event.getOid()) != 0) {
                        if(DEBUG) {
                            CCLogger.log(TAG, "openEventUrl", "Opening to new event "+ urlString + ".");
                        }
                        Event.setSelectedEvent(event);
                        // urlString is passed as urlToOpenAfter, so openNXUrl stores it in the
                        // "nxUrl" extra and nests extras under "com.pelnenix.extraData" for the
                        // event guide to open next.
                        openUrl("nx://eventGuide", ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK, urlString, extras);
                    } else if(selectedEvent.compareTo(event.getOid()) == 0) {
                        if(DEBUG) {
                            CCLogger.log(TAG, "openEventUrl", "Opening to current event "+ urlString + ".");
                        }
                        openUrl("nx://eventGuide", theContext, Intent.FLAG_ACTIVITY_NEW_TASK, urlString, extras);
                        result = true;
                    }
                } else {
                    if(DEBUG) {
                        CCLogger.log(TAG, "openEventUrl", "Opening to event url "+ urlString + ", application not in foreground.");
                    }
                    Event.setSelectedEvent(event);
                    openEvent(event, urlString, -1, extras, false);
                    result = true;
                }
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "openEventUrl", String.format(
                "Error opening url for notification. event = %s, urlString = %s, theContext = %s. Error message = %s",
                event, urlString, theContext, e.getLocalizedMessage()), e);
        }

        return result;
    }

    public void openEvent(Event event, String urlString) {
        openEvent(event, urlString, -1, null, false);
    }

    /**
     * Builds an ACTION_MAIN intent that carries the target URL ("nxUrl"), the event oid, the
     * optional extras bundle and the Event itself, so the launched controller can restore the
     * event. Flags of -1 become FLAG_ACTIVITY_NEW_TASK. Any other value replaces the defaults
     * outright.
     */
    public Intent getEventLaunchIntent(Context context, Event event, String urlString, int flags, Bundle extras, boolean forceSkipSplash) {
        Intent toLaunch = new Intent(Intent.ACTION_MAIN);

        if(flags == -1) {
            toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            toLaunch.setFlags(flags);
        }

        // This is to determine if the controller has
        // a splash page or not so
        // if forceSkipSplash is true set the eventGuide url
        // to the controller
        if(!forceSkipSplash) {
            Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl("nx://splash");
            toLaunch.setClass(context, theControllerClass);
        } else {
            toLaunch.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
        }
        
        toLaunch.putExtra("nxUrl",urlString);
        toLaunch.putExtra("eventOid",event.getOid());
        if (extras != null) {
            toLaunch.putExtra("com.pelnenix.extraData", extras);
        }
        
        toLaunch.putExtra("com.pelnenix.activeEvent", event);
        
        return toLaunch;
    }
    
    public void openEvent(Event event, String urlString, int flags, Bundle extras,
            boolean forceSkipSplash) {
        // Always starts from the application context. This works only because getEventLaunchIntent
        // turns the -1 sentinel into FLAG_ACTIVITY_NEW_TASK. An explicit flags value without that
        // flag reaches startActivity as given.
        Intent toLaunch = getEventLaunchIntent(ApplicationDelegate.getContext(), event, urlString, flags, extras, forceSkipSplash);
        ApplicationDelegate.getContext().startActivity(toLaunch);
    }

    public boolean openUrl(String urlString, Context theContext, int flags,
            String urlToOpenAfter) {
        return openUrl(urlString, theContext, flags, urlToOpenAfter, null);
    }

    /**
     * Returns silently on a null asset or null context. The anonymous PdfOpenManager forwards the
     * ready download path to onAssetReady with the same context, so the viewer starts from the
     * caller's context once the asset is available.
     */
    public void openPdfAsset(Asset asset, final Context theContext) {
        if(asset == null || theContext == null ) {
            return;
        }
        
        PdfOpenManager mgr = new PdfOpenManager(asset) {
            @Override
            public void onAssetReady(String assetDownloadPath) {
               Navigator.this.onAssetReady(assetDownloadPath, theContext);
           }
            
        };
        
        mgr.open(theContext);
    }

    /**
     * Central dispatcher. It returns false for an empty URL and for any type without a branch.
     * Otherwise it returns the handler's result. Map detail URLs are rewritten before the type
     * switch, and they always end in openFragmentOrActivity.
     */
    public boolean openUrl(String urlString, Context theContext, int flags,
            String urlToOpenAfter, Bundle extras) {

        if (DEBUG) {
            CCLogger.log(TAG, "openUrl", String.format("urlString = %s, theContext = %s, flags = %s, urlToOpenAfter = %s",
                urlString, theContext, flags, urlToOpenAfter));
        }

        // if we don't have a valid url, we can't do anything at this point
        if (StringUtility.isNullOrEmpty(urlString)) {
            return false;
        }

        // Trim up the url
        urlString = urlString.trim();

        // The type is computed once here. It is recomputed only after the map rewrite, so later
        // branches see the type of the final URL.
        NavigationType type = NavigationType.typeForUrl(urlString);

        //Map Detail url
        if (type == NavigationType.IMAGE_MAP_DETAIL) {
            // transform url
            if (location != null) {
                // Uses the static location, if one is set, to replace the URL entirely before the
                // query is carried over below.
                urlString = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
            }
        }

        // an image map detail url continues as a map detail url
        if (type == NavigationType.IMAGE_MAP_DETAIL || type == NavigationType.MAP_DETAIL) {
            // carry the query parameters over to the map url
            StringBuilder mapBuilder = new StringBuilder("nx://map");
            Uri originalUri = Uri.parse(urlString);
            String query = originalUri.getEncodedQuery();
            if (!StringUtility.isNullOrEmpty(query)) {
                mapBuilder.append("?").append(query);
            }
            urlString = mapBuilder.toString();
            type = NavigationType.typeForUrl(urlString);
            return openFragmentOrActivity(urlString, theContext, flags, urlToOpenAfter, extras, type);
        }

        // http(s) opens in a browser
        if (type == NavigationType.WEB) {
            // normalize an upper case scheme to lower case
            String hackedUrl = urlString.replaceFirst("^HTTPS", "https");
            hackedUrl = hackedUrl.replaceFirst("^HTTP", "http");
            return this.openWeb(hackedUrl, theContext, flags);

        } else if (type == NavigationType.EMAIL) {
            // mailto:
            return this.openMailer(urlString, theContext);

        } else if (type == NavigationType.TEL) {
            // tel
            return this.openDialer(urlString, theContext);

        } else if (type == NavigationType.PDF) {

            // PDF opening is asynchronous, so true means the download or open was started, not
            // that a viewer appeared.
            return openPdfUrl(urlString, theContext);

        } else if (type == NavigationType.SURVEY) {

                return this.openSurvey(urlString, theContext);

        } else if (type == NavigationType.FRAGMENT || type == NavigationType.ACTIVITY) {

            return openFragmentOrActivity(urlString, theContext, flags, urlToOpenAfter, extras, type);
        }

        return false;
    }

    public static boolean isSupportedURL(String urlString) {
        // A URL counts as supported when its type is anything other than INVALID.
        return !NavigationType.typeForUrl(urlString).equals(NavigationType.INVALID);
    }

    private boolean shouldPopStack(String urlString) {
        // True when the URL contains "search" anywhere, including a query parameter such as
        // "?search=x". On tablets it is also true when the URL contains the home action context
        // string.
        return (ApplicationDelegate.isTablet() && urlString.contains(
                            TrackedParameterContext.ACTION_CONTEXT_HOME.toString()))
               || urlString.contains("search");

    }

    /**
     * Pops the whole fragment back stack, including the bottom entry, when the context is a
     * FragmentActivity with at least one entry. Returns false when there was nothing to pop or no
     * fragment manager. The pop itself is asynchronous.
     */
    private boolean popStack(Context context) {
        boolean result = true;

        if (context instanceof FragmentActivity) {
            final FragmentManager mgr =
                    ((FragmentActivity) context).getSupportFragmentManager();
            if (mgr.getBackStackEntryCount() > 0) {
                mgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Starts an activity for an nx URL. The bundle's placement depends on urlToOpenAfter. When
     * urlToOpenAfter is non-empty, the bundle is nested under "com.pelnenix.extraData" next to
     * "nxUrl". Otherwise its entries are merged flat into the intent extras. The receiving
     * controller has to read from the matching place.
     */
    private boolean openNXUrl(String urlString, Context theContext, int flags,
            String urlToOpenAfter, Class< ? > theControllerClass, Bundle bundle) {
        
            boolean result = false;
            if (!StringUtility.isNullOrEmpty(urlString) && theContext!=null) {

                Intent myIntent = new Intent(theContext, theControllerClass);

                if(urlToOpenAfter != null && urlToOpenAfter.length() > 0) {
                    myIntent.putExtra("nxUrl", urlToOpenAfter);
                    myIntent.putExtra("com.pelnenix.extraData", bundle);
                } else if( null != bundle ) {
                    myIntent.putExtras(bundle);
                }
                
                // -1 keeps the intent's default flags. Any other value replaces them.
                if(flags != -1) {
                    myIntent.setFlags(flags);
                }
                
                try {
                    // Records the URL in the error tracker before the start, so the trail shows
                    // the attempted navigation even when the start fails.
                    ErrorTracker.leaveUrlBreadcrumb(urlString);
                    // An Activity context uses startActivityForResult with request code 50, so
                    // that activity receives the result in onActivityResult. Other contexts use a
                    // plain startActivity.
                    if(theContext instanceof Activity) {
                        Activity activity = (Activity)theContext;
                        activity.startActivityForResult(myIntent, 50);
                    } else {
                        theContext.startActivity(myIntent);
                    }
                    result = true;
                } catch (ActivityNotFoundException e) {
                    // Only a missing activity is caught. The user sees a short toast, the details
                    // are logged, and the method returns false.
                    Toast.makeText(theContext, "Failed to open "+urlString, Toast.LENGTH_SHORT).show();
                    CCLogger.error(TAG, "openNXUrl", String.format("Failed to open url. urlString = %s, theContext = %s, flags = %s, urlToOpenAfter = %s, theControllerClass = %s, bundle = %s",
                        urlString, theContext.getClass().getName(), flags, urlToOpenAfter, theControllerClass.getName(), bundle), e);
                }
            }

            return result;
    }

    /**
     * Starts a PdfOpenManager for the URL and returns true at once. The viewer is launched later
     * through onAssetReady with the same context.
     */
    private boolean openPdfUrl(String urlString, final Context theContext) {
        boolean result = false;
        if (!StringUtility.isNullOrEmpty(urlString) && theContext != null) {
            PdfOpenManager mgr = new PdfOpenManager(urlString) {

                @Override
                public void onAssetReady(final String assetDownloadPath) {
                    Navigator.this.onAssetReady(assetDownloadPath, theContext);
                }
                
            };
            
            mgr.open(theContext);
            
            result = true;
        }

        return result;
    }

    private boolean openDialer(String urlString, Context theContext) {
        boolean result = false;

        if (!StringUtility.isNullOrEmpty(urlString) && theContext != null) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // FLAG_ACTIVITY_NEW_TASK is always set, so any context can start it.
            Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
            dialerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Returns false, with a warning, on a device that has no dialer.
            try {
                theContext.startActivity(dialerIntent);
                result = true;
            } catch (ActivityNotFoundException e) {
                CCLogger.warn(TAG, "openDialer", "No dialer available for " + urlString);
            }
        }

        return result;
    }

    private boolean openMailer(String urlString, Context theContext) {
        boolean result = false;

        if (!StringUtility.isNullOrEmpty(urlString) && theContext != null) {
            // NXLinkify splits the mailto URL into its parts. Recipients go into the mailto URI,
            // and cc, bcc, subject and body become intent extras only when non-empty.
            NXLinkify.MailtoLinkParts parts = NXLinkify.parse(urlString);
                        
            String cc = parts.getCc();
            String bcc = parts.getBcc();
            String subject = parts.getSubject();
            String body = parts.getBody();
            
            Intent mailerIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", parts.getTo(), null));
            
            if (!StringUtility.isNullOrEmpty(cc)) {
                mailerIntent.putExtra(Intent.EXTRA_CC, cc);
            }
            if (!StringUtility.isNullOrEmpty(bcc)) {
                mailerIntent.putExtra(Intent.EXTRA_BCC, bcc);
            }
            
            if (!StringUtility.isNullOrEmpty(subject)) {
                try {
                    // Percent-escapes and '+' are decoded, so "Hello%20World+again" becomes "Hello
                    // World again". UTF-8 is a charset every Java platform must support, so the
                    // fallback to the raw string is a formality.
                    mailerIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(subject, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    CCLogger.warn(TAG, "Unable to url decode the subject, sending unencoded string.");
                    mailerIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
            }
            
            if (!StringUtility.isNullOrEmpty(body)) {
                try {
                    mailerIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(body, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    CCLogger.warn(TAG, "Unable to url decode the body, sending unencoded string");
                    mailerIntent.putExtra(Intent.EXTRA_TEXT, body);
                }
            }
            
            // A new task is needed only when starting from a non-activity context. An Activity
            // keeps the composer in its own task.
            if (!(theContext instanceof Activity)) {
                mailerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            theContext.startActivity(mailerIntent);
            
            result = true;
        }

        return result;
    }

    /**
     * Launch a polling survey.
     *
     * @param urlString A nx url that encapsulates the information about the survey to be displayed.
     * @param theContext The current context.
     * @return True if the url was handled, false otherwise.
     */
    private boolean openSurvey(String urlString, Context theContext) {
        // Reports false when the URL's query cannot be parsed or lacks a non-empty "external_id"
        // or "oid". Only the oid is used to look up the Survey. The external id only gates the
        // launch.
        boolean result = false;
        Hashtable<String, String> queryParamMap;

        try {
          queryParamMap = NavigatorUrl.parseQueryParameters(urlString);
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "openSurvey: ", "bad parameters for url=" + urlString);
            return result;
        }

        String surveyId = queryParamMap.get("external_id");
        String surveyOid = queryParamMap.get("oid");

        if (!TextUtils.isEmpty(surveyId) && !TextUtils.isEmpty(surveyOid)) {
            Survey survey = SyncObject.findFirstByOid(Survey.class, surveyOid);
            SurveyHelper surveyHelper = new SurveyHelper(survey, null, theContext);
            surveyHelper.launchSurvey();
            result = true;
        }
        return result;
    }


    /**
     * Ignores a null survey. relatedEntity is handed to SurveyHelper along with the survey.
     */
    public void openSurvey(Survey survey, SyncObject relatedEntity, Context theContext) {
        if (survey != null) {
            SurveyHelper surveyHelper = new SurveyHelper(survey, relatedEntity, theContext);
            surveyHelper.launchSurvey();
        }
    }

    /**
     * Steps run in a fixed order: argument checks, the connectivity check for click URLs, query
     * parsing into a bundle, merging caller extras, the access check, and then dispatch by type.
     * An earlier failure returns false before any later step runs.
     */
    private boolean openFragmentOrActivity(String urlString, Context theContext, int flags,
        String urlToOpenAfter, Bundle extras, NavigationType type) {

        if (DEBUG) {
            CCLogger.log(TAG, "openFragmentOrActivity","Url string = " +urlString+", context = "+theContext+", urlToOpenAfter = "+
            urlToOpenAfter+", extras = "+extras);
        }

        boolean result = false;
        // if we don't have a valid url or context, we can't do anything at this point
        if (StringUtility.isNullOrEmpty(urlString) || theContext == null) {
            return false;
        }

        // if somebody tries to open a click resource (mobi: openClick)
        // without an internet connection
        // then notify the user to check their connectivity to open url.
        if (NavigationType.isClickUrl(urlString)
                && (!NetworkAvailabilityCheck.isNetworkAvailable())) {
            SimpleAlertDialogBuilder.showCheckConnectivtyDialog(theContext);
            return result;
        }

        // parse parameters from url
        Hashtable<String, String> queryParamMap;
        try {
          queryParamMap = generateQueryParamMap(urlString);
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "openFragmentOrActivity: ", "bad parameters for url=" + urlString);
            return result;
        }
        // The bundle stays null when there are no parameters and no extras, so fragments get null
        // arguments and activity intents get no added extras.
        Bundle bundle = queryParamMap.isEmpty() ? null : new Bundle();
        // convert parameters to bundle
        if (!queryParamMap.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = queryParamMap.entrySet();
            for (Map.Entry<String, String> currentEntry : entrySet) {
                String currentKey = currentEntry.getKey();
                String currentValue = currentEntry.getValue();

                // every query param value that contains a comma is broken into a string array
                String[] valueArray = currentValue.split(",");
                // a title may contain commas, so it is always kept as a single string
                if ( valueArray.length > 1 && !currentKey.equals("title") ) {
                    bundle.putStringArray(currentKey, valueArray);
                }
                else {
                    bundle.putString(currentKey, currentValue);
                }
            }
        }

        // merge any Bundle object passed into the function
        // also store active event object parcelable 
        if (extras != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            
            // The active event is moved out of the caller's extras to the top level of the bundle,
            // so the screen reads it without unwrapping. This removes it from the caller's Bundle
            // object. The remaining extras are nested under "com.pelnenix.extraData".
            if (extras.containsKey("com.pelnenix.activeEvent")) {
                bundle.putParcelable("com.pelnenix.activeEvent",
                        extras.getParcelable("com.pelnenix.activeEvent"));
                extras.remove("com.pelnenix.activeEvent");
            }
            
            bundle.putParcelable("com.pelnenix.extraData", extras);
        }

        // The access controller sees the final URL and context only after the bundle is built. A
        // false answer aborts with false and no navigation.
        if (!accessControlHandler.shouldProceed(urlString, theContext)) {
            return result;
        }

        if (type.equals(NavigationType.ACTIVITY)) {
            Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl(
                    urlString);

            // A URL classified as ACTIVITY but with no controller bound in UrlMap fails here with
            // a warning.
            if (theControllerClass == null) {
                CCLogger.warn(TAG, "openUrl:" + urlString + " class not found, failed to open");
               return false;
            }
             openNXUrl(urlString, theContext, flags, urlToOpenAfter, theControllerClass, bundle);
        } else if (type.equals(NavigationType.FRAGMENT)) {

            // Fragments need a FragmentActivity, because the transaction goes through its support
            // FragmentManager.
            if (!(theContext instanceof FragmentActivity)) {
                CCLogger.warn(Navigator.class.getSimpleName()+":openUrl cannot open fragment without FragmentActivity context.  openFailed");
                return false;
            }

            //group restriction check. Check bundle for table name and oid. Different bundles for different types of objects.
            if (bundle != null) {
                String entityTableName = bundle.getString("tableName");
                String entityOid = bundle.getString("oid");

                if (entityOid == null) {
                    String locationOid = bundle.getString("locationOids");
                    if (locationOid != null) {
                        Location location = Location.findFirstByOid(Location.class, locationOid);
                        entityOid = location != null ? location.getMapOid() : null;
                    }
                }

                if (entityTableName != null && entityOid != null
                        && !GroupRestriction.isUserAllowedToViewEntity(entityTableName, entityOid)) {
                    CCLogger.warn(TAG, "openFragmentOrActivity: ",
                            "group restriction forbids this navigation. url=" + urlString);
                    urlString = "nx://restrictedContent";
                }
            }


            FragmentActivity fragmentActivity = (FragmentActivity)theContext;
            Fragment fragment = null;

            // The fragment class comes from UrlMap for the final URL. newInstance needs an
            // accessible no-argument constructor. On failure the exception is logged and fragment
            // stays null, and openFragment then ignores it.
            Class<? extends Fragment> theFragmentClass =
                UrlMap.getInstance().fragmentForUrl(urlString);

            Exception thrownException = null;
            try {
                fragment = theFragmentClass.newInstance();
                fragment.setArguments(bundle);
            }
            catch (InstantiationException e) {
                thrownException = e;
            } catch (IllegalAccessException e) {
                thrownException = e;
            } finally {
                if (thrownException != null) {
                    CCLogger.warn(TAG,
                                  "openUrl: encountered exception while instantiating fragment. " +
                                  thrownException.getMessage());
                }
            }

            // The URL is compared with the name of the top back stack entry, which openFragment
            // sets to the URL. A repeated URL skips the transaction but still plays back analytics
            // and returns true.
            if (!isSameFragment(fragmentActivity.getSupportFragmentManager(),
                                urlString))   {
                // Search URLs, and home URLs on tablets, clear the back stack before the new
                // fragment is added. On phones, the static LaunchAreaFragment.skipLogPageViewed
                // flag is set after the pop.
                if (shouldPopStack(urlString)) {
                    popStack(theContext);
                    
                    if (!ApplicationDelegate.isTablet()) {
                        LaunchAreaFragment.skipLogPageViewed = true;                    
                    }
                }
                openFragment(fragment, fragmentActivity, true, urlString);
            }

            // Log analytics events when we open a fragment
            AnalyticsEngine.playbackPageViewed();
            
        } else {
            // Any type other than ACTIVITY or FRAGMENT ends here with false. This includes a map
            // URL whose reclassified type is neither.
            CCLogger.warn(String.format("%s:openUrl failed to launch.  fragment or controller unbound to %s", Navigator.class.getSimpleName(), urlString));
            return false;
        }
        result = true;

        return result;
    }

    /**
     * Convenience method to generate query params hash table
     * based on the passed in urlString
     */
    private Hashtable<String, String> generateQueryParamMap(String urlString) throws IllegalArgumentException {
      // Parse failures surface as IllegalArgumentException, and callers catch it. For a click URL
      // whose path ends in "/abc", "clickShortName" is set to "abc", and this overwrites any query
      // parameter of that name.
      Hashtable<String, String> queryParamMap = NavigatorUrl.parseQueryParameters(urlString);

      //add the click short name if we're displaying a click page
      if (NavigationType.isClickUrl(urlString)) {
          Uri aUri = Uri.parse(urlString);
          String clickShortName = aUri.getLastPathSegment();
          queryParamMap.put("clickShortName", clickShortName);
      }

      return queryParamMap;
    }

    /**
     * Shows a fragment in R.id.container under the "centerFragment" tag. Nothing happens for a
     * null fragment or activity, while the app is in the background (commits after the state is
     * saved throw IllegalStateException), while transactionIsPending is set, or when the same
     * fragment instance is already the center fragment.
     */
    private void openFragment(Fragment fragment, FragmentActivity context,
        boolean tagBackstack, String url ) {
        
        if(fragment != null && context != null) {

            if (!ApplicationDelegate.isForegrounded()) {
                CCLogger.warn(TAG, "openFragment: cannot navigate to fragment while in background. url="+url);
            } else if(transactionIsPending.get()) {
                CCLogger.warn(TAG, "openFragment: ", "pending transaction exists.");
            } else {
                if(DEBUG) {
                    CCLogger.log(TAG, "openFragment", String.format("fragment = %s, context = %s, tagBackstack = %s, url = %s" ,
                    fragment, context, tagBackstack, url));
                }

                synchronized (this) {
                    // do not open the same fragment again
                    Fragment oldFragment = context.getSupportFragmentManager()
                            .findFragmentByTag("centerFragment");
                    // Compares identity, not type. handleSearch reuses an existing
                    // FullTextSearchFragment instance, and such a reuse returns here after the
                    // query was updated, with no new transaction.
                    if (fragment == oldFragment) {
                        return;
                    }
                }

                FragmentTransaction transaction =
                    context.getSupportFragmentManager().beginTransaction();

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                // Replaces an existing center fragment, or adds the first one. Both paths keep the
                // "centerFragment" tag that later lookups depend on.
                if (context.getSupportFragmentManager().findFragmentByTag("centerFragment") != null) {

                    transaction.replace(R.id.container, fragment, "centerFragment");
                } else {
                    transaction.add(R.id.container, fragment, "centerFragment");
                }

                if(tagBackstack) {
                    // The entry is named by the URL, which isSameFragment later compares against.
                    transaction.addToBackStack(url);
                }
                ErrorTracker.leaveUrlBreadcrumb(url);

                // commit schedules the transaction to run later on the main thread, so the
                // fragment is not yet attached when this method returns.
                transaction.commit();

                AnalyticsEngine.clearPlaybackPageViewed();

            }
            
        }
    }

    /**
     * Opens the URL in a viewing app. The NO_HISTORY, SINGLE_TOP and FROM_BACKGROUND flags are
     * always added. A flags value of -1 becomes exactly those three. Otherwise, for example,
     * NEW_TASK becomes NEW_TASK combined with all three.
     */
    private boolean openWeb(String urlString, Context theContext, int flags) {
        boolean result = false;
        
        int commonFlags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                          Intent.FLAG_ACTIVITY_SINGLE_TOP |
                          Intent.FLAG_FROM_BACKGROUND;
        if( -1 == flags) {
            flags = commonFlags;
        } else {
            flags |= commonFlags;
        }

        Uri theUri = Uri.parse(urlString);
        Intent webIntent = new Intent( Intent.ACTION_VIEW, theUri );
        webIntent.addFlags(flags);
        
        try {
            theContext.startActivity( webIntent );
            result = true;
        } catch (ActivityNotFoundException e) {
            // With no app able to view the URL, a toast tells the user and false is returned.
            Toast.makeText( theContext, "No Application Available to View " + urlString, Toast.LENGTH_SHORT )
            .show();
        }
        

        return result;
    }

    /**
     * Opens a PDF that PdfOpenManager reports ready. An existing local file is viewed through a
     * file URI with the application/pdf type. Otherwise the path is parsed as an intent URI
     * string. A missing viewer leads to a dialog offering a market search.
     */
    void onAssetReady(String assetDownloadPath,  Context theContext) {
        Intent intent = null;

        File file = new File(assetDownloadPath);
        if (file.exists()) {
            // open asset from local file
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/pdf");
            // CLEAR_TOP and NEW_TASK let the viewer start from any context and bring an existing
            // viewer instance forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
           // open asset from the url
           try {
            // Parse the Uri to an Intent
            intent = Intent.parseUri(assetDownloadPath, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (URISyntaxException e) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching online PDF. " +
                "urlString =%s, theContext = %s. Error message = %s",
                assetDownloadPath, theContext, e.getLocalizedMessage()));
            // An unparsable path is logged and nothing is opened.
            return;
        }
       }

        try {
            theContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching PDF file. " +
                "urlString =%s, theContext = %s. Error message = %s",
                assetDownloadPath, theContext, e.getLocalizedMessage()));

            // no PDF viewer installed, offer to find one on the market
            AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
            builder.setTitle(com.pelnenix.bearing.R.string.cc_no_pdf_viewer);
            builder.setMessage(com.pelnenix.bearing.R.string.download_pdf_viewer);
            // "Yes" opens a market search for PDF apps. A device without a market app only logs a
            // warning.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://search?q=pdf&c=apps"));
                    try {
                        theContext.startActivity(marketIntent);
                    } catch (ActivityNotFoundException marketActivityNotFound) {
                        CCLogger
                            .warn(TAG,
                                "error suggest an pdf app on market due to market not installed");
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // just ignore it
                        dialogInterface.dismiss();
                    }
                });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    boolean isSameFragment(FragmentManager mgr, String url) {
        boolean result = false;
        
        if(mgr.getBackStackEntryCount() != 0) {
            String compare = mgr.getBackStackEntryAt(mgr.getBackStackEntryCount()-1).getName(); 
            if(  url.equals(compare)
              || (url.startsWith("nx://attendees") && compare.startsWith("nx://attendees"))) {
                result = true; 
            }
        }
        
        return result;
    }
    
    
    /**
     * Handles a search intent. A null intent is replaced by an empty one, so the query and app
     * data read as null.
     */
    public void handleSearch(FragmentActivity activity, Intent intent) {
        if(intent == null) {
            intent = new Intent();
        }
        
        String searchQuery = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        
        // Without app data, run a full text search.
        if(appData == null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
            FullTextSearchFragment ftsFragment;
            if(fragment != null && fragment instanceof FullTextSearchFragment) {
                ftsFragment = (FullTextSearchFragment)fragment;
            } else {
                ftsFragment = new FullTextSearchFragment();
            }
            
            ftsFragment.setSearchQuery(searchQuery);
            openFragment(ftsFragment, activity, true, "nx://fullTextSearch");
        } else {
            // Pull the URL out of appData
            String nxUrl = appData.getString("source");
            
            // Append the search query
            CompassUriBuilder builder = new CompassUriBuilder();
            // The app data's "source" URL becomes the path, and the query is appended as a
            // "search" parameter. Because the resulting URL contains "search", shouldPopStack
            // clears the back stack when it opens as a fragment.
            builder.encodedPath(nxUrl);
            builder.appendQueryParameter("search", searchQuery);
            
            // Open it
            openUrl(builder.toString(), activity, -1, appData);
        }
    }

    /**
     * Returns null when the oid is empty or the event cannot be marked downloaded. Otherwise it
     * selects the event and returns an EventSplashController intent carrying the Event, with no
     * flags, for the caller to start.
     */
    public Intent launchEventGuide(Context context, String eventOid) {
        if(DEBUG) {
            CCLogger.log(TAG, "launchEvent", String.format("context = %s, eventOid : %s", context, eventOid));
        }

        Intent intent = null;
        if(!StringUtility.isNullOrEmpty(eventOid) && Event.setIsDownloadedForEvent(eventOid)) {
            Event.setSelectedEvent(eventOid);

            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        	intent = new Intent(context, EventSplashController.class);
        	intent.putExtra("com.pelnenix.activeEvent", event);
        }
        return intent;
    }

    public void returnToEventDirectory(Context activity) {
        // SINGLE_TOP with CLEAR_TOP brings an existing directory activity to the front and
        // finishes the activities above it, instead of stacking a new copy.
        int flags = ( Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openUrl("nx://eventDirectory", activity, flags, null, null);
    }
    
    /** Convenience method to open the profile editing screen.
     * @param activity The context to go to the page from
     */
    public void showProfileSettings(Context activity) {
        showProfileSettings( null, null, activity );
    }
    
    /** Convenience method to open the profile editing screen
     * @param anchor The element in the profile we want to scroll to
     * @param linkTo The link target passed along to the profile page
     * @param activity The context to go to the page from
     */
    public void showProfileSettings(String anchor, String linkTo, Context activity) {
        // Offline, only the connectivity dialog is shown.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivtyDialog(activity);
        } else {              
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "profile" );
            if ( !StringUtility.isNullOrEmpty( anchor ) ) {
                url = String.format("%s&%s=%s", url, "anchor", anchor);
            } else if ( !StringUtility.isNullOrEmpty(linkTo) ) {
                url = String.format("%s&%s=%s", url, "link_to", linkTo);
            }
            
            openUrl(url, activity);
        }
    }
    
    
    /**
     * Convenience method to open the account editing screen
     * @param activity The context to go to the page from
     */
    public void showAccountSettings(Context activity) {
        // activity must be a FragmentActivity because of the cast below. With no selected event,
        // the account page opens directly. With a selected event, the "access_handler" fragment
        // decides, and if that fragment is absent nothing happens.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivtyDialog(activity);
        } else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "account");
            AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("access_handler");
    
            if(Event.getSelectedEvent() == null) {
                openUrl(url, activity);
            } else if(accessHandler != null) {
                accessHandler.handleAccessToAccountSettings(url, activity);
            }

        }
    }
    
    /**
     * Builds an activity intent without starting it. Query parameters are nested under
     * "queryArgs", and every comma-separated value is split, "title" included. The active event is
     * copied to the top level, and the other extras are merged flat with putAll. Unlike
     * openFragmentOrActivity, there is no access or connectivity check. Returns null on unparsable
     * parameters.
     */
    public Intent getIntentForUrl(String urlString, Context context, int flags, Bundle extras) {
        // parse parameters from url
        Hashtable<String, String> queryParamMap;
        try {
          queryParamMap = generateQueryParamMap(urlString);
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "openFragmentOrActivity: ", "bad parameters for url=" + urlString);
            return null;
        }
        
        Bundle bundle = new Bundle();
        if (!queryParamMap.isEmpty()) {
            Bundle queryArgs = new Bundle();
            Set<Map.Entry<String, String>> entrySet = queryParamMap.entrySet();
            for (Map.Entry<String, String> currentEntry : entrySet) {
                String currentKey = currentEntry.getKey();
                String currentValue = currentEntry.getValue();

                // every query param value that contains a comma is broken into a string array
                String[] valueArray = currentValue.split(",");
                if ( valueArray.length > 1 ) {
                    queryArgs.putStringArray(currentKey, valueArray);
                }
                else {
                    queryArgs.putString(currentKey, currentValue);
                }
            }
            
            // Nesting the parameters keeps them from colliding with keys in extras, which are
            // merged at the top level below.
            bundle.putBundle("queryArgs", queryArgs);
        }
        
        if (extras != null) {
            if (extras.containsKey("com.pelnenix.activeEvent")) {
                bundle.putParcelable("com.pelnenix.activeEvent",
                        extras.getParcelable("com.pelnenix.activeEvent"));
                extras.remove("com.pelnenix.activeEvent");
            }
            
            bundle.putAll(extras);
        }
    
        Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl(urlString);
        Intent intent = new Intent(context, theControllerClass);
        intent.putExtras(bundle);
    
        // -1 keeps the default flags. Any other value replaces them.
        if(flags != -1) {
            intent.setFlags(flags);
        }
    
        return intent;
        
    }    

    /**
     * True when the center fragment implements NxUrlDefined and its Uri equals the one
     * EventContentProvider builds from the URL and the context's active event. Any other context
     * or fragment gives false.
     */
    public static boolean isSame(Context context, String url) {
        boolean result = false;
        Event event = ActiveEventHelper.getActiveEvent(context);
        Uri uri = EventContentProvider.urlToUri(url, event);
        if (context instanceof FragmentActivity) {
            Fragment frag = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("centerFragment");
            if (frag instanceof NxUrlDefined) {
                if (((NxUrlDefined) frag).getNxUrl().equals(uri)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static void clearFragmentStack(Context context) {
        // Delegates to the singleton's popStack and discards whether anything was popped.
        Navigator.getInstance().popStack(context);
    }

    /**
     * Lets a fragment report the Uri it shows, which isSame compares against.
     */
    public static  interface NxUrlDefined {
        Uri getNxUrl();
    }


}
