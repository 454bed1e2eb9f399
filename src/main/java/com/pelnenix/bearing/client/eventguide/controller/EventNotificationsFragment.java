/*
 * Builds the notifications list from two tables of the selected event. EventNotificationsModel
 * reads the messages and the reminders that have fired off the UI thread, wraps each as an
 * EventNotification row and sorts the rows newest first for EventNotificationsDataSourceAdapter.
 * Taps and long presses use isReminder, which tells the two kinds apart by entity_table_name.
 * Picked reminders are kept in a ReminderDeletionHandler whose callback is this fragment:
 * onToggleSelection opens, retitles or closes the action mode, and the delete action runs
 * deleteItemsInQueue. onConfirmAction then reloads the list, and closing the action mode, also
 * from onStop, clears the selection.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.controller.list.EventNotificationsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The event's notifications (nx://notifications and the third tab of the event compass): the
 * messages the event sent (notifications table) and the reminders of sessions that have gone off
 * (reminders table), newest first, each with its age. Tapping a message marks it read and opens
 * its page; tapping a reminder opens the session. A long press picks reminders, which the action
 * bar then deletes.
 */
public class EventNotificationsFragment extends ListViewFragment
        implements AListItemMultiSelectHandler.ListSelectionCallback, Navigator.NxUrlDefined {

    private static final String TAG = EventNotificationsFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private EventNotificationsModel model;
    /**
     * Created in onCreate, before onViewCreated uses it; only reminders are ever added to it.
     */
    private ListItemSelectionHandler<EventNotification> selectionHandler;
    /**
     * Non-null only while the selection action bar is shown; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectionHandler = new ReminderDeletionHandler();
        selectionHandler.setCallback(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNoDataMessage(R.id.empty_view_text_one, getString(com.pelnenix.bearing.R.string.event_notifications_no_data));
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only reminders can be picked. Returning true consumes the long press, while a
                // message's long press is left unhandled.
                EventNotification notification = model.getItem(position).getData();
                if (isReminder(notification)) {
                    selectionHandler.toggleSelection(notification);
                    return true;
                }
                return false;
            }
        });
        setupDataSource(getArguments());
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // A new model is made for each view, bound to the event selected at this moment; with no
        // selected event it loads an empty list.
        model = new EventNotificationsModel(Event.getSelectedEvent());
        EventNotificationsDataSourceAdapter adapter = new EventNotificationsDataSourceAdapter(selectionHandler);
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);
        model.loadWithMore(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // as a tab of the event compass, the compass keeps its own title
        if (getParentFragment() == null) {
            setTitle(getString(com.pelnenix.bearing.R.string.cc_event_notifications));
        }
    }

    @Override
    public void onStop() {
        // Finishing the mode runs onDestroyActionMode, which also clears the picked reminders, so
        // no selection outlives the visible fragment.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EventNotification notification = model.getItem(position).getData();
        if (isReminder(notification)) {
            // While any reminder is picked, tapping a reminder toggles it instead of opening its
            // session.
            if (!selectionHandler.isEmpty()) {
                selectionHandler.toggleSelection(notification);
            } else {
                Reminder reminder = Reminder.findFirstByOid(Reminder.class, notification.getOid());
                // The reminder may have been deleted since the list was read, or may lack its
                // target; in either case the tap does nothing.
                if (reminder != null && reminder.getEntityTableName() != null && reminder.getEntityRecordOid() != null) {
                    CompassUriBuilder builder = new CompassUriBuilder();
                    builder.encodedPath("nx://detail");
                    builder.appendQueryParameter("tableName", reminder.getEntityTableName());
                    builder.appendQueryParameter("oid", reminder.getEntityRecordOid());
                    navigateToUrl(builder.toString(), getActivity());
                }
            }
        } else {
            // The message is looked up again by oid so its stored state can change. Only an unread
            // message is saved as read, and the page opens even when the lookup finds nothing.
            Notification message = Notification.findFirstByOid(Notification.class, notification.getOid());
            if (message != null && message.getState() == Notification.NotificationState.UNREAD) {
                message.saveWithState(Notification.NotificationState.READ);
            }
            navigateToUrl(notification.getNotificationUrl(), getActivity());
        }
    }

    private static boolean isReminder(EventNotification notification) {
        // Matches the entity_table_name that read() sets on reminder rows; every other row counts
        // as a message.
        return EventNotificationsHandler.NotificationType.reminders.name().equals(notification.getEntityTableName());
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "notifications").build();
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        // Reloads the whole list when the selection handler confirms its action, so rows removed
        // by the deletion disappear.
        model.loadWithMore(false);
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // The callback can arrive after the fragment has lost its activity, and then there is
        // nothing to host an action mode.
        if (getActivity() == null) {
            return;
        }
        if (selectionHandler.isEmpty()) {
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            if (actionMode == null) {
                // The mode is started for the first pick only; later picks just update its title
                // from number_selected with the current count.
                actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            actionMode.setTitle(getString(com.pelnenix.bearing.R.string.number_selected, selectionHandler.size()));
        }
        // Redraws the visible rows so the adapter, which shares the selection handler, can show
        // which rows are picked.
        getListView().invalidateViews();
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem delete = menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, com.pelnenix.bearing.R.string.delete_button);
            delete.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(delete, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu built in onCreateActionMode is
            // unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_delete) {
                // Deletes the queued reminders before finishing, because finishing clears the
                // selection in onDestroyActionMode.
                selectionHandler.deleteItemsInQueue();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by delete, dismissal or onStop; the view check
            // covers an end after the view is gone.
            actionMode = null;
            selectionHandler.clear();
            if (getView() != null) {
                getListView().invalidateViews();
            }
        }
    };

    /** Deletes the picked reminders (they have gone off, so no alarm is left to cancel). */
    static class ReminderDeletionHandler extends ListItemSelectionHandler<EventNotification> {
        @Override
        public void onDeleteQueue(Collection<EventNotification> deletionQueue) {
            // Each picked row carries its reminder's oid; a reminder that is already gone is
            // skipped.
            for (EventNotification notification : deletionQueue) {
                Reminder reminder = Reminder.findFirstByOid(Reminder.class, notification.getOid());
                if (reminder != null) {
                    reminder.delete();
                }
            }
        }
    }

    /**
     * The rows of the list, read in the background from the selected event's database: its
     * messages and its reminders whose fire date has passed, as EventNotification rows (entity_table_name
     * "notifications" or "reminders", created_at = published or fire date), newest first.
     */
    static class EventNotificationsModel extends Model<List<ListItem<EventNotification>>> {

        private final Event event;
        /**
         * Replaced as a whole on the UI thread after each read and never changed in place, so the
         * adapter sees either the old list or the new one.
         */
        private List<ListItem<EventNotification>> data = new ArrayList<ListItem<EventNotification>>();

        EventNotificationsModel(Event event) {
            this.event = event;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ListItem<EventNotification> getItem(int position) {
            return data.get(position);
        }

        @Override
        public boolean isEmpty() {
            return data.isEmpty();
        }

        @Override
        public boolean hasMore() {
            // All rows come from one read, so there is never a next page.
            return false;
        }

        @Override
        public void loadWithMore(boolean more) {
            // Without a selected event, the list is emptied and the end of a load is reported at
            // once, with no didStartLoad before it.
            if (event == null) {
                data = new ArrayList<ListItem<EventNotification>>();
                didFinishLoad();
                return;
            }
            didStartLoad();
            // The database read runs off the UI thread; onPostExecute swaps the list in and
            // reports the end of the load on the UI thread. Each call rereads both tables in full.
            new AsyncTask<Void, Void, List<ListItem<EventNotification>>>() {
                @Override
                protected List<ListItem<EventNotification>> doInBackground(Void... params) {
                    return read();
                }

                @Override
                protected void onPostExecute(List<ListItem<EventNotification>> rows) {
                    data = rows;
                    didFinishLoad();
                }
            }.execute();
        }

        private List<ListItem<EventNotification>> read() {
            List<EventNotification> rows = new ArrayList<EventNotification>();

            // Messages are read with no criteria; each becomes a row keyed by the message's oid,
            // with its publish time as created_at.
            List<Notification> messages = Notification.findByCriteria(Notification.class, (String) null);
            if (messages != null) {
                for (Notification message : messages) {
                    EventNotification row = new EventNotification();
                    row.setOid(message.getOid());
                    row.put("entity_table_name", EventNotificationsHandler.NotificationType.notifications.name());
                    row.put("event_message", message.getMessage());
                    row.put("notification_url", message.getNxUrl());
                    row.setCreatedAt(message.getPublishedAt());
                    rows.add(row);
                }
            }

            // One reference time serves all reminders. A fire date up to and including now is
            // kept, e.g. one that fired a minute ago, while a future or missing fire date is
            // skipped.
            Date now = new Date();
            List<Reminder> reminders = Reminder.findByCriteria(Reminder.class, (String) null);
            if (reminders != null) {
                for (Reminder reminder : reminders) {
                    if (reminder.getFireDate() == null || reminder.getFireDate().after(now)) {
                        continue;
                    }
                    EventNotification row = new EventNotification();
                    // The row's oid is the reminder's oid, which is how taps and
                    // ReminderDeletionHandler find the reminder again.
                    row.setOid(reminder.getOid());
                    row.put("entity_table_name", EventNotificationsHandler.NotificationType.reminders.name());
                    row.put("entity_record_oid", reminder.getEntityRecordOid());
                    row.put("activity_name", reminder.getReminderTitle());
                    row.put("activity_start_datetime", reminder.getAsString("start_datetime"));
                    row.setCreatedAt(reminder.getFireDate());
                    rows.add(row);
                }
            }

            // Sorts newest first by created_at, with undated rows last. For 10:00 against 09:00,
            // db.compareTo(da) is negative, so 10:00 comes first; null against a date returns 1,
            // placing the null after it.
            Collections.sort(rows, new Comparator<EventNotification>() {
                @Override
                public int compare(EventNotification a, EventNotification b) {
                    Date da = a.getCreatedAt();
                    Date db = b.getCreatedAt();
                    if (da == null || db == null) {
                        return da == null ? (db == null ? 0 : 1) : -1;
                    }
                    return db.compareTo(da);
                }
            });

            List<ListItem<EventNotification>> items = new ArrayList<ListItem<EventNotification>>(rows.size());
            for (EventNotification row : rows) {
                items.add(new ListItem<EventNotification>(ListItem.ListItemType.LIST_ITEM, null, row));
            }
            if (DEBUG) CCLogger.log(TAG, "read", "rows = " + items.size());
            return items;
        }
    }
}
