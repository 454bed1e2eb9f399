/*
 * Shows the detail page for one record, named by the "tableName" and "oid" arguments. onCreate
 * picks a DetailLayoutBuilder for the table, or restores the parceled one, and onCreateView
 * inflates that builder's layout. setup then calls builder.build with this fragment as the
 * OnBuildCallback, whose overridden setup methods wire the bookmark, note, rating, reminder,
 * schedule, location, map, photo and one-tap widgets. onStart adds the photo, message and
 * contact-share buttons and logs a page view. Most user actions first pass actionRedirected, which
 * asks a fragment tagged "access_handler" whether to continue. The builder, arguments, scroll
 * offset, captured image and chosen social network are saved in onSaveInstanceState and read back
 * in onCreate and setup.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.factory.ActivityLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.AttendeeLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.ContactLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.DetailLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.LocationLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.OrganizationLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.PageLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.PersonLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.ScheduleCardLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.detail.factory.ScheduleDetailLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ListDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.map.GoogleMapInitializer;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderDialogFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.OneTapHubHandler;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.PerformanceLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.StyledImageButton;
import com.pelnenix.view.StyledRatingBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle drives the work in this order: onCreate picks the builder, onCreateView inflates,
 * onViewCreated builds the page, onActivityCreated attaches the export handler, and onStart wires
 * the remaining buttons and logs the view.
 */
public class DetailFragment extends Fragment implements OnBuildCallback {
    private static final String TAG = DetailFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * Chosen per table in onCreate and parceled across recreation. It stays null for an unknown
     * table, which is why many methods check it before use.
     */
    protected DetailLayoutBuilder builder;
    /**
     * Created on the first getBitmapHandler call, using the hosting activity as context.
     */
    BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * Both values are read by initParameters from the arguments, or from the saved "arguments"
     * bundle after a restore. They key every lookup, share, analytics event and URL built here.
     */
    protected String oid;
    protected String tableName;

    /**
     * Cached result of the R.id.map lookup. onViewCreated resets it to null, because a new view
     * hierarchy holds a new MapView.
     */
    private MapView mapView;

    /**
     * Created on demand by getRatingHelper for the current table and oid.
     */
    protected RatingManager ratingManager;

    /**
     * Built in onCreate with the saved image path when there is one, so a capture started before
     * recreation can still finish.
     */
    private CameraHandler _cameraHandler;
    /**
     * Set when captureImage starts a capture, then replaced by the file path taken from the camera
     * result. It is saved as a string in onSaveInstanceState.
     */
    private Uri imagePath;
    /**
     * Size-reduced bitmap of the captured image, saved as a parcelable so the share dialog can
     * show it after recreation.
     */
    private Bitmap imageThumbnail;
    /**
     * Set by onActivityResult and cleared by onResume. The photo share dialog therefore opens from
     * onResume, once the fragment is resumed, and not from inside the result callback.
     */
    private boolean launchPhotoSharingDialog;

    /**
     * Answers the contact-status questions (a contact, confirmed, scanned) used by the menu, the
     * contact button and onShare.
     */
    private ContactSharingHandler contactSharingHandler = new ContactSharingHandler();

    /**
     * Created lazily by getScheduleHandler.
     */
    private MyScheduleHandler _scheduleHandler;

    /**
     * One listener shared by every view that carries an action in its tag. See
     * getSharedClickListener.
     */
    private View.OnClickListener onClickListener;

    /**
     * Used only to send the check-in share in doCheckinSocialShare.
     */
    private final SocialSharingHandler socialSharingHandler= new SocialSharingHandler();

    /**
     * Name of the network whose edit-profile dialog was last shown. It is saved across rotation so
     * the dialog's positive button still opens that network's settings.
     */
    protected String clickedSocialNetwork;

    /**
     * UI-less fragment that performs contact export. It is looked up by its TAG after recreation.
     */
    private ContactExportHandlerFragment _contactExportHandler;

    public String getOid() {
        return oid;
    }

