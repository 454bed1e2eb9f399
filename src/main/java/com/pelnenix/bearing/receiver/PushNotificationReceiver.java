/*
 * Handles Urban Airship push callbacks for the app. Most callbacks only log when push debugging is
 * on. A successful channel registration with a non-empty id triggers event-notification
 * registration. Opening a notification converts the push into a Notification on a background
 * thread; then, on the main thread, it records analytics and navigates to the push's nx URL or to
 * the event compass. The static receivedNotification flag is set during that open and is read and
 * cleared through the two static methods at the end of the class.
 */
package com.pelnenix.bearing.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import java.util.Date;

/**
 * A {@code BaseIntentReceiver} subclass that responds to Urban Airship push notifications.
 */
public class PushNotificationReceiver extends BaseIntentReceiver {

    public static final String TAG = PushNotificationReceiver.class.getSimpleName();

    /**
     * Copied per instance from the push debug constant; it gates all logging in this class.
     */
    private boolean 					DEBUG = DebugConstants.DEBUG_PUSH;

    /**
     * Static so the value outlives the receiver instance. It is true only after opening a push
     * whose event differs from a non-null selected event.
     */
    private static boolean 				receivedNotification = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            CCLogger.log(TAG, "onReceive", "context: " + context + ", intent = " + intent);
        }
        // This call must stay, because the base class is what dispatches the intent to the
        // callbacks below.
        super.onReceive(context, intent);
    }

    //Register for event notifications once a channel id is available
    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        if (DEBUG) {
            CCLogger.log(TAG, "Channel registration updated. Channel Id:" + channelId + ".");
        }
        // A null or empty id skips registration, so nothing is registered until a later callback
        // supplies an id.
        if (!StringUtility.isNullOrEmpty(channelId)) {
            NotificationSyncHelper.registerForEventNotifications();
        }
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        if (DEBUG) {
            CCLogger.log(TAG, "onChannelRegistrationFailed", "context: " + context);
        }
    }

    @Override
    protected void onPushReceived(Context context, PushMessage pushMessage, int notificationId) {
        if (DEBUG) {
            CCLogger.log(TAG, "onPushReceived", "pushMessage: " + pushMessage);
        }
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage pushMessage) {
        if (DEBUG) {
            CCLogger.log(TAG, "onBackgroundPushReceived", "pushMessage: " + pushMessage);
        }
    }

    /**
     * When the user opens a notification, we open the NXUrl associated with the push
     * (or revert to the basic case which is just opening the event portal).
     */
    @Override
    protected boolean onNotificationOpened(Context context, PushMessage pushMessage,
                                           int notificationId) {
        if (DEBUG) {
            CCLogger.log(TAG, "onNotificationOpened", "pushMessage: " + pushMessage);
        }
        // Returns before the conversion finishes; the work continues in the background task.
        openNotification(context, pushMessage);

        // Don't let Urban Airship handle the intent
        return true;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage pushMessage,
                                                 int notificationId, String buttonId, boolean isForeground) {
        if (DEBUG) {
            CCLogger.log(TAG, "User clicked notification button. Button ID: " + buttonId +
                    " Alert: " + pushMessage.getAlert());
        }
        // Button taps are not routed through openNotification, unlike a tap on the notification
        // body.
        return false;
    }

    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
        if (DEBUG) {
            CCLogger.log(TAG, "onNotificationDismissed", "Context: " + context + ", message: " + message + ", notificationId: " + notificationId);
        }
    }

    /**
     * Converts the push into a notification in the background and opens its NX url.
     * @param pushMessage the opened push
     */
    private void openNotification(final Context context, final PushMessage pushMessage) {

        // The push is converted off the main thread; onPostExecute then runs on the main thread,
        // where the navigation happens.
        AsyncTask<Void, Void, Notification> openTask = new NamedAsyncTask<Void, Void, Notification>() {

            @Override
            protected Notification doNamedInBackground(Void... params) {

                try {
                    Notification notification = Notification.fromPushNotification(pushMessage);
                    return notification;
                } catch (Exception e) {
                    CCLogger.error(TAG, "openNotification", String.format("Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s", context, pushMessage, e.getLocalizedMessage()), e);
                    ErrorTracker.logSilentException(PushNotificationReceiver.class, e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Notification notification) {

                if (notification == null) {
                    CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
                } else {

                    String eventOid = notification.getEventOid();

                    // Without an event oid, nothing is sent to analytics and no screen opens.
                    if (StringUtility.isNullOrEmpty(eventOid)) {
                        CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
                        return;
                    }

                    final Date publishedAt = notification.getPublishedAt();
                    final String nxUrl = notification.getNxUrl();
                    // The event may be absent from local storage. In that case analytics receives
                    // an empty short name and the bundle carries no event.
                    Event pushEvent = SyncObject.findFirstByOid(Event.class, eventOid);

                    String eventShortName = (pushEvent != null ? pushEvent.getShortName(): "");
                    AnalyticsEngine.logPushEvent(nxUrl, eventOid, eventShortName);

                    if(DEBUG)
                        CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s", notification, publishedAt, new Date()));

                    // Mark that the notification belongs to an event other than the selected one
                    String selectedEvent = Event.getSelectedEventOid();
                    // Example: with selected event "A" and a push for "B", the flag becomes true;
                    // a push for "A", or no selected event, gives false. Each open overwrites the
                    // previous value, so an earlier true is cleared by a push for the selected
                    // event.
                    receivedNotification = (selectedEvent != null && !selectedEvent.equals(eventOid));

                    if (DEBUG) {
                        CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);
                    }
                    // Open nxUrl (if provided)
                    Bundle bundle = new Bundle();

                    if(pushEvent != null){
                        bundle.putParcelable("com.pelnenix.activeEvent", pushEvent);
                    }

                    // A null or empty nx URL falls to the default branch. Both branches pass the
                    // event oid and the Urban Airship application context, not the receiver's
                    // context.
                    if (!StringUtility.isNullOrEmpty(nxUrl)) {
                        Navigator.getInstance().openEventUrl(eventOid,
                                nxUrl, UAirship.getApplicationContext(), bundle);
                    } else { //Default to eventCompass and open to the home tab
                        // The tab index travels in the same bundle as the event, if one was found.
                        bundle.putInt("tab", 2);
                        Navigator.getInstance().openEventUrl(eventOid,
                                "nx://eventCompass", UAirship.getApplicationContext(), bundle);
                    }
                }
            }
        };

        //Execute the background task
        openTask.execute();
    }


    /**
     * Sets the receivedNotification flag to false.
     */
    public static void notificationWasHandled() {
        // After this, receivedNotification() returns false until another push for a different
        // event is opened.
        receivedNotification = false;
    }

    /**
     * Indicates if a notification for an event other than the selected one was opened.
     */
    public static boolean receivedNotification() {
        return receivedNotification;
    }

}
