/*
 * Lists the user's notes through a MyNotesModel and NotesDataSourceAdapter, lets the user select
 * notes for deletion in a contextual action bar, and exports all notes as an HTML email. Selection
 * lives in a ListItemSelectionHandler that calls back onToggleSelection and onConfirmAction, and
 * onToggleSelection starts, retitles or finishes the ActionMode according to how many notes are
 * selected. The model and the handler are written to saved state and restored in onCreate and
 * setupDataSource, and a loaded model is reloaded on every resume. Inside a BaseDrawerActivity the
 * Export item is hidden unless the drawer is closed, the user is authenticated and the model has
 * notes.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.list.NotesDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.text.DateFormat;
import java.util.Collection;

/**
 * Provides a list of my notes
 */
public class MyNotesListFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback, Navigator.NxUrlDefined {

    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;
    private static final String TAG = MyNotesListFragment.class.getSimpleName();

    /** Saved state of the list. */
    private Bundle listState;
    /**
     * Non-null only while the contextual action bar is showing. It is reset in onDestroyActionMode
     * and onSaveInstanceState.
     */
    protected ActionMode mActionMode;
    /**
     * Holds the notes selected for deletion. It is handed to the adapter so that taps on rows
     * toggle selection.
     */
    private ListItemSelectionHandler<CompassItem> deletionHandler;
    /**
     * Shared by the adapter, the email export and the Export item's visibility check.
     */
    private MyNotesModel model;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);

        // On re-creation the handler comes back from the "deleteQueue" parcelable written in
        // onSaveInstanceState; otherwise it starts out empty.
        if (bundle != null) {
            this.deletionHandler = bundle.getParcelable("deleteQueue");
        } else {
            this.deletionHandler = new CompassItemListItemDeletionHandler();
        }

        // Called on both paths so that selection events from a restored handler also reach this
        // fragment.
        this.deletionHandler.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_card_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((EventGuideController) getActivity()).stopBanners();

        getListView().setItemsCanFocus(true);
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.my_notes_no_data));
        getListView().setSelector(android.R.color.transparent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DEBUG) CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
        if (this.getArguments() != null) {
            outState.putAll(this.getArguments());
        }
        // The model and selected items are stored only when the model holds at least one note; an
        // empty model is rebuilt and reloaded in setupDataSource.
        if (model != null && model.getCount() > 0) {
            outState.putParcelable("model", model);
            saveDeleteQueueState(outState);
        }

        outState.putParcelable("deleteQueue", deletionHandler);

        super.onSaveInstanceState(outState);

        // Prevent the action mode from being saved in the state bundle
        mActionMode = null;
    }

    /**
     * Writes the selected notes as a CompassItem array under "deleteQueue". Nothing is written
     * when the selection is null or empty.
     */
    protected void saveDeleteQueueState(Bundle outState) {
        Collection<CompassItem> deleteQueue = deletionHandler.getSelectedItems();
        if (deleteQueue != null && !deleteQueue.isEmpty()) {
            outState.putParcelableArray("deleteQueue", deleteQueue.toArray(new CompassItem[deleteQueue.size()]));
        }
    }

    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", String.format("bundle = %s", bundle));

        // The adapter shares the same handler as the action mode, so a row toggle and the Delete
        // action act on one selection.
        NotesDataSourceAdapter adapter = new NotesDataSourceAdapter(deletionHandler);
        if (savedInstanceState != null) {
            // A model restored from saved state is reused; a new one is created only when none was
            // saved.
            this.model = savedInstanceState.getParcelable("model");
        }

        if (model == null) {
            model = new MyNotesModel();
        }

        adapter.setModel(model);

        // Two-way wiring: the adapter reports row events to this fragment, and the model notifies
        // the adapter when data loads.
        adapter.setDelegate(this);
        model.addDelegate(adapter);

        setListAdapter(adapter);

        // Only an unloaded model is fetched here; a restored, loaded model is refreshed later in
        // onResume.
        if (!model.isLoaded()) {
            model.loadWithMore(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(getString(com.pelnenix.bearing.R.string.cc_notes));

        checkIfAuthenticated("nx://notes", android.R.id.empty,
                getString(com.pelnenix.bearing.R.string.login_to_use_feature_message,
                        getString(com.pelnenix.bearing.R.string.notes_feature)));

        // The view title goes into the metrics only when the activity and its title exist.
        if (getActivity() != null && getActivity().getTitle() != null) {
            this.getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), this.getMetricsStringValues());
    }

    @Override
    public void onPause() {
        // The bundle is created once, emptied on each pause and refilled with the current
        // selection.
        if (listState == null) {
            listState = new Bundle();
        }

        if (!listState.isEmpty()) {
            listState.clear();
        }

        saveDeleteQueueState(listState);

        super.onPause();
    }

    @Override
    public void onStop() {
        // Hides the title bar's right button while this list is stopped.
        View titleBarMenuButton = getActivity().findViewById(R.id.cc_title_bar_right_button);
        if (titleBarMenuButton != null) {
            titleBarMenuButton.setVisibility(View.GONE);
        }

        if (mActionMode != null) {
            // Finishing the mode runs onDestroyActionMode, which clears the selection and redraws
            // the rows.
            mActionMode.finish();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from a note's screen the list is kept: it shows the notes as they are now.
        if (model != null && model.isLoaded()) {
            model.loadWithMore(false);
        }

        // A selection that survived, such as one in a restored handler, brings the action bar
        // back. With 3 notes selected, the title is number_selected formatted with 3.
        if (deletionHandler != null && !deletionHandler.isEmpty()) {
            if (mActionMode == null) {
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(String.format(
                    getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
        }
    }

    @Override
    public Uri getNxUrl() {
        // Entity URI for the "notes" collection of the active event.
        return EventContentProvider.
                buildEntityUri(ActiveEventHelper.getActiveEvent(this), "notes").build();
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> listItemMultiSelectHandler) {
        // Reloads the list after the handler confirms its action.
        model.loadWithMore(false);
    }

    /**
     * Handles selection and de-selection of list items.
     * Triggers ActionBar to show specific buttons.
     */
    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> listItemMultiSelectHandler) {
        // Skipped when the fragment is detached, because starting a mode needs the activity.
        if (getActivity() != null) {
            // Start the CAB using the ActionMode.Callback
            if (mActionMode == null) {
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }

            if (deletionHandler != null && mActionMode != null) {
                // Deselecting the last note closes the bar; otherwise the title shows the new
                // count.
                if (deletionHandler.isEmpty()) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
                }
            }
        }
    }

    /** Action that are rendered in the action title bar */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem deleteMenuItem;

        // Adds Export to the action bar; onPrepareOptionsMenu decides whether it is visible.
        deleteMenuItem = menu.add(
                /*int groupId */Menu.NONE,
                /*int itemId*/R.id.action_export,
                /*int order*/Menu.NONE,
                /*int titleRes*/com.pelnenix.bearing.R.string.export_button);

        deleteMenuItem.setIcon(com.pelnenix.bearing.R.drawable.ic_nav_export_contacts_selector);
        MenuItemCompat.setShowAsAction(deleteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(getActivity() instanceof BaseDrawerActivity) {
            BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();
            // Relies on onCreateOptionsMenu having added action_export to this menu.
            menu.findItem(R.id.action_export).setVisible(!activity.isDrawerOpen()
                    && AuthenticationHelper.isAuthenticated()
                    && model != null && !model.isEmpty());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_export:
                shareNotesByEmail();
                // Logs how many notes were in the model at export time.
                AnalyticsEngine.logNoteExport(model.getCount());
                handled = true;
                break;
        }

        // Any other item id falls through to the superclass.
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    private void shareNotesByEmail() {
        String mailId = "";
        // SENDTO with a mailto URI limits the chooser to apps that handle mailto.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto",mailId, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
        // The HTML body is converted to styled text because the text extra holds a CharSequence,
        // not markup.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));
        getActivity().startActivity(Intent.createChooser(emailIntent,
                getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title)));

    }

    private String getEmailSubject() {
        Event activeEvent =  ActiveEventHelper.getActiveEvent(this);
        // Gives a null subject when there is no active event.
        return activeEvent != null ? getString(com.pelnenix.bearing.R.string.my_notes_from_eventname, activeEvent.getName()) : null;
    }

    /**
     * Returns null without an active event. Otherwise it builds one header paragraph that links
     * the event's online guide page, followed by a separator and one paragraph for each note in
     * the model's current order.
     */
    String getEmailBody() {
        StringBuilder builder;
        Event activeEvent =  ActiveEventHelper.getActiveEvent(this);
        if(activeEvent == null) return null;
        String eventId = activeEvent.getShortName();
        // The host comes from the online guide base URL and the path is "/" plus the event short
        // name: a short name of conf gives the https scheme, that host and the path /conf.
        String eventUrl = buildUrl("https",
                CompassUriBuilder.getOnlineEventGuideBaseUrl(),
                String.format("/%s", eventId));
        builder = new StringBuilder();
        builder.append("<p>").
                append(getString(com.pelnenix.bearing.R.string.my_notes_have_taken_at) + " ").
                append(String.format("<a href=\"%s\">%s</a>", eventUrl, activeEvent.getName())).
                append(".").
                append("<br><br>").
                append(eventUrl).append("</p>");
        for (int i = 0; i < model.getCount(); i++) {
            CompassItem compassItem = model.getItem(i);
            String entityTable = compassItem.getEntityTableName();
            String entityOid = compassItem.getEntityRecordOid();
            String entityTableName= compassItem.getEntityTableName();
            CompassItem.TableNameProvider tableNameProvider = CompassItem.TableNameProvider.providerFor(entityTableName);
            // Escaped before newlines become <br>, so that characters such as < appear as text.
            // For example, "a<b" followed by a newline and "c" becomes "a&lt;b<br>c".
            String noteText = TextUtils.htmlEncode(compassItem.getMessage()).replace("\n", "<br>");
            // Formats with the device's default locale date-time style.
            String updatedAt = DateFormat.getDateTimeInstance().format(compassItem.getUpdatedAt());
            String lastUpdatedText = String.format(getString(com.pelnenix.bearing.R.string.my_notes_last_updated), updatedAt);
            String entityName = SocialSharingHandler.getSharedItemName(entityTable, entityOid);
            builder.append(getString(com.pelnenix.bearing.R.string.my_notes_export_separator)).append("<p>");

            // Contacts, and tables with no TableNameProvider, get the plain entity name without a
            // link or URL.
            if(entityTableName.equals("contacts")
                    || tableNameProvider == null) {
                builder.append(entityName);
                builder.append("<br>").
                        append(lastUpdatedText).append("<br><br>").append(noteText).append("</p>");
                continue;
            }
            // The singular table name becomes the middle path segment, giving
            // /conf/<singular>/<oid> for the note's entity.
            String entityPath = tableNameProvider.getSingularForm();
            String entityUrl = buildUrl("https",
                    CompassUriBuilder.getOnlineEventGuideBaseUrl(),
                    String.format("/%s/%s/%s", eventId, entityPath, entityOid));
            builder.append(String.format("<a href=\"%s\">%s</a>", entityUrl, entityName));
            builder.append("<br>").
                    append(lastUpdatedText).append("<br><br>").
                    append(noteText).
                    append("<br><br>").
                    append(entityUrl).append("</p>");
        }
        return builder.toString();

    }

    /**
     * Sets the host with encodedAuthority, so it is used as given, while path() lets the builder
     * encode the path.
     */
    private static String buildUrl(String scheme, String host, String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.encodedAuthority(host);
        builder.path(path);
        Uri entityUri = builder.build();
        return entityUri.toString();
    }

    /**
     * Handles sub-menu item selections for ActionViewMode CAB.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Delete is the only action in the contextual bar and is always shown.
            MenuItem customActionView = menu.add(
                    /*int groupId */Menu.NONE,
                    /*int itemId*/R.id.action_delete,
                    /*int order*/Menu.NONE,
                    /*int titleRes*/com.pelnenix.bearing.R.string.delete_button);
            customActionView.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(customActionView, MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // After the queue is processed, onToggleSelection finishes the mode if the
                    // handler is empty, or otherwise updates the count.
                    deletionHandler.deleteItemsInQueue();
                    onToggleSelection(deletionHandler);

                    // If the model is empty after the delete, we need to make sure that the menu items are removed.
                    if (model.isEmpty()) {
                        // Re-running onPrepareOptionsMenu hides Export once no notes remain.
                        getActivity().supportInvalidateOptionsMenu();
                    }

                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When the action mode is closed, be sure to refresh the list to show a non selected state
            if (mActionMode != null && deletionHandler != null) {
                // Clears the selection and redraws the rows so they no longer look selected; this
                // also runs when onStop finishes the mode.
                deletionHandler.clear();
                getListView().invalidateViews();
            }

            mActionMode = null;
        }
    };
}