    /**
     * The lookup runs only while the cache is empty. getView must already exist, so this is valid
     * only after onCreateView. MapsInitializer runs only when the layout really has a map, before
     * any CameraUpdateFactory use. The method returns null for layouts without a map.
     */
    public MapView getMapView() {
        if (mapView == null) {
            mapView = (MapView) getView().findViewById(R.id.map);
            if (mapView != null) {
                MapsInitializer.initialize(getActivity());
            }
        }
        return mapView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // the user's own appointment is edited, or deleted, on the add screen
        if ("schedule_items".equalsIgnoreCase(tableName) && getScheduleHandler().isCustomScheduleItem(tableName, oid)) {
            // Only the user's own schedule entries get the edit action; other schedule items show
            // no edit item.
            MenuItem editItem = menu.add(Menu.NONE, R.id.action_edit_schedule_item, Menu.NONE, R.string.my_schedule_event_edit);
            MenuItemCompat.setShowAsAction(editItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        // A confirmed contact gets an export item and every other shareable record gets a share
        // item. Both ids lead to onShare, which chooses export or share again from the contact
        // status.
        if(isSocialShareEnable()) {
            MenuItem menuItem;
            if (contactSharingHandler.isAConfirmedContact(oid)) {
                menuItem = menu.add(Menu.NONE, R.id.action_export, Menu.NONE, com.pelnenix.bearing.R.string.export_button);
                menuItem.setIcon(com.pelnenix.bearing.R.drawable.ic_nav_export_contacts_selector);
            } else {
                menuItem = menu.add(Menu.NONE, R.id.action_share, Menu.NONE, com.pelnenix.bearing.R.string.share_button);
                menuItem.setIcon(com.pelnenix.bearing.R.drawable.ic_nav_share_selector);
            }

            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Example: "activities" with a built model and sharing enabled gives true. The same table
     * gives false while sharing is disabled or the user is blocked. "pages" always gives false.
     */
    public boolean isSocialShareEnable(){
        // Requires a built model object. Schedule items and pages never get the share or export
        // item. The blocked or disabled sharing check is skipped for "contacts". An attendee or
        // contact gets the item only as a confirmed contact, which onCreateOptionsMenu makes the
        // export item.
        return builder != null && builder.getModelObject() != null && //there is a model object for this detail page
                !(SocialSharingHandler.isSharingDisabledOrUserBlocked() && !"contacts".equalsIgnoreCase(tableName)) && //sharing must be enabled in admin, OR the user must have tapped the contact button
                !"schedule_items".equalsIgnoreCase(tableName) && //cannot share schedule_items
                !"pages".equalsIgnoreCase(tableName) &&                                                           //can't share page
                (!("attendees".equalsIgnoreCase(tableName) || "contacts".equalsIgnoreCase(tableName)) || contactSharingHandler.isAConfirmedContact(oid));  //an attendee or contact only once confirmed, and then it is exported
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        // Share and export share one handler, because onShare decides between exporting and
        // sharing from the record itself and not from the tapped item.
        switch (item.getItemId()) {
            case R.id.action_share:
            case R.id.action_export:
                onShare();
                break;

            case R.id.action_edit_schedule_item:
                Intent editIntent = new Intent(getActivity(), MyScheduleAddController.class);
                // The edit screen gets the stored schedule item and the selected event as extras;
                // it does not get the oid.
                editIntent.putExtra("schedule_item", ScheduleItem.findFirstByOid(ScheduleItem.class, oid));
                editIntent.putExtra("com.pelnenix.activeEvent", Event.getSelectedEvent());
                startActivity(editIntent);
                break;

            default:
                isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (DEBUG) {
            CCLogger.log(TAG, "onActivityResult", String.format(
                    "requestCode = %s, resultCode = %s, intent = %s", requestCode, resultCode, intent));
        }
        // Only request code 100 is handled. Other codes, such as 200 from the email chooser, pass
        // through without effect.
        if (requestCode == 100) {
            // A cancelled capture is silent, and any result code other than OK or CANCELED is
            // logged as an error.
            if (resultCode == android.app.Activity.RESULT_OK) {
                // The flag is set even when the intent is null. In that case onResume shares the
                // path that captureImage stored, with whatever thumbnail is already held.
                launchPhotoSharingDialog = true;
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri == null) {
                        CCLogger.warn(TAG, "onActivityResult", String.format(
                                "Unable to get data from intent %s", intent));
                    } else {
                        if (getActivity() != null) {
                            // The returned content URI is turned into a file path with
                            // ImageFilePath, and the thumbnail is decoded from that path. Both
                            // steps need a live activity, so they are skipped when the fragment is
                            // detached.
                            imagePath = Uri.parse(ImageFilePath.getPath(getActivity(), uri));
                            imageThumbnail = BitmapTransformer.getSizedBitmap(imagePath.toString());
                        }
                    }
                }
            } else if (resultCode != android.app.Activity.RESULT_CANCELED) {
                CCLogger.error(TAG, "onActivityResult", String.format(
                        "Unexpected result from intent %s", resultCode));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", String.format("savedInstanceState : %s", savedInstanceState));
        }

        super.onSaveInstanceState(savedInstanceState);
        if (mapView != null) {
            // MapView needs its own state forwarded from the fragment's callbacks, the same way
            // onCreate, onResume, onPause and onDestroy are forwarded elsewhere.
            mapView.onSaveInstanceState(savedInstanceState);
        }
        // onCreate and setup read oid, tableName and the build parameters from this key after a
        // restore.
        savedInstanceState.putBundle("arguments", getArguments());
        // The builder is parceled so onCreate can reuse it rather than choose a new one from the
        // table name.
        savedInstanceState.putParcelable("builder", builder);
        //save scroll location
        if(getView() != null && builder != null) {
            // the card of a schedule entry has no scroll view for its content area
            View sv = getView().findViewById(R.id.view_detail_content_area);
            // Only a ScrollView content area has a position to restore; other content views save
            // no "scroll" value, and setup then reads 0.
            if (sv instanceof ScrollView) {
                int amount = sv.getScrollY();
                savedInstanceState.putInt("scroll", amount);
            }
        }

        // Save instance variables so photo sharing media button can be restored.
        if (imagePath != null) {
            savedInstanceState.putString("imagePath", imagePath.toString());
        }
        // Stored even when null, so a restore can bring back an empty thumbnail.
        savedInstanceState.putParcelable("imageThumbnail", imageThumbnail);
        savedInstanceState.putString("clicked_social_network", clickedSocialNetwork);

    }

    private void reload() {
        // Only attendee pages react to a change of signed-in user; other builders leave reload
        // without effect.
        if (builder instanceof AttendeeLayoutBuilder) {
            //Check to see if the last user has been set and matches.
            String lastUser = PreferencesHelper.getLastUser();
            // The page is rebuilt only when the stored last user differs from the current one. The
            // new user is recorded first, so the next onStart does not rebuild again.
            if (!lastUser.equals(User.getInstance().getOid())) {
                PreferencesHelper.setLastUser(User.getInstance().getOid());
                //Update it
                builder.resetModelObject();

                // The page is rebuilt at once from the arguments with a fresh model object, before
                // the contact sync finishes.
                setup(null);

                AsyncTask<Void, Void, Void> reloadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The contact sync runs off the main thread. The second rebuild in
                        // onPostExecute runs back on the main thread, where views may be touched.
                        updateContacts();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        //Then reload the DetailFragment with my profile data.
                        builder.resetModelObject(); //Setup expects a fresh object.
                        setup(null);
                    }
                };

                reloadTask.execute();
            }
        }
    }

    private void updateContacts() {
        // Called only from reload's background task, so the sync stays off the main thread.
        SynchronizationService.syncContacts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (DebugConstants.DEBUG_PERFORMANCE) {
            // Tracing started here stops at the end of onStart and so covers creation through the
            // first start.
            PerformanceLogger.startMethodTracing("view_detail");
        }
        super.onCreate(savedInstanceState);
        // Without this call the system would never ask this fragment for onCreateOptionsMenu.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // On restore, the saved arguments supply oid and tableName, and the builder comes back
            // from its parcel rather than from the table switch.
            initParameters(savedInstanceState.getBundle("arguments"));
            builder = savedInstanceState.getParcelable("builder");
            // Don't serialize the builder again
            savedInstanceState.remove("builder");

            // Restore the media button variables.
            String path = savedInstanceState.getString("imagePath");
            if (path != null) {
                imagePath = Uri.parse(path);
            }
            // The thumbnail and the image path restored here keep the photo share flow working
            // after rotation.
            imageThumbnail = savedInstanceState.getParcelable("imageThumbnail");

            // Restore the activity variables
            clickedSocialNetwork = savedInstanceState.getString("clicked_social_network");

            //set the context back on the social share dialogs
            Fragment dialog = getFragmentManager().findFragmentByTag("alertDialog");
            // A share-option list dialog that survived recreation still points at the old
            // fragment's delegate, so it gets a new one.
            if(dialog != null && dialog instanceof ListDialogFragment) {
                ((ListDialogFragment)dialog).setDialogOnClickDelegate(getDialogListItemOnClickListenerDelegate());
            }

            // The sharing dialog is looked up in the activity's support fragment manager, where
            // showShareDialog shows it. Only photo and entity shares get the toast delegate, as in
            // showShareDialog.
            SocialSharingDialog socialSharingDialog = (SocialSharingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("social_sharing_dialog");
            if(socialSharingDialog != null && (socialSharingDialog.isSharingPhoto() || socialSharingDialog.isSharingEntity())) {
                socialSharingDialog.setHttpClientResultDelegate(getHttpClientResultDelegate());
            }

        } else {
            // On a fresh start the table name picks the builder, compared without regard to case.
            // Example: tableName "Schedule_Items" with myScheduleCardView "true" gives
            // ScheduleCardLayoutBuilder, and with no such argument gives
            // ScheduleDetailLayoutBuilder.
            initParameters(getArguments());
            if ("activities".equalsIgnoreCase(tableName)) {
                builder = new ActivityLayoutBuilder();
            } else if ("organizations".equalsIgnoreCase(tableName)) {
                builder = new OrganizationLayoutBuilder();
            } else if ("people".equalsIgnoreCase(tableName)) {
                builder = new PersonLayoutBuilder();
            } else if ("attendees".equalsIgnoreCase(tableName)) {
                builder = new AttendeeLayoutBuilder();
            } else if ("contacts".equalsIgnoreCase(tableName)) {
                builder = new ContactLayoutBuilder();
            } else if ("locations".equalsIgnoreCase(tableName)) {
                builder = new LocationLayoutBuilder();
            } else if ("pages".equalsIgnoreCase(tableName)) {
                builder = new PageLayoutBuilder();
            } else if ("schedule_items".equalsIgnoreCase(tableName) && !isCardView()) {
                builder = new ScheduleDetailLayoutBuilder();
            } else if ("schedule_items".equalsIgnoreCase(tableName) && isCardView()) {
                builder = new ScheduleCardLayoutBuilder();
            } else {
                // An unknown table leaves the builder null. onCreateView then shows the
                // invalid-detail layout and the menu gets no share item.
                builder = null;
                CCLogger.error(TAG, "onCreate: no such view for arguments=" + getArguments());
            }
        }
        // The camera handler is given the restored path as a string, or null on a fresh start.
        _cameraHandler = new CameraHandler(getActivity(), imagePath != null ? imagePath.toString() : null);
        // The title is set early from the table name; initTitleBar in onStart can still change it
        // for subsessions.
        getActivity().setTitle(getTitleBarText());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a fresh start this adds the export handler, and on a restore it fetches the handler
        // the fragment manager brought back.
        restoreContactExportHandler(savedInstanceState);
    }

    private void restoreContactExportHandler(Bundle savedInstanceState) {
        // setup also calls this method, so the null check on the field stops the same fragment
        // instance from adding a second handler. Without an attached activity nothing happens.
        if(getActivity() != null) {
            // After a restore, the fragment manager already holds the handler fragment under its
            // TAG, so only the reference is fetched. A fresh start creates a UI-less handler
            // fragment that carries this oid, once per fragment instance.
            if(savedInstanceState != null) {
                //Restore the object
                _contactExportHandler = (ContactExportHandlerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ContactExportHandlerFragment.TAG);
            } else if (_contactExportHandler == null) {
                //Build the thing
                _contactExportHandler = new ContactExportHandlerFragment();
                Bundle args = new Bundle();
                // The handler receives the record's oid through its own arguments, so it can
                // survive recreation without this fragment.
                args.putString("oid", oid);
                _contactExportHandler.setArguments(args);

                try {
                    // A commit after the host state has been saved throws IllegalStateException.
                    // That case is logged and the handler is left unadded.
                    getActivity().getSupportFragmentManager().beginTransaction().add(_contactExportHandler, ContactExportHandlerFragment.TAG).commit();
                } catch (IllegalStateException e) {
                    CCLogger.error(TAG, "restoreContactExportHandler", String.format(
                            "Error adding ContactExportHandlerFragment in transaction. savedInstanceState = %s. Error message = %s", savedInstanceState, e
                                    .getLocalizedMessage()), e);
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pause is forwarded only when a map exists and is ready, the same test mapIsValid uses
        // for resume and destroy.
        if (mapView != null && mapView.getMap() != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) {
            CCLogger.log(String.format("%s.onResume", TAG));
        }

        // The flag is cleared before the dialog is shown, so a later resume does not open the
        // dialog a second time.
        if (launchPhotoSharingDialog) {
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath, imageThumbnail);
        }

        if (mapIsValid()) {
            mapView.onResume();
        }
    }

    @Override
    public void setupLocation(String locationUrl) {
        // The builder may call back after the view is gone; without a view there are no buttons to
        // set.
        if (getView() == null) {
            return;
        }
        ImageButton locationBtn = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_location);
        // The URL goes into the button's tag, and the shared click listener opens any String tag
        // through the Navigator.
        if (!StringUtility.isNullOrEmpty(locationUrl)) {
            locationBtn.setTag(locationUrl);
            locationBtn.setOnClickListener(getSharedClickListener());
            locationBtn.setVisibility(View.VISIBLE);
        } else {
            locationBtn.setVisibility(View.GONE);
        }

        // A map tap reads the URL from the MapView's tag at tap time. A later call to
        // setupLocation therefore changes the target without adding a new listener, and a null URL
        // makes taps do nothing.
        final MapView aMapView = getMapView();
        if (aMapView != null) {
            GoogleMap map = aMapView.getMap();
            if (map != null) {
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        String url = (String) aMapView.getTag();
                        if (url != null) {
                            Navigator.getInstance().openUrl(url, getActivity());
                        }
                    }
                });
            }
            // The tag is set even when the map is not ready yet, so the URL is stored before any
            // listener is attached.
            aMapView.setTag(locationUrl);
        }
    }

