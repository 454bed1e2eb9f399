/*
 * Adapts the event-extras menu list and overlays count badges on particular rows. Four badge
 * strings are cached in fields. The update methods compute counts, three of them on background
 * tasks and messages on the calling thread, format them through NotificationBadgeCount and store
 * them. Each then calls notifyDataSetChanged so that loadView runs again and applies the cached
 * strings. loadView finds a row's badge by comparing its "title" with localized resource titles.
 * As an Observer, any notification it receives refreshes only the notifications badge.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.NotificationBadgeCount;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledTextView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasAdapter extends JSONListAdapter implements Observer {

    private static final String TAG = EventExtrasAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_EXTRAS;

    /**
     * A null or empty badge string hides the badge. Each field is written only by its matching
     * update method.
     */
    private String contactsBadgeCount = null;
    private String notificationsBadgeCount = null;
    private String messagesBadgeCount = null;
    private String invitationsBadgeCount = null;

    /* (non-Javadoc)
     * @see com.pelnenix.bearing.client.global.controller.list.JSONListAdapter#JSONListAdapter(android.content.Context, com.pelnenix.bearing.client.global.model.list.Model, int, java.lang.String[], int[], com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder)
     */
    public EventExtrasAdapter(Context context, Model<JSONArray> model, int resource, String[] dataKeys, int[] resourceIds, ImageBinder imageBinder) throws RuntimeException {
        super(context, model, resource, dataKeys, resourceIds, imageBinder);
    }

    /**
     * A null or empty count hides the badge with GONE, so it takes no space. Otherwise the badge
     * is shown with the given text.
     */
    private void initBadgeView(EventExtrasViewHolder viewHolder, String badgeCount){
        if( StringUtility.isNullOrEmpty(badgeCount) ){
                viewHolder.badgeView.setVisibility( View.GONE );
            }else{
                viewHolder.badgeView.setVisibility( View.VISIBLE );
                viewHolder.badgeView.setText( badgeCount );
            }
    }

    /**
     * Given a view holder and a json object representing the title of the row, it uses the super class
     * to create the view.
     * After the view is created and shown, it determines what badge count should be applied to the view
     *
     * @param holder holder of the view to be shown.
     * @param data Data representing the title of the row of the view in the list.
     * @param index the index of the row in the list
     */
    public void loadView(ViewHolder holder, JSONObject data, int index ){

        if( holder == null || data == null ) return;
        super.loadView( holder, data, index );

        // The badge view comes from findViewById in bindViewHolder and is null for row layouts
        // without a badge; such rows get no badge handling.
        if( ((EventExtrasViewHolder)holder).badgeView != null ) {

            try {
                // getString throws when the row has no title. The catch below then only logs, and
                // the badge visibility is left untouched.
                String itemTitle = data.getString("title");
                Context context = ApplicationDelegate.getContext();
                // The titles are read from resources on each call, so matching uses the strings of
                // the current locale.
                String CONTACTS_TITLE = context.getString(R.string.cc_contacts);
                String EVENT_COMPASS_TITLE = context.getString(R.string.cc_event_compass);
                String MESSAGES_TITLE = context.getString(R.string.cc_messages);
                String MY_SCHEDULE_TITLE = context.getString(R.string.cc_my_schedule);

                if( DEBUG ){
                    CCLogger.log( TAG, "loadView", "Loading view for itemTitle = " + itemTitle + ", notificationsBadgeCount = " + notificationsBadgeCount);
                }


                if (!StringUtility.isNullOrEmpty(itemTitle) &&
                        itemTitle.equals(CONTACTS_TITLE)) {
                    initBadgeView((EventExtrasViewHolder)holder, contactsBadgeCount);
                } else if (!StringUtility.isNullOrEmpty(itemTitle) &&
                        itemTitle.equals(EVENT_COMPASS_TITLE)) {
                    initBadgeView((EventExtrasViewHolder)holder, notificationsBadgeCount);
                } else if (!StringUtility.isNullOrEmpty(itemTitle) &&
                        itemTitle.equals(MESSAGES_TITLE)) {
                        initBadgeView((EventExtrasViewHolder)holder, messagesBadgeCount);
                } else if (!StringUtility.isNullOrEmpty(itemTitle) &&
                           itemTitle.equals(MY_SCHEDULE_TITLE) &&
                           Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
                    // My Schedule shows its badge only while ATTENDEE_APPOINTMENTS is enabled.
                    // Otherwise it falls through to the branch that hides the badge.
                    initBadgeView((EventExtrasViewHolder)holder, invitationsBadgeCount);
                } else {
                    ((EventExtrasViewHolder)holder).badgeView.setVisibility(View.GONE);
                }
            } catch(JSONException e ){
                CCLogger.error(TAG, String.format("loadView: unable to add badge"));
            }
        }
    }

    @Override
    protected ViewHolder bindViewHolder(View view) {
        // Passing an EventExtrasViewHolder to the superclass is what makes the casts in loadView
        // valid for holders created here.
        ViewHolder holder = super.bindViewHolder(view, new EventExtrasViewHolder());
        ((EventExtrasViewHolder) holder).badgeView = (StyledTextView) view.findViewById(com.pelnenix.appiZ6sQucn1b.R.id.list_item_badge);
        return holder;
    }

    public void updateContactsBadgeView() {
        if (DEBUG)
            CCLogger.log(TAG, "updateContactsBadgeView", "Updating badge view for contacts...");

        // The count is read in doInBackground, off the main thread. onPostExecute runs on the main
        // thread, where the field is written and the list is refreshed.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Event event = Event.getSelectedEvent();

                if (event == null) {
                    // no event selected, e.g. the event is being left
                    return null;
                }

                ContactsModel contactsModel = new ContactsModel();
                int count = contactsModel.getPendingContactsCount();
                return NotificationBadgeCount.getCountString(count);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (DEBUG)
                    CCLogger.log(TAG, "updateContactsBadgeView", String.format("Result: %s",
                                 result));

                // A null result is still stored below, which hides the contacts badge while the
                // event is being left.
                if (result == null) {
                    CCLogger.warn(TAG, "updateContactsBadgeView",
                                  "Skipping update - leaving event.");
                }

                contactsBadgeCount = result;
                notifyDataSetChanged();
            }
        };

        task.execute();
    }


    /**
     * Updates the badge view for the notification item
     */
    public void updateNotificationsBadgeView() {

        if (DEBUG)
            CCLogger.log(TAG, "updateNotificationsBadgeView", "Updating badge view for notifications...");

        // Counts unread notifications through NamedAsyncTask's background hook, then stores the
        // formatted count and refreshes the list on completion.
        AsyncTask<Void, Void, String> task = new NamedAsyncTask<Void, Void, String>() {
            @Override
            protected String doNamedInBackground(Void... params) {
                int count = Notification.NotificationState.UNREAD.getCount();

                return NotificationBadgeCount.getCountString(count);
            }

            @Override
            protected void onPostExecute(String result) {

                if (DEBUG)
                    CCLogger.log(TAG, "updateNotificationsBadgeView", String.format("Result: %s",
                                 result));

                notificationsBadgeCount = result;
                notifyDataSetChanged();
            }
        };

        task.execute();
    }

    /**
     * Updates the badge view for the Messaging item
     */
    public void updateMessagesBadgeView() {
        // Runs on the caller's thread, unlike the other badge updates.
        PendingNotificationsCount pendingNotificationsCount =
            PendingNotificationsCount.getInstance();
        long messageCount = pendingNotificationsCount.aggregate();
        // The long total is narrowed to int before formatting, so values beyond the int range do
        // not survive the cast.
        messagesBadgeCount = NotificationBadgeCount.getCountString( (int)messageCount );
        notifyDataSetChanged();
    }

    public void updateInvitationsBadgeView(){
        // With the feature off no task runs, and the field keeps its previous value, initially
        // null. loadView hides that badge anyway.
        if(Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {

            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    int count = InvitationsModel.getBadgeCount();
                    return NotificationBadgeCount.getCountString(count);
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    invitationsBadgeCount = result;
                    notifyDataSetChanged();
                }
            };

            task.execute();
        }
    }

    /**
     * Ignores both the observable and the data and always refreshes the notifications badge.
     */
    public void update(Observable observable, Object data) {
        if (DEBUG)
            CCLogger.log(TAG, "update", "Notification state updated");

        updateNotificationsBadgeView();

    }

    // ViewHolder class
    public static class EventExtrasViewHolder extends ViewHolder {
        /**
         * Null when the inflated row layout has no list_item_badge view.
         */
        public StyledTextView badgeView;
    }
}