    @Override
    public void setupMapPreview(Double lat, Double lon) {
        final Double latitude = lat;
        final Double longitude = lon;
        // a place without coordinates has no preview
        if (latitude == null || longitude == null) {
            // A place with either coordinate missing gets no preview, and the map view is hidden.
            getMapView().setVisibility(View.GONE);
            return;
        }
        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 12.0f);
        GoogleMap map = getMapView().getMap();
        // All map changes are skipped while getMap still returns null; the view stays visible but
        // empty.
        if (map != null) {

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            new GoogleMapInitializer(false).init(map);

            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(new LatLng(latitude, longitude));
            map.addMarker(markerOption);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy is forwarded only for a ready map, like pause and resume.
        if (mapIsValid()) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // reload runs first because it may rebuild the page. The title and buttons are then set on
        // the current content.
        reload();
        initTitleBar();
        setupPhotoShare();
        setupSendMessage();
        setupShareContact();

        // If onActivityCreated did not supply the export handler, an existing one is picked up by
        // its tag so onShare can export.
        if (_contactExportHandler == null) {
            _contactExportHandler = (ContactExportHandlerFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag(ContactExportHandlerFragment.TAG);
        }

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.stopMethodTracing("view_detail");
        }

        String title = getTitleBarText();

        // The page view is logged with the same title text that onCreate put in the title bar.
        TrackedParameterMap metricsStringValues = new TrackedParameterMap();
        metricsStringValues.put(TrackedParameterType.VIEW_TITLE, title);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), metricsStringValues);
    }

    @Override public void onStop() {
        // The builder is stopped before the fragment's own onStop, and only when one exists.
        if (builder != null){
            builder.onStop();
        }
        super.onStop();
    }

    @Override
    public void setupSchedulableButton() {
        if (getView() == null) { return; }
        Button addToScheduleButton = (Button) getView().findViewById(R.id.cc_event_compass_add_to_schedule_button);
        Button removeFromScheduleButton = (Button) getView().findViewById(R.id.cc_event_compass_remove_from_schedule_button);
        Button checkinButton = (Button) getView().findViewById(R.id.cc_event_compass_check_in_button);
        Button cardScheduleButton = (Button) getView().findViewById(R.id.cc_event_compass_schedule_button);
        // The card layout has only this one button, and it removes the entry after the access
        // check.
        if (cardScheduleButton != null) {
            // the card of a schedule entry: its button removes the entry
            cardScheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!actionRedirected(SyncableAction.SCHEDULE, v)) {
                        removeFromSchedule(v);
                    }
                }
            });
        }

        // The full detail layout needs all three buttons; if any is missing, only the card button,
        // if present, is wired.
        if (addToScheduleButton == null || removeFromScheduleButton == null || checkinButton == null) {
            return;
        }
        
        setupScheduleButtonVisibility(); // Hide or show/update the buttons as needed.
        
        addToScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {                
                // For a subsession the user chooses in a dialog. The first Runnable handles the
                // whole group and the second only this item, and each refreshes the buttons
                // afterwards.
                if(SubsessionHelper.isSubsession(builder.getModelObject())) {
                    final SyncObject item = builder.getModelObject();
                    SubsessionHelper.showSubsessionDialog(1, getActivity(), new Runnable() {

                        public void run() {
                            if (DEBUG) CCLogger.verbose(TAG, "run: ", "all schedule");
                            //Schedule the whole group!
                            if(item instanceof Activity && !actionRedirected(SyncableAction.SCHEDULE, v)) {
                                SubsessionHelper.scheduleGroup((Activity) item);
                            }
                            setupScheduleButtonVisibility();
                        }
                    }, new Runnable() {
                        public void run() {
                            if (DEBUG) CCLogger.verbose(TAG, "run: ", "single schedule");
                            //Schedule only this item
                            addToSchedule(v);
                            setupScheduleButtonVisibility();
                        }
                    });
                } else {
                    if (actionRedirected(SyncableAction.SCHEDULE, v)) {
                        return;
                    }
                    // Child sessions are scheduled on a background thread, while this item is
                    // added and the buttons are refreshed at once on the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            SyncObject item = builder.getModelObject();
                            if(SubsessionHelper.hasSubsessions(item) && item instanceof Activity)
                                SubsessionHelper.scheduleChildren((Activity) item);
                            return null;
                        }
                    }.execute();
                    MyScheduleHandler.addToSchedule(tableName, oid);
                    setupScheduleButtonVisibility();
                }
            }
        });

        removeFromScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(SubsessionHelper.isSubsession(builder.getModelObject()))
                {
                    final SyncObject item = builder.getModelObject();
                    SubsessionHelper.showSubsessionDialog(3, getActivity(), new Runnable()
                    {

                        public void run()
                        {
                            if (DEBUG) CCLogger.verbose(TAG, "run: ", "all schedule");
                            if(item instanceof Activity)
                            {
                                //unSchedule the group
                                SubsessionHelper.unScheduleGroup((Activity) item);
                            }
                            setupScheduleButtonVisibility();
                        }
                    }, new Runnable()
                    {
                        public void run()
                        {
                            if (DEBUG) CCLogger.verbose(TAG, "run: ", "single schedule");
                            removeFromSchedule(v);
                            setupScheduleButtonVisibility();
                        }
                    });
                    
                }
                else
                {
                    if (actionRedirected(SyncableAction.SCHEDULE, v)) {
                        return;
                    }
                    // Child sessions are unscheduled in the background, as in the add path.
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            SyncObject item = builder.getModelObject();
                            if(SubsessionHelper.hasSubsessions(item) && item instanceof Activity)
                            {
                                SubsessionHelper.unScheduleChildren((Activity)item);
                            }
                            return null;
                        }
                    }.execute();
                    // For schedule_items, removeFromSchedule only opens a confirmation dialog, so
                    // the next refresh shows the state from before the user answers.
                    removeFromSchedule(v);
                    setupScheduleButtonVisibility();
                }
            }
        });

        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button's label comes from the same next action. Only CHECKIN and
                // MARK_AS_ATTENDED send the check-in share; CHECKED_IN and the rest only refresh
                // the buttons.
                AvailableAction action = getScheduleHandler().getNextAvailableUserAction(tableName, oid);

                switch(action) {
                    case CHECKIN:
                    case MARK_AS_ATTENDED:
                        doCheckinSocialShare(v);
                        break;
                    default:
                        //do nothing
                }

                setupScheduleButtonVisibility();
            }
        });

    }

    private void setupScheduleButtonVisibility() {
        // getView must be non-null here; every caller runs from a live view's click handler or
        // from setupSchedulableButton after its own view check.
        Button addToScheduleButton = (Button) getView().findViewById(R.id.cc_event_compass_add_to_schedule_button);
        Button removeFromScheduleButton = (Button) getView().findViewById(R.id.cc_event_compass_remove_from_schedule_button);
        Button checkinButton = (Button) getView().findViewById(R.id.cc_event_compass_check_in_button);

        if (addToScheduleButton == null || removeFromScheduleButton == null || checkinButton == null) {
            return;
        }

        AvailableAction action = getScheduleHandler().getNextAvailableUserAction(tableName, oid);

        // At most one button is visible. Example: ADD_TO_SCHEDULE shows only the add button, while
        // CHECKIN, MARK_AS_ATTENDED and CHECKED_IN all reuse the check-in button with different
        // text.
        switch(action) {
            case CHECKIN:
                addToScheduleButton.setVisibility(View.GONE);
                removeFromScheduleButton.setVisibility(View.GONE);
                checkinButton.setText(com.pelnenix.bearing.R.string.cc_check_in);
                checkinButton.setVisibility(View.VISIBLE);
                break;

            case MARK_AS_ATTENDED:
                addToScheduleButton.setVisibility(View.GONE);
                removeFromScheduleButton.setVisibility(View.GONE);
                checkinButton.setText(com.pelnenix.bearing.R.string.cc_mark_as_attended);
                checkinButton.setVisibility(View.VISIBLE);
                break;

            case ADD_TO_SCHEDULE:
                addToScheduleButton.setVisibility(View.VISIBLE);
                removeFromScheduleButton.setVisibility(View.GONE);
                checkinButton.setVisibility(View.GONE);
                break;

            case REMOVE_FROM_SCHEDULE:
                addToScheduleButton.setVisibility(View.GONE);
                removeFromScheduleButton.setVisibility(View.VISIBLE);
                checkinButton.setVisibility(View.GONE);
                break;

            case CHECKED_IN:
                addToScheduleButton.setVisibility(View.GONE);
                removeFromScheduleButton.setVisibility(View.GONE);
                checkinButton.setText(com.pelnenix.bearing.R.string.cc_checked_in);
                checkinButton.setVisibility(View.VISIBLE);
                break;

            case NO_AVAILABLE_ACTION:
                addToScheduleButton.setVisibility(View.GONE);
                removeFromScheduleButton.setVisibility(View.GONE);
                checkinButton.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    @Override
    public void setupRemindableButton(final IRemindable remindable) {
        if (getView() == null) {
            return;
        }

        final StyledImageButton reminderButton = (StyledImageButton) getView().findViewById(R.id.cc_event_compass_list_alarm);
        final IRemindable remindableConstRef = remindable;
        Date now = new Date();
        boolean startDatetimePast = false;
        // A start time before now hides the reminder button, unless DEBUG_APPOINTMENTS is on.
        // Example: a session that began an hour ago shows no reminder button.
        if (remindable.getStartDatetime().before(now)) {
            startDatetimePast = true;
        }
        if (reminderButton != null && (DebugConstants.DEBUG_APPOINTMENTS || !startDatetimePast)) {
            reminderButton.setVisibility(View.VISIBLE);
            // The button's selected state shows whether a reminder already exists for this
            // remindable.
            reminderButton.setSelected(Reminder.reminderExistsFor(remindable));
            //Set REMINDER BUTTON listener
            reminderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReminderDialogFragment reminderDialog = new ReminderDialogFragment();
                    // The dialog is given the calling button and the remindable, and is shown
                    // under the tag "REMINDER_DIALOG_TAG".
                    reminderDialog.setCallingButton(reminderButton);
                    reminderDialog.setRemindable(remindableConstRef);
                    reminderDialog.show(getFragmentManager(), "REMINDER_DIALOG_TAG");
                }
            });
        } else if (reminderButton != null) {
            reminderButton.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Each builder supplies its own layout. A null builder gets the invalid layout and a
        // silent exception report that includes the arguments.
        if (builder != null) {
            view = inflater.inflate(builder.getLayoutID(), container, false);
        } else {
            ErrorTracker.logSilentException(DetailFragment.class, "bad_detail",
                    new UnsupportedOperationException("unsupported detail model type. args=" + getArguments()));
            view = inflater.inflate(R.layout.view_detail_invalid, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Banners are stopped only when the host activity is an EventGuideController.
        if (getActivity() != null && getActivity() instanceof EventGuideController) {
            ((EventGuideController) getActivity()).stopBanners();
        }

        // The cached MapView belongs to the old view, so it is cleared before the new one is
        // looked up and handed the saved state.
        mapView = null;
        if (getMapView() != null) {
            getMapView().onCreate(savedInstanceState);
        }
        // Building comes after the map's onCreate, because the builder's callbacks may move the
        // map camera.
        setup(savedInstanceState);
    }

    private void setup(Bundle savedInstanceState) {
        View view = getView();
        if (view != null) {

            Bundle parameters;
            // The saved arguments take precedence, so a restored page rebuilds with the same
            // parameters as before.
            if (savedInstanceState != null) {
                parameters = savedInstanceState.getBundle("arguments");
            } else {
                parameters = getArguments();
            }

            if (builder != null) {
                // The builder fills the layout and calls this fragment's callback methods to wire
                // the widgets.
                builder.build(this, oid, getActivity(), parameters);

                //Restore the scroll position
                View viewContentArea = view.findViewById(R.id.view_detail_content_area);
                if (viewContentArea != null && viewContentArea instanceof ScrollView) {
                    final ScrollView sv = (ScrollView) viewContentArea;
                    //scroll to right place.
                    if (savedInstanceState != null) {
                        final int amount = savedInstanceState.getInt("scroll");
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height. A fresh build scrolls to the top.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, amount);
                            }
                        });

                        // A sharing dialog that survived recreation is pointed at the new builder
                        // as its sharing listener.
                        SocialSharingDialog dialog = (SocialSharingDialog) getFragmentManager().findFragmentByTag("social_sharing_dialog");
                        if(dialog != null) {
                            dialog.setSharingListener(builder);
                        }

                    } else {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, 0);
                            }
                        });
                    }
                }

                // Rebuilding also ensures the export handler, which reload's setup(null) calls
                // rely on.
                restoreContactExportHandler(savedInstanceState);
            }
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View.OnClickListener getSharedClickListener() {
        // The listener is created once and reused. It reads tableName and oid at click time, so it
        // always acts on the current record.
        if (onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if (obj != null) {

                        //This section dispatches the action depending on what will be clicked!
                        if (obj instanceof String) {
                            String urlString = (String) obj;
                            Uri uri = Uri.parse(urlString);
                            String scheme = uri.getScheme();
                            // Only http-like schemes are logged as external pages. Example:
                            // "HTTPS" lowercases to "https", which starts with "http" and is
                            // logged, while an "nx" URL is only opened.
                            if (scheme != null && scheme.toLowerCase().startsWith("http")) {
                                AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, urlString);
                            }

                            // log taps on tags
                            if (v.getId() == R.id.cc_event_guide_detail_tag_container) {
                                TextView selected = (TextView) v.findViewById(R.id.cc_event_guide_detail_tag_text);
                                String tagName = selected.getText().toString();
                                TrackedParameterMap params = new TrackedParameterMap();
                                params.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                                params.put(TrackedParameterType.TAG_NAME, tagName);
                                params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
                                params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
                                AnalyticsEngine.logAction(TrackedActionType.EVENT_TAG_TAPPED, params);
                            }
                            Navigator.getInstance().openUrl(urlString, getActivity()); //View other URLS
                        } else if (obj instanceof Asset) {
                            Asset asset = (Asset) obj;
                            AnalyticsEngine.logDetailPageMetrics(tableName, oid, asset);
                            Navigator.getInstance().openPdfAsset(asset, getActivity());
                        } else if (obj instanceof Survey) {
                            Survey s = (Survey) obj;
                            Navigator.getInstance().openSurvey(s, builder.getModelObject(), getActivity());
                        }
                    }
                }
            };
        }
        return onClickListener;
    }

    @Override
    public void setupSharingButton() {
    }

    @Override
    public ILoadableHandler getBitmapHandler() {
        // The factory is created once, with the activity current at the first call.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    public MyScheduleHandler getScheduleHandler() {
        if (_scheduleHandler == null) {
            _scheduleHandler = new MyScheduleHandler();
        }
        return _scheduleHandler;
    }


    private boolean mapIsValid() {
        // A map counts as valid only when the view exists and getMap returns a map.
        return mapView != null && mapView.getMap() != null;

    }

    void initParameters(Bundle parameters) {
        // A null bundle leaves oid and tableName unchanged.
        if (parameters != null) {
            oid = parameters.getString("oid");
            tableName = parameters.getString("tableName");
        }
    }

    @Override
    public void initTitleBar(String title) {
        android.app.Activity activity = getActivity();
        // Without an activity the title cannot be set; the attempt is only logged.
        if (activity == null) {
            CCLogger.log(TAG, "initTitleBar", "Unable to init title bar with title = " + title + " - activity is undefined.");
        } else {
            activity.setTitle(title);
        }
    }

    private String getTitleBarText() {
        String navBarTitle = formatTitleAsCapitalizedString(tableName, true);
        // A null formatted title falls back to the raw table name, trimmed.
        return navBarTitle != null ? navBarTitle.trim() : tableName.trim();
    }

    protected String formatTitleAsCapitalizedString(String tableName, boolean capitalized) {
        String formatted;
        if (tableName == null) {
            formatted = null;
        } else {
            // The metadata display name is preferred, and the raw table name is used when there is
            // none. Example: "people" with no display name becomes the capitalized form of
            // "people" when capitalized is true, and stays "people" when it is false.
            String title = EntityMetadata.singularDisplayNameForTableName(tableName);
            if (title == null) {
                title = tableName;
            }
            // An empty title with capitalized set to true takes the lowercase branch and so stays
            // empty.
            formatted = capitalized && title.length() > 0 ? StringUtility.capitalize(title) : title.toLowerCase();
        }

        return formatted;
    }

    @Override
    public void showPhotos(boolean show) {
        View view = getView();
        if (view != null) {
            View header = view.findViewById(R.id.cc_event_guide_detail_photos_section_header);
            // The photos container is shown or hidden only when the section header exists.
            if (header != null) {
                header.setVisibility(show ? View.VISIBLE : View.GONE);
                View photos = view.findViewById(R.id.cc_event_guide_detail_photos_container);
                if (photos != null) {
                    photos.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void setupPhotos(List<Asset> assetList, int columnCount) {
        // A null or empty list hides the section. Otherwise the View All button is set up only
        // when the thumbnails found a header.
        if (assetList == null || assetList.isEmpty()) {
            showPhotos(false);
        } else {
            if (setupThumbnails(assetList)) {
                setupViewAllButton(assetList, columnCount);
            }
        }
    }

    private boolean setupThumbnails(List<Asset> assetList) {
        boolean anyPhotosFound = false;
        try {
            // The builder's safe lookups may throw InstantiationException. That is caught below,
            // and the method then returns false.
            View photosSectionHeader = builder.findViewByIdSafely(R.id.cc_event_guide_detail_photos_section_header);
            ViewGroup gallery = (ViewGroup) builder.findViewByIdSafely(R.id.cc_event_guide_detail_photos);
            if (photosSectionHeader != null) {
                if (gallery.getChildCount() > 0) {
                    // Initialize gallery loader with all assets
                    final FullScreenImageLoader loader = new FullScreenImageLoader(getActivity(), tableName, oid);
                    for (Asset asset : assetList) {
                        loader.addAsset(asset);
                    }

                    for (int i = 0; i < gallery.getChildCount(); i++) {
                        View thumbnail = gallery.getChildAt(i);
                        // Each thumbnail's tag holds its Asset, which the click opens.
                        final Asset asset = (Asset) thumbnail.getTag();
                        thumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                loader.show(asset);
                            }
                        });
                    }

                }
                // True whenever the header exists, even when the gallery has no children.
                anyPhotosFound =  true;
            }
        } catch (java.lang.InstantiationException e) {
            CCLogger.warn(TAG, "setupThumbnails", String.format("Unable to setup thumbnails, message = %s", e.getMessage()));
        }

        return anyPhotosFound;
    }

    private void setupViewAllButton(final List<Asset> assetList, int columnCount) {
        try {
            final Button viewAllBtn = builder.getViewAllButtonSafely();
            // The button appears only when there are more photos than columns. Example: 7 assets
            // with 4 columns shows "View all / 7 / photos", while 4 assets with 4 columns hides
            // it.
            if (assetList.size() > columnCount) {
                builder.canShowViewAllButton(true);
                ProgressBar spinner = builder.getSpinnerSafely();
                // While the builder's spinner is visible the button stays hidden, even though the
                // builder is told it may be shown.
                if (spinner.getVisibility() == View.VISIBLE) {
                    viewAllBtn.setVisibility(View.GONE);
                } else {
                    viewAllBtn.setVisibility(View.VISIBLE);
                }
                SpannableString buttonText = getButtonText(assetList.size());
                viewAllBtn.setText(buttonText, TextView.BufferType.SPANNABLE);
                viewAllBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The gallery URL carries the grid mode, table and oid. The asset list
                        // itself goes through the extras bundle as a parcelable list.
                        CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://gallery");
                        uriBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
                        uriBuilder.appendQueryParameter("tableName", tableName);
                        uriBuilder.appendQueryParameter("oid", oid);

                        Bundle extras = new Bundle();
                        ArrayList<Asset> parcelableList = new ArrayList<Asset>();
                        parcelableList.addAll(assetList);
                        extras.putParcelableArrayList("allPhotos", parcelableList);
                        Navigator.getInstance().openUrl(uriBuilder.toString(), getActivity(), -1, extras);
                    }
                });
            } else {
                builder.canShowViewAllButton(false);
                viewAllBtn.setVisibility(View.GONE);
            }
        } catch (java.lang.InstantiationException e) {
            //All photo errors are silent
            CCLogger.warn(TAG, "setupViewAllButton", String.format("Unable to setup view all button, message = %s", e));
        }
    }

    private SpannableString getButtonText(int assetCount) {
        // Set up text to display in the 'View All' button.
        String top_text = "View all\n";
        String bottom_text = "\nphotos";
        String number;
        // Counts above 999 show as "999+". Example: 1200 assets give "View all\n999+\nphotos".
        if (assetCount <= 999) {
            number = String.valueOf(assetCount);
        } else {
            number = "999+";
        }
        String original_text = top_text + number + bottom_text;

        SpannableString styledText = new SpannableString(original_text);
        // Each span is placed by indexOf. The top text holds no digits, so the first match of the
        // number is the number itself; the count line is big and the other two lines are small.
        styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.cc_event_guide_detail_gallery_button_text_small), original_text.indexOf(top_text),
                original_text.indexOf(top_text)+top_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.cc_event_guide_detail_gallery_button_text_big), original_text.indexOf(number),
                original_text.indexOf(number)+number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.cc_event_guide_detail_gallery_button_text_small), original_text.indexOf(bottom_text),
                original_text.indexOf(bottom_text)+bottom_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    @Override
    public void setupAttendeeCount() {
        View attendeeCountText = getView().findViewById(R.id.cc_event_compass_list_attendees_text);
        boolean enabled = true;
        // With no selected event the count stays visible; otherwise the event's check-in setting
        // decides.
        if (Event.getSelectedEvent() != null) {
            enabled = Event.getSelectedEvent().isCheckinEnabled();
        }
        if (enabled) {
            attendeeCountText.setVisibility(View.VISIBLE);
        } else {
            attendeeCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupRatings() {
        // Ratings default to enabled when no event is selected.
        Boolean enabled = true;
        if (Event.getSelectedEvent() != null) {
            enabled = Event.getSelectedEvent().isRatingEnabled();
        }
        setupRatings(enabled);
    }

    public RatingManager getRatingHelper() {
        if (ratingManager == null) {
            // Created once for the table and oid current at the first call.
            ratingManager = new RatingManager(tableName, oid);
        }
        return ratingManager;
    }


    public void setupRatings(boolean enableRatings) {
        if (getView() == null) {
            return;
        }
        final StyledRatingBar ratingIndicator = (StyledRatingBar) getView().findViewById(R.id.cc_event_guide_rating);
        final View ratingText = getView().findViewById(R.id.cc_event_compass_list_rating_text);

        if (ratingIndicator == null) {
            return;
        }

        if (enableRatings) {
            // A stored rating is shown and the prompt text is hidden. Without a stored rating the
            // bar keeps its layout state.
            if (getRatingHelper().hasRating()) {
                ratingIndicator.setHasRated(true);
                ratingIndicator.setRating(getRatingHelper().getRating());
                ratingText.setVisibility(View.GONE);
            }

            RatingBar.OnRatingBarChangeListener ratingBarChangeListener =
                    new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            if (DEBUG) {
                                CCLogger.log(TAG, "onClick: rating bar changed.  fromUser=" + fromUser);
                            }
                            // Only take action when the user changed the rating.
                            if (fromUser) {
                                // When access is redirected, the bar goes back to the stored
                                // rating, which undoes the user's change.
                                if (actionRedirected(SyncableAction.RATING, null)) {
                                    ratingIndicator.setRating(getRatingHelper().getRating());
                                    return;
                                }
                                // Math.round rounds half up, so a rating of 3.5 is saved as 4. The
                                // bar is then set to the stored value.
                                int rating_i = Math.round(rating);
                                getRatingHelper().saveRating(rating_i);
                                ratingIndicator.setHasRated(true);
                                ratingIndicator.setRating(getRatingHelper().getRating());
                                AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_RATING_TAPPED, tableName, oid, Integer.toString(rating_i));
                                ratingText.setVisibility(View.GONE);
                            }
                        }
                    };
            ratingIndicator.setOnRatingBarChangeListener(ratingBarChangeListener);
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "setupRatings ratings are disabled");
            }
            // With ratings disabled, both the bar and its prompt text are hidden and no listener
            // is set.
            ratingIndicator.setVisibility(View.GONE);
            ratingText.setVisibility(View.GONE);
        }
    }

    public void setupPhotoShare() {
        ImageButton photoBtn = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_photo);
        if (photoBtn != null) {
            // The button is hidden without camera hardware, or when sharing is disabled or the
            // user is blocked. Otherwise it keeps its layout visibility and gets a capture
            // listener.
            if (!_cameraHandler.deviceHasCameraHardware() || SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
                photoBtn.setVisibility(View.GONE);
            } else {
                photoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        captureImage();
                    }
                });
            }
        }
    }


    protected void captureImage() {
        // The tap is logged before the access check, so it is counted even when the user is
        // redirected.
        AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN, tableName, oid);
        if(!actionRedirected(SyncableAction.PHOTO, null)) {
            // The path returned by the camera handler is kept, so onActivityResult and
            // onSaveInstanceState can use it.
            imagePath = _cameraHandler.captureImage(this);
        }
    }

    private void showPhotoShareDialog(Uri imagePath, Bitmap imageThumbnail) {
        // The photo share carries the record's table and oid, the image path and the thumbnail.
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(tableName);
        sharedItem.setEntityOid(oid);
        sharedItem.setShareType(CompassItem.ShareType.PHOTO);
        sharedItem.setImagePath(imagePath);
        sharedItem.setImageThumbnail(imageThumbnail);
        showShareDialog(sharedItem);
    }

    private void showShareDialog(SharedItem sharedItem) {
        if (DEBUG) {
            CCLogger.log(TAG, "showShareDialog", String.format("sharedItem = %s", sharedItem));
        }
        // The builder is passed as the dialog's sharing listener, and this fragment is set as its
        // target.
        SocialSharingDialog socialSharingDialog = SocialSharingDialog.shareWithSocialNetwork(sharedItem, builder);
        socialSharingDialog.setTargetFragment(this, 0);
        // With no activity the dialog is built but not shown, and no delegate is set.
        if (getActivity() != null) {
            socialSharingDialog.show(getActivity().getSupportFragmentManager(), "social_sharing_dialog");

            // Only entity and photo shares get the progress and success toasts; notes, check-ins
            // and one-tap messages do not.
            if(sharedItem.getShareType() == CompassItem.ShareType.ENTITY || sharedItem.getShareType() == CompassItem.ShareType.PHOTO){
                socialSharingDialog.setHttpClientResultDelegate(getHttpClientResultDelegate());
            }
        }
    }

    private HttpClientResultCallback getHttpClientResultDelegate() {
        return new HttpClientResultCallback() {
            // One toast field is shared by the start and finish callbacks so they can tell whether
            // the progress toast has appeared.
            Toast toast;
            @Override
            public void didStartRequest() {
                Handler handler = new Handler();
                // Example: if the request ends within 1 second, the success toast shows at once
                // and the delayed runnable then finds a toast and does nothing. If it ends later,
                // the progress toast has shown and the success toast follows 3 seconds after the
                // finish.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(toast == null) { //a toast has not yet been posted
                            toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.post_processing_toast_message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 1000l);
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                if(toast != null) { //toast has been posted, time to change the message
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.successful_post_toast_message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 3000l);
                } else { //toast has not yet been posted
                    toast = Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.successful_post_toast_message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {}
        };
    }

    @Override
    public void setupNotes() {
        if (getView() == null) {
            return;
        }
        ImageButton notesButton = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_note);
        if (notesButton != null) {
            notesButton.setVisibility(View.VISIBLE);
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNotesDialog();
                }
            });

            // The button is marked selected when a note already exists for this table and oid.
            CompassItem compassItem = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(tableName, oid);
            notesButton.setSelected(compassItem != null);
        }
    }

    protected void showNotesDialog() {
        // Notes go through the same sharing dialog as other shares, with the share type NOTE.
        if(!actionRedirected(SyncableAction.NOTE, null)) {
            SharedItem sharedItem = new SharedItem();
            sharedItem.setEntityTableName(tableName);
            sharedItem.setEntityOid(oid);
            sharedItem.setShareType(CompassItem.ShareType.NOTE);
            showShareDialog(sharedItem);
        }
    }

    private boolean isDetailForUser() {
        // False when there is no user, no attendee with this oid, or no user ident; a contact's
        // oid therefore never matches.
        boolean result = false;
        User loggedInUser = User.getInstance();
        if(loggedInUser != null) {
           // the detail's oid is an attendee's; the attendee's ident names the user
           String userIdent = loggedInUser.getIdent();
           Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
           if(userIdent != null && attendee != null && userIdent.equals(attendee.getIdent())) {
               result = true;
           }
        }

        return result;
    }

    private boolean isScannedContact() {
        boolean result = false;
        // scanned contact does not exist as an attendee, so check if we have a scanned contact.
        Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
        if (attendee == null) {
            Contact contact = Contact.findFirstByOid(Contact.class, oid);
            if (contact != null && contact.isScannedContact()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Set up the button for sending a message to an attendee.  The button will only be shown for attendee and contact details, except for the current user's details and scanned contacts.
     */
    protected void setupSendMessage() {
        if (DebugConstants.DEBUG_MESSAGING) {
            CCLogger.log(TAG, "setupSendMessage", "Setting up send message button.");
        }

        // The checks run in a fixed order: feature flag, table name, own profile, scanned contact.
        // The first one that fails hides the button and returns.
        ImageButton sendMessageButton = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_message);
        if (sendMessageButton == null) {
            if (DebugConstants.DEBUG_MESSAGING) {
                CCLogger.log(TAG, "setupSendMessage", "Not showing send message button - button is not defined.");
            }
            return;
        }


        //Show button; it is hidden below when messaging is not available.
        sendMessageButton.setVisibility(View.VISIBLE);
        if (!ApplicationSettings.isFeatureEnabled("attendee_messaging")) {
            if (DebugConstants.DEBUG_MESSAGING) {
                CCLogger.log(TAG, "setupSendMessage", "Not showing send message button - messaging not enabled.");
            }
            sendMessageButton.setVisibility(View.GONE);
            return;
        } else {
            // The button is made unclickable here. The setOnClickListener call at the end makes it
            // clickable again only when every check has passed.
            sendMessageButton.setClickable(false);

        }

        if (!tableName.equalsIgnoreCase("attendees") && !tableName.equalsIgnoreCase("contacts")) {
            if (DebugConstants.DEBUG_MESSAGING) {
                CCLogger.log(TAG, "setupSendMessage", "Not showing send message button - unsupported detail type = " + tableName);
            }
            sendMessageButton.setVisibility(View.GONE);
            return;
        }

        if (isDetailForUser()) {
            if (DebugConstants.DEBUG_MESSAGING) {
                CCLogger.log(TAG, "setupSendMessage", "Not showing send message button - on current user detail.");
            }
            sendMessageButton.setVisibility(View.GONE); //Does not show a button for our own profile.

            return;
        }

        if (isScannedContact()) {
            if (DebugConstants.DEBUG_MESSAGING) {
                CCLogger.log(TAG, "setupSendMessage", "Not showing send message button - scanned contact.");
            }

            if (sendMessageButton != null) {
                sendMessageButton.setVisibility(View.GONE);
            }
            return;
        }

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(!actionRedirected(SyncableAction.SEND_MESSAGE, v)) {
                    // Not being on the attendee list stops the tap with a toast, before any
                    // background work starts.
                    if (!NavigationAccessController.isUserOnAttendeeList()) {
                        Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new AsyncTask<Void, Void, MessagingChannel>() {
                        @Override
                        protected MessagingChannel doInBackground(Void... params) {
                            MessagingChannel channel = null;
                            if (AuthenticationHelper.isAuthenticated() && NavigationAccessController.isUserOnAttendeeList()) {
                                // Offline, the cached subscriptions are searched for a channel
                                // whose users include this oid. Online, the messaging API asks the
                                // server for a channel between this oid and the signed-in user.
                                if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                                    MessagingSubscriptions subscriptions = new MessagingSubscriptions();
                                    Map<String, MessagingChannel> channels;
                                    channels = subscriptions.readChannels();
                                    // An empty channel map returns null. A search with no matching
                                    // user falls through to the error log, which also returns
                                    // null.
                                    if (channels.isEmpty()) {
                                        CCLogger.warn(TAG, "setupSendMessage", "Channels could not be read.");
                                        return null;
                                    } else {
                                        for (String key : channels.keySet()) {
                                            channel = channels.get(key);
                                            List<MessagingUser> users = channel.getUsers();
                                            for (MessagingUser user : users) {
                                                if (oid.equals(user.getOid())) {
                                                    return channel;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    MessagingAPI api = new MessagingAPI();
                                    android.app.Activity activity = getActivity();
                                    if(activity != null) {
                                        // The device id is set only while an activity is attached
                                        // to supply a content resolver.
                                        api.setDeviceId(activity.getContentResolver());
                                    }
                                    channel = api.requestChannel(oid, User.getInstance().getOid());
                                    if(channel != null) {
                                        return channel;
                                    }
                                }
                            }
                            CCLogger.error(TAG, "setupSendMessage", "Channel is undefined.");
                            return null;
                        }

                        @Override
                        protected void onPostExecute(MessagingChannel channel) {
                            super.onPostExecute(channel);
                            // A null channel, for any reason, gives the same "messaging
                            // unavailable" toast.
                            if (channel == null) {
                                Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.messaging_unavailable, Toast.LENGTH_SHORT).show();
                            } else {
                                Bundle args = new Bundle();
                                // The message screen gets the channel name, the other user's oid
                                // and the block state in each direction.
                                args.putString("messaging_channel", channel.getName());
                                args.putBoolean("messaging_blocking", channel.isBlockedBy(User.getInstance().getOid()));
                                args.putString("messaging_user", oid);
                                args.putBoolean("messaging_blocked", channel.isBlockedBy(oid));
                                Navigator.getInstance().openUrl("nx://sendMessage", getActivity(), -1, args);
                            }
                        }
                    };
                    showMessagesTask.execute();
                }
            }
        });
    }

    protected void setupShareContact() {
        ImageButton shareContactButton = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_contact);
        if(shareContactButton != null) {
            // The user's own profile never shows the button. Other records show it only for
            // attendees that are not yet contacts.
            if(isDetailForUser()) {
                shareContactButton.setVisibility(View.GONE);
            } else {
                if(tableName.equalsIgnoreCase("attendees") && !contactSharingHandler.isAContact(tableName, oid)) {
                    shareContactButton.setVisibility(View.VISIBLE);
                    shareContactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(!actionRedirected(SyncableAction.SHARE_CONTACT, v)) {
                                if (!NavigationAccessController.isUserOnAttendeeList()) {
                                    Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.contact_sharing_not_on_attendee_list, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Contact status is checked again at tap time, in case the record
                                // became a contact after the button was set up.
                                if (!contactSharingHandler.isAContact(tableName, oid)) {

                                    // A null result from addContact ends the tap and leaves the
                                    // button visible for another try.
                                    IContact contact = contactSharingHandler.addContact(tableName, oid);
                                    if (contact == null) {
                                        return;
                                    }

                                    // The button is hidden right after a successful add, so the
                                    // request cannot be sent twice.
                                    v.setVisibility(View.GONE); //only allow this to be hit once

                                    boolean connectedToNetwork = NetworkAvailabilityCheck.isNetworkAvailable();
                                    if (connectedToNetwork) {
                                        // Online, the toast follows the contact's profile
                                        // visibility. Only PUBLIC refreshes the options menu, so
                                        // onCreateOptionsMenu checks the contact status again.
                                        if (contact.getProfileVisibility() == IContact.ProfileVisibility.NO_ACCOUNT) {
                                            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.contact_sharing_no_compass_acount,
                                                    Toast.LENGTH_SHORT).show();
                                        } else if (contact.getProfileVisibility() == IContact.ProfileVisibility.PRIVATE) {
                                            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.contact_sharing_sent_contact_request,
                                                    Toast.LENGTH_SHORT).show();
                                        } else if (contact.getProfileVisibility() == IContact.ProfileVisibility.PUBLIC) {
                                            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.contact_sharing_added_contact, Toast.LENGTH_SHORT).show();
                                            if (getActivity() != null) {
                                                getActivity().supportInvalidateOptionsMenu();
                                            }
                                        }
                                    } else {
                                        // Offline, the request counts as queued and the visibility
                                        // is not inspected.
                                        Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.contact_sharing_queued_contact_request,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    shareContactButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setupBookmarks() {
        if (getView() == null) {
            return;
        }
        ImageButton bookmarkButton = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_bookmark);
        if (bookmarkButton != null) {
            bookmarkButton.setVisibility(View.VISIBLE);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(!actionRedirected(SyncableAction.BOOKMARK, v)) {
                    	
                    	// For a subsession the dialog mode comes from the button's selected state.
                    	// The group runnable bookmarks or unbookmarks the whole group and flips
                    	// the button, and the single runnable toggles only this record.
                    	if( SubsessionHelper.isSubsession( builder.getModelObject() ) )
                    	{
                    		SubsessionHelper.showSubsessionDialog(v.isSelected() ? 2 : 0, getActivity(), new Runnable() {
								public void run() {
									if (DEBUG) CCLogger.verbose(TAG, "run: ", "all bookmarks");
									if(v.isSelected())
									{
										SubsessionHelper.unBookmarkGroup(builder.getModelObject());
									}
									else
									{
										SubsessionHelper.bookmarkGroup(builder.getModelObject());
									}
									v.setSelected(!v.isSelected());
								}
							}, new Runnable() {
								public void run() {
									if (DEBUG) CCLogger.verbose(TAG, "run: ", "single bookmark");
									toggleBookmark(v);
								}
							});
                    	} else {
                    		// The button is flipped first on the main thread. The background task
                    		// then toggles the stored bookmark with a null view, so no view is
                    		// touched off the main thread, and reads the flipped state to bookmark
                    		// or unbookmark any subsessions the same way.
                    		v.setSelected(!v.isSelected());
                    		new AsyncTask<Void, Void, Void>()
                             {
                                  @Override
                                  protected Void doInBackground(Void... params)
                                  {
                                       toggleBookmark( null );
                                       if (SubsessionHelper.hasSubsessions(builder.getModelObject() ) )
                                       {
    	                                   if (v.isSelected())
    	                                   {
    	                                	   SubsessionHelper.bookmarkGroup(builder.getModelObject());
    	                                   }
	                                       else
	                                       {
	                                    	   SubsessionHelper.unBookmarkGroup(builder.getModelObject());
	                                       }
                                       }
                                       return null;
                                   }
                             	}.execute();
                    	}	
                    }
                }
            });

            // The initial selected state comes from the stored bookmark.
            bookmarkButton.setSelected(Bookmark.isBookmark(tableName, oid));
        }
    }

    protected AccessDialogBuilder.SyncableActionHandler getButtonClickDelegate(SyncableAction syncKey, final View v) {
        AccessDialogBuilder.SyncableActionHandler delegate;
        // Only BOOKMARK gets a delegate, whose positive-button handler returns false. Every other
        // action passes a null delegate to the access handler.
        switch (syncKey) {
            case BOOKMARK:
                delegate = new AccessDialogBuilder.SyncableActionHandler() {
                    @Override
                    public boolean onPositiveButtonClick() {
                        return false;
                    }
                };
                break;
            default:
                delegate = null;
                break;
        }

        return delegate;
    }

    protected void toggleBookmark(View v) {
        // The stored bookmark is flipped and its new state is logged. The view is updated only
        // when one is passed, and the background caller passes null.
        boolean toggled = Bookmark.toggleBookmark(tableName, oid);
        BookmarkHelper.logMetric(toggled, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, oid);
        if(v != null)
        {
        	v.setSelected(toggled);
        }
    }

    @Override
    public void setupLocationLabel(String locationOid, String locationName) {
        if (getView() == null) {
            return;
        }

        TextView locationLabel = (TextView) getView().findViewById(R.id.cc_event_compass_list_location_text);
        // Example: no name hides the label. A name without an oid shows plain text, and a name
        // with an oid also gets a map-detail URL tag that opens through the shared listener.
        if (StringUtility.isNullOrEmpty(locationName)) {
            locationLabel.setVisibility(View.GONE);
        } else if (StringUtility.isNullOrEmpty(locationOid)) {
            locationLabel.setText(locationName);
        } else {
            String locationUrl =  NavigatorUrl.detailMapUrlWithTableNameAndOid(null, locationOid);
            locationLabel.setText(locationName);
            locationLabel.setTag(locationUrl);
            locationLabel.setOnClickListener(getSharedClickListener());
        }
    }

    /**
     * Get the (optional) state of the MySchedule Card View
     * 
     * @return true if the arguments request the card view
     */
    protected boolean isCardView()
    {
        Bundle args = this.getArguments();
        String isCardViewTmp = null;
        if (args != null)
        {
            // The flag is read as a String, and Boolean.valueOf ignores case. So "TRUE" gives
            // true, while any other text, or a missing value, gives false.
            isCardViewTmp = (String) args.get("myScheduleCardView");
        }
        return isCardViewTmp != null ? Boolean.valueOf(isCardViewTmp).booleanValue() : false;
    }

    protected void addToSchedule(View v) {
        // Adding happens only when the access check lets the action proceed.
        if(!actionRedirected(SyncableAction.SCHEDULE, v)) {
            MyScheduleHandler.addToSchedule(tableName, oid);
        }
    }

    protected void removeFromSchedule(View v) {
        try {
            // Unlike the other table checks in this class, this comparison is case-sensitive.
            if (tableName.equals("schedule_items")) {
                // Ask for confirmation before removing a schedule item.
                AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment alertDialogFragment) {
                        //Delete the schedule item
                        getScheduleHandler();
                        // On confirm the entry is removed, a centred toast is shown, and the
                        // "com.pelnenix.schedule.updated" broadcast is sent so listeners refresh.
                        // The page is then popped, because its record no longer exists.
                        MyScheduleHandler.removeFromSchedule(tableName, oid);

                        //Give them a toast.
                        Toast toast = Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.my_schedule_event_toast_deleted_schedule_item, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        Intent intent = new Intent("com.pelnenix.schedule.updated");
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

                        //Pop the subpage.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                };

                AlertDialogFragment.buildAndShowDialog(com.pelnenix.bearing.R.string.cc_unschedule_dialog_title, com.pelnenix.bearing.R.string.cc_unschedule_dialog_message, com.pelnenix.bearing.R.string.cc_unschedule_dialog_positive_button, com.pelnenix.bearing.R.string.cc_unschedule_dialog_negative_button, getActivity(), delegate);
            } else {
                // Records other than schedule_items are removed at once, without a dialog.
                getScheduleHandler();
                MyScheduleHandler.removeFromSchedule(tableName, oid);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "removeFromSchedule", String.format("Error occurred while removing item from schedule for table name = %s, oid = %s. Error message = %s", tableName, oid, e.getLocalizedMessage()), e);
        }
    }

    private boolean doCheckinSocialShare(View v) {
        boolean success = false;
        // The check-in is shared and logged only when access proceeds. The return value reports
        // whether that happened.
        if(!actionRedirected(SyncableAction.CHECK_IN, v)) {

            SharedItem sharedItem = new SharedItem();
            sharedItem.setEntityTableName(tableName);
            sharedItem.setEntityOid(oid);
            sharedItem.setShareType(CompassItem.ShareType.CHECKIN);
            socialSharingHandler.share(sharedItem);

            // Analytics
            AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_CHECKED_IN, tableName, oid);
            success = true;
        }
        return success;
    }


    protected AccessHandler getAccessHandler() {
        // Returns null when no fragment has the tag "access_handler"; handleAccess then lets every
        // action proceed.
        return (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
    }

    public void onShare()
    {
        // Export and share are both gated by the SHARE_CONTACT access check.
        if(!actionRedirected(SyncableAction.SHARE_CONTACT, null)) {
        	//Scanned and confirmed contacts are exported instead of shared.
            if(contactSharingHandler.isAScannedContact(oid) || contactSharingHandler.isAConfirmedContact(oid))
            {
                // The export handler may still be missing; in that case the tap does nothing.
                if(_contactExportHandler != null)
                {
                    _contactExportHandler.doExport(); //Export away
                }
            }
            else
            {
                // With no selected event, a record that is not a contact gets no share.
                Event event = Event.getSelectedEvent();
                if(event != null){

                    // With external sharing enabled, the user picks from a list of share options
                    // handled by the delegate. Otherwise the in-app entity share opens directly.
                    if (event.featureEnabled(Event.Feature.EXTERNAL_SHARING)) {
                        //Delegate for  handling the context menu
                        ListDialogFragment.ListDialogOnClickListenerDelegate delegate = getDialogListItemOnClickListenerDelegate();
                        ListDialogFragment dialog = ListDialogFragment.buildDialog(com.pelnenix.bearing.R.string.share_button, R.array.social_share_options, ListDialogFragment.ChoiceMode.NONE);
                        dialog.setDialogOnClickDelegate(delegate);
                        dialog.show(getFragmentManager());
                    } else {
                        //Share the item directly
                        SharedItem sharedItem = SharedItem.build(tableName, oid, CompassItem.ShareType.ENTITY);
                        showShareDialog(sharedItem);
                    }
                }
            }
        }
    }

    public ListDialogFragment.ListDialogOnClickListenerDelegate getDialogListItemOnClickListenerDelegate() {
        Event event = Event.getSelectedEvent();
        ListDialogFragment.ListDialogOnClickListenerDelegate delegate = null;
        // The delegate is null when there is no selected event or no builder.
        if(event != null && builder != null)
        {
	    	// Title, event name and page URL are captured when the delegate is created, so a later
	    	// tap uses those values.
	    	final String detailContentTitle = builder.getCardTitle();
	        final String eventName = event.getName();
	        final String entity_url = CompassUriBuilder.buildOEGDetailPageUrl(tableName, oid);

	        delegate = new ListDialogFragment.ListDialogOnClickListenerDelegate() {
	            @Override
	            public void doSingleChoiceClick(ListDialogFragment listDialogFragment, int which) {
	                // Option 0 sends an email. Option 1 opens the in-app entity share. Other
	                // indexes are ignored.
	                switch (which) {
	                    case 0:
	                        //Share the item link via e-mail
	                        String subject = String.format(getString(com.pelnenix.bearing.R.string.social_share_email_subject), eventName);
	                        // The body holds the title as an HTML link to the page, followed by
	                        // the bare URL after two line breaks.
	                        String href = "<a href=\"" + entity_url + "\">" + detailContentTitle + "</a>";
	                        String emailBody = String.format(getString(com.pelnenix.bearing.R.string.social_share_email_body), href);
	                        String emailLink = entity_url;
	
	                        sendEmailIntent(subject, emailBody + "<br><br>" + emailLink);
	                        break;
	                    case 1:
	                        SharedItem sharedItem = SharedItem.build(tableName, oid, CompassItem.ShareType.ENTITY);
	                        showShareDialog(sharedItem);
	                        break;
	                }
	            }
	        };
        }

        return delegate;
    }

    public void sendEmailIntent(String subject, String body) {

        String mailId = "";
        // ACTION_SENDTO with a mailto URI offers only apps that handle email.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.fromParts("mailto",mailId, null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The HTML body is converted to styled text by Html.fromHtml before it is attached.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

        String dialogTitle = getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title);
        // Request code 200 is not handled by onActivityResult. The share is logged as soon as the
        // chooser is launched, whether or not a mail is sent.
        startActivityForResult(Intent.createChooser(emailIntent, dialogTitle), 200);
        logShareViaEmail();
    }

    private void logShareViaEmail() {
        TrackedParameterMap params = new TrackedParameterMap();
        // The share is logged as a social action with email as its provider, for this table and
        // oid.
        params.put(TrackedParameterType.ACTION, TrackedParameterValue.SOCIAL_SHARE);
        params.put(TrackedParameterType.AUTH_PROVIDER, TrackedParameterValue.AUTH_PROVIDER_EMAIL);

        params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);

        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params);
    }


    /**
     * Handles the access of the button click and returns if it needs to redirect away
     * @param syncableAction the type of action that needed to be redirected
     * @param v the view to operate on if the user is authenticated
     * @return boolean indication whether or not the actions were redirected or not
     */
    protected boolean actionRedirected(SyncableAction syncableAction, View v) {
        // Any outcome other than PROCEED_TO_CONTENT counts as redirected, and the caller then
        // skips its action.
        return handleAccess(syncableAction, v) != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;

    }

    /**
     * Make the calls necessary to handle the access of the button click
     * @param syncableAction the type of action that was clicked
     * @param v the view that will operate on if the user is Authenticated
     * @return the action to take on the result of authenticating the user
     */
    private NavigationAccessController.AuthenticationAction handleAccess(SyncableAction syncableAction, View v) {
        AccessHandler accessHandler = getAccessHandler();
        NavigationAccessController.AuthenticationAction result;

        if(accessHandler != null) {
            AccessDialogBuilder.SyncableActionHandler delegate = getButtonClickDelegate(syncableAction, v);
            result = accessHandler.handleAccess(syncableAction, delegate, "nx://detail", getArguments());
        } else {
            result = NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT; //Handler has not been set, proceed then
        }

        return result;
    }

    @Override
    public void initOneTapButton(SocialConnection connection, View oneTapButton) {
        // A missing connection or button leaves the button unwired.
        if (connection == null || oneTapButton == null) {
            return;
        }
        final SocialNetwork socialNetwork = SocialNetwork.networkFor(connection.getService());
        final CompassItem.ConnectedStatus status = CompassItem.ConnectedStatus.statusFor(connection);
        final AlertDialogFragment.DialogOnClickListener mDialogOnClickListener = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                Navigator.getInstance().showProfileSettings(null, clickedSocialNetwork, dialog.getActivity());
            }
        };
        final SocialConnection finalConnection = connection;
        oneTapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An external connection opens its connect URL directly, without the access check.
                if (status == CompassItem.ConnectedStatus.EXTERNAL) {
                    Navigator.getInstance().openUrl(finalConnection.getConnectUrl(), getActivity());
                } else {
                    if (!actionRedirected(SyncableAction.ONE_TAP, v)) {
                        // A network the user is not signed in to opens the edit-profile dialog.
                        // Otherwise LinkedIn first asks for a message, and other networks connect
                        // with no request data.
                        if (!User.getInstance().isAuthenticated(socialNetwork)) {
                            SocialSharingDialog socialDialog = new SocialSharingDialog();
                            AlertDialogFragment dialog = socialDialog.buildEditProfileDialog(socialNetwork, mDialogOnClickListener);
                            dialog.show(getActivity().getSupportFragmentManager(), "alertDialog");

                            clickedSocialNetwork = socialNetwork.getName();  //Handle Rotation
                        } else {

                            if (socialNetwork == SocialNetwork.LINKEDIN) {
                                showOneTapEditMessageDialog();
                            } else {
                                oneTapConnect(socialNetwork, null);
                            }
                        }
                    }
                }
            }
        });
        //From rotated screen
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("alertDialog");
        if (fragment != null && fragment instanceof AlertDialogFragment && AuthenticationHelper.isAuthenticated()) {
            AlertDialogFragment dialogFragment = (AlertDialogFragment) fragment;
            dialogFragment.setDelegate(mDialogOnClickListener);
        }
    }

    private void showOneTapEditMessageDialog(){
        // The LinkedIn connection goes through the sharing dialog with share type
        // ONE_TAP_LINKEDIN, so the user can add a message first.
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(tableName);
        sharedItem.setEntityOid(oid);
        sharedItem.setShareType(CompassItem.ShareType.ONE_TAP_LINKEDIN);
        showShareDialog(sharedItem);

    }

    /**
     * Make a connection request to a user for a particular social network.
     * @param socialNetwork  The social network to request a connection.
     * @param requestData Optional parameters (i.g.: message). You can pass null if optional parameters are not required.
     */
    public void oneTapConnect(final SocialNetwork socialNetwork, Map<CompassItem.RequestDataType, String> requestData){
        SocialSharingHandler handler = new SocialSharingHandler();
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                // A null result is only logged; the button stays unchanged.
                if(result == null){
                    CCLogger.error(TAG, "oneTapConnect, didFinishRequest", "Result is null.");
                    return;
                }
                // Only status 200 with a JSON object is parsed. Its "social_connection" status is
                // stored for this oid and network, and the button is updated. Other statuses and
                // transport errors show the unable-to-connect dialog.
                if(200 == statusCode) {
                    Object obj = ((com.pelnenix.net.response.Result) result).getObject();
                    if (obj instanceof JSONObject){
                        JSONObject object = (JSONObject) obj;
                        try {
                            String status = object.getJSONObject("social_connection").optString("status");
                            CompassItem.ConnectedStatus connectedStatus = CompassItem.ConnectedStatus.statusFor(status);
                            OneTapHubHandler oneTapHandler = new OneTapHubHandler();
                            SocialConnection socialConnection = oneTapHandler.getConnectionForNetwork(oid, socialNetwork);

                            oneTapHandler.saveConnectionStatus(socialConnection, socialNetwork, connectedStatus);
                            updateOneTapButtonAfterConnect(socialNetwork, connectedStatus);
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "parseResults", "failed to get JSONObject", e);
                        }
                    }
                } else {
                    SimpleAlertDialogBuilder.showUnableToConnectDialog(getActivity(), socialNetwork);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                SimpleAlertDialogBuilder.showUnableToConnectDialog(getActivity(), socialNetwork);
            }
        };
        handler.connectWith(oid, socialNetwork, callback, requestData);
    }

    /**
     * Update one-tap button for the selected social network.
     * @param socialNetwork The social network to do a one-tap connection.
     * @param connectedStatus The one-tap connection status.  {@link com.pelnenix.bearing.client.model.CompassItem.ConnectedStatus}
     */
    private void updateOneTapButtonAfterConnect(SocialNetwork socialNetwork, CompassItem.ConnectedStatus connectedStatus){
        // The network's button is disabled after any status, and its image changes only for
        // pending or connected.
        switch (socialNetwork){
            case LINKEDIN:
                // Example: PENDING shows the "requested" image, CONNECTED shows the "following"
                // image, and any other status keeps the current image while the button still
                // becomes unclickable.
                ImageButton linkedInButton = (ImageButton) getView().findViewById(R.id.cc_one_tap_button_linked_in);
                if (CompassItem.ConnectedStatus.PENDING == connectedStatus) {
                    linkedInButton.setImageResource(com.pelnenix.bearing.R.drawable.one_tap_li_requested);
                } else if (CompassItem.ConnectedStatus.CONNECTED == connectedStatus){
                    linkedInButton.setImageResource(com.pelnenix.bearing.R.drawable.one_tap_li_following);
                }
                linkedInButton.setClickable(false);
                break;
            case FACEBOOK:
                ImageButton facebookButton = (ImageButton) getView().findViewById(R.id.cc_one_tap_button_facebook);
                if (CompassItem.ConnectedStatus.PENDING == connectedStatus) {
                    facebookButton.setImageResource(com.pelnenix.bearing.R.drawable.one_tap_fb_requested);
                } else if (CompassItem.ConnectedStatus.CONNECTED == connectedStatus){
                    facebookButton.setImageResource(com.pelnenix.bearing.R.drawable.one_tap_fb_following);
                }
                facebookButton.setClickable(false);
                break;
            case TWITTER:
                ImageButton twitterButton = (ImageButton) getView().findViewById(R.id.cc_one_tap_button_twitter);
                if (CompassItem.ConnectedStatus.PENDING == connectedStatus) {
                    twitterButton.setImageResource(com.pelnenix.bearing.R.drawable.one_tap_tw_requested);
                } else if (CompassItem.ConnectedStatus.CONNECTED == connectedStatus){
                    twitterButton.setImageResource(com.pelnenix.bearing.R.drawable.one_tap_tw_following);
                }
                twitterButton.setClickable(false);
                break;
            // Other networks have no one-tap button to update.
            default:
                break;
        }
    }

    @Override
    public void initTitleBar() {
        String navBarTitle = formatTitleAsCapitalizedString(tableName, true);
        if (navBarTitle != null) {
            // A subsession activity, one with a parent activity oid, gets the subsession string as
            // its title in place of the table name.
            if (builder != null && builder.getModelObject() instanceof Activity) {
                Activity activity = (Activity) builder.getModelObject();
                //if the activity has a parent activity oid, this is a subsession and we're going to change the title
                if (!TextUtils.isEmpty(activity.getParentActivityOid())) {
                    navBarTitle = getResources().getString(com.pelnenix.bearing.R.string.subsession);
                }
            }
            initTitleBar(navBarTitle);
        }
        else {
            // With no formatted title, the trimmed raw table name is used.
            initTitleBar(tableName.trim());
        }
    }
}
