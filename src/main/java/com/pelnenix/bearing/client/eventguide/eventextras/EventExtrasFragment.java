/*
 * Shows the event's navigation list, built by EventExtrasModel as a JSON array where String
 * entries are section headers and JSONObject entries are rows, and opens a row's "nxurl" when it
 * is tapped. onCreate only captures any saved rows. onStart fills the phone header and user info,
 * registers a local broadcast receiver and a content observer on the active event's URIs, then
 * calls the base class's setupDataSourceWithParameters. Broadcasts and URI changes either rebuild
 * the model or refresh badge counts on the installed adapter. onStop undoes the receiver, the
 * adapter's notification observer and the content observer, and clears the adapter reference.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasFragment extends ABaseListViewFragment
{
    private static final String TAG = EventExtrasFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_EXTRAS;
    /**
     * Rebuilt from scratch on every setupDataSource call; the observer and receiver callbacks use
     * whichever instance is current.
     */
    protected EventExtrasModel model;
    /**
     * Rows restored in onCreate and passed to each new model, so the list can show them before a
     * rebuild.
     */
    private JSONArray savedModelData;
    /**
     * The installed adapter, kept so badge counts can be refreshed; null before setupDataSource
     * and after onStop, which is why every use is null-checked.
     */
    private EventExtrasAdapter callback;
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Created once per fragment instance and reused; it is registered on each start and
     * unregistered on each stop.
     */
    BroadcastReceiver receiver;
    /**
     * A fresh observer is created on every onStart, and onStop unregisters the one from the latest
     * start.
     */
    private ContentObserver contentObserver;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Only the saved JSON is captured here; the model itself is not built until
        // setupDataSource runs.
        initModel( savedInstanceState );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        initHeader();
        displayUserInfo();
        initBroadcastReceiver();

        // new Handler() binds to the calling thread's looper; onStart runs on the main thread, so
        // onChange runs there and can touch the model and adapter directly.
        contentObserver = new ContentObserver( new Handler() )
        {
            @Override
            public void onChange( boolean selfChange, Uri uri )
            {
                super.onChange( selfChange, uri );

                // The active event is read again on each change, so incoming URIs are compared
                // with the current event rather than the one from registration.
                Event event = ActiveEventHelper.getActiveEvent( getActivity() );
                if ( uri != null && event != null )
                {
                    if ( uri.equals( AppContentProvider.getEventUri( event ) ) )
                    {
                        // The event row itself changed, so the model gets the fresh Event before a
                        // forced rebuild; true rebuilds even when the model is already loaded.
                        model.setEvent( event );
                        model.loadWithMore( true );
                    }
                    else if ( uri.equals( EventContentProvider.buildEntityUri( event, "contacts" ).build() ) )
                    {
                        if ( callback != null )
                        {
                            callback.updateContactsBadgeView();
                        }
                    }
                    else if ( uri.equals( EventContentProvider.buildEntityUri( event, "launch-items" ).build() ) || uri.equals( EventContentProvider.buildEntityUri( event, "group-restrictions" ).build() ) )
                    {
                        // These tables decide which rows appear. On phones the launch-items URI is
                        // never registered, so only group-restriction changes reach this branch
                        // there.
                        model.loadWithMore( true );
                    }
                    else if ( uri.equals( EventContentProvider.buildEntityUri( event, "invitations" ).build() )
                                && callback != null )
                    {
                        callback.updateInvitationsBadgeView();
                    }
                }
            }
        };
        // Registration uses the event active at start; with no active event, no URI is observed
        // until the next start.
        Event event = ActiveEventHelper.getActiveEvent( getActivity() );
        if ( event != null )
        {
            // Launch-item changes are observed only on tablets.
            if ( ApplicationDelegate.isTablet() )
            {
                Uri launchItemsUri = EventContentProvider.buildEntityUri( event, "launch-items" ).build();
                getActivity().getContentResolver().registerContentObserver( launchItemsUri, false, contentObserver );
            }

            Uri eventsUri = AppContentProvider.getEventUri( event );
            getActivity().getContentResolver().registerContentObserver( eventsUri, false, contentObserver );

            Uri contactsUri = EventContentProvider.buildEntityUri( event, "contacts" ).build();
            getActivity().getContentResolver().registerContentObserver( contactsUri, false, contentObserver );

            Uri groupRestrictions = EventContentProvider.buildEntityUri( event, "group-restrictions" ).build();
            getActivity().getContentResolver().registerContentObserver( groupRestrictions, false, contentObserver );

            Uri invitationsUri = EventContentProvider.buildEntityUri( event, "invitations" ).build();
            getActivity().getContentResolver().registerContentObserver( invitationsUri, false, contentObserver );
        }
        setupDataSourceWithParameters();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pairs with the registration made in initBroadcastReceiver on every start.
        if ( receiver != null )
        {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() );
            manager.unregisterReceiver( receiver );
        }
        if ( callback != null )
        {
            // Removes the observer registered in setupDataSource; clearing the field also stops
            // receiver and observer callbacks from touching badges after stop.
            Notification.unregisterStateChangeObserver( callback );
            callback = null;
        }

        getActivity().getContentResolver().unregisterContentObserver( contentObserver );
    }

    @Override
    public void onListItemClick( ListView l, final View v, int position, long id )
    {
        if ( DEBUG)
        {
            CCLogger.log( TAG, "onListItemClick:" );
        }
        // With the sectioned tablet adapter, header rows are Strings, so tapping one falls through
        // to the warning below.
        Object listItem = getListAdapter().getItem( position );
        if ( listItem instanceof JSONObject )
        {
            JSONObject item = (JSONObject)listItem;
            boolean tablet = ApplicationDelegate.isTablet();
            // Rows without an "nxurl" key are ignored without any navigation.
            if ( item.has( "nxurl" ) )
            {
                final String url = item.optString( "nxurl" );
                if ( url != null )
                {
                    final String context = TrackedParameterContext.ACTION_CONTEXT_EVENT_EXTRAS.toString();
                    // Only rows built from a LaunchItem carry an "oid"; rows from the static
                    // buildListItem have none and open right away.
                    final String itemOid = item.optString( "oid" );
                    if ( TextUtils.isEmpty( itemOid ) )
                    {
                        // no OID - not a launch item
                        DrawerNavigationHelper.open( url, getActivity(), null );
                    }
                    else
                    {
                        // The launch item is looked up off the main thread; navigation waits for
                        // the result, while the keyboard and drawer handling below runs at once.
                        new AsyncTask<Void, Void, LaunchItem>()
                        {
                            @Override
                            protected LaunchItem doInBackground( Void... params )
                            {
                                return SyncObject.findFirstByOid( LaunchItem.class, itemOid );
                            }

                            @Override
                            protected void onPostExecute( LaunchItem item )
                            {
                                super.onPostExecute( item );

                                // Add the context to the url if it's not an external site
                                boolean isWebUrl = URLUtil.isHttpUrl( url ) || URLUtil.isHttpsUrl( url );
                                final String nativeUrl = isWebUrl ? url : CompassUriBuilder.addContext( url, context );

                                if ( item != null )
                                {
                                    // A null item means no stored LaunchItem matched the oid;
                                    // navigation still goes ahead with that null.
                                    AnalyticsEngine.logEventLaunchItemSelectedMetrics( item );
                                }
                                if ( isWebUrl )
                                {
                                    AnalyticsEngine.logExternalWebPageMetrics( TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, url );
                                }
                                // The fragment may have been paused while the lookup ran;
                                // navigating is skipped then.
                                if ( isResumed() )
                                {
                                    DrawerNavigationHelper.open( nativeUrl, getActivity(), item );
                                }
                            }
                        }.execute();
                    }
                }
                KeyboardHelper.dismissKeyboard( getActivity() );

                // on phones close the drawer unless my badge is opened; on tablets leave it open
                NavigationDrawerCallbacks controller = null;
                if ( getActivity() instanceof NavigationDrawerCallbacks )
                {
                    controller = (NavigationDrawerCallbacks)getActivity();
                }

                if ( !tablet && url != null && !url.startsWith( "nx://myBadge" ) )
                {
                    if ( controller != null )
                    {
                        controller.closeDrawer();
                    }
                }
                else if ( tablet )
                {
                    AnalyticsEngine.setNextPageViewFromMenu( true );
                }
            }
        }
        else
        {
            CCLogger.warn( TAG, "onListItemClick", "Click not handled - list item = " + listItem + " was not of the expected type." );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Only non-empty data is saved, under the key that initModel reads back.
        if ( model != null && !model.isEmpty() )
        {
            outState.putString( "catchedModelData", model.getData().toString() );
        }
    }

    /**
     * Fills the header with the selected event's name and icon on phones.
     */
    public void initHeader()
    {
        // getView is null until the view exists; nothing is filled in then.
        if ( this.getView() != null )
        {
            if ( ApplicationDelegate.isTablet() == false && Event.getSelectedEvent() != null )
            {
                TextView eventNameField = (TextView)this.getView().findViewById( R.id.cc_my_account_header_title );
                // The name comes from the selected event's JSON, while the icon below comes from
                // the Event object.
                eventNameField.setText( Event.getSelectedEventJSON().optString( "name" ) );

                Event event = Event.getSelectedEvent();
                if ( event != null )
                {
                    ILoadable loadable = event.getEventIcon();
                    ImageView accountIcon = (ImageView)this.getView().findViewById( R.id.cc_my_account_icon_async );

                    Glide.with( getActivity() )
                            .load( loadable.getAssetUrl() )
                            .into( accountIcon );
                }
            }
        }
    }

    /**
     * Shows the user info section on phones when a user is logged in,
     * and hides it when no user is logged in.
     */
    public void displayUserInfo()
    {
        if ( this.getView() != null )
        {
            // Tablets and the case with no selected event leave the layout untouched.
            if ( ApplicationDelegate.isTablet() == false && Event.getSelectedEvent() != null )
            {
                LinearLayout container = (LinearLayout)this.getView().findViewById( R.id.cc_event_extras_user_info_container );
                // A logged-out user has the whole container hidden; a logged-in user gets the name
                // and, when one exists, the icon.
                if ( AuthenticationHelper.isAuthenticated() == false )
                {
                    if ( container != null )
                    {
                        container.setVisibility( View.GONE );
                    }
                }
                else if ( container != null )
                {
                    container.setVisibility( View.VISIBLE );
                    TextView userNameField = (TextView)this.getView().findViewById( R.id.cc_user_name );
                    LoadableImageView imageView = (LoadableImageView)this.getView().findViewById( R.id.cc_user_icon_async );

                    if ( userNameField != null && imageView != null )
                    {
                        userNameField.setText( User.getInstance().displayName() );
                        userNameField.setVisibility( View.VISIBLE );

                        ILoadable loadable = User.getInstance().getUserIcon();
                        if ( loadable != null )
                        {
                            // The handler comes from the lazily created factory and is shared with
                            // the list adapters.
                            imageView.setBitmapHandler( getBitmapHandler() );
                            imageView.setLoadable( loadable );
                            imageView.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            imageView.setVisibility( View.GONE );
                        }
                    }
                }
            }
        }
    }

    ListBitmapHandler getBitmapHandler()
    {
        // The factory is created once per fragment, on first use, with a default image for icons
        // that are not loaded.
        if ( bitmapHandlerFactory == null )
        {
            bitmapHandlerFactory = new BitmapHandlerFactory( getActivity() );
            bitmapHandlerFactory.setDefaultLoadable( com.pelnenix.bearing.R.drawable.ic_default );
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    protected void initModel( Bundle savedInBundle )
    {
        // Reads the key written by onSaveInstanceState.
        if ( savedInBundle != null && savedInBundle.containsKey( "catchedModelData" ) )
        {
            String modelData = savedInBundle.getString( "catchedModelData" );
            try
            {
                // If parsing fails, savedModelData stays null and the model starts with no data.
                this.savedModelData = new JSONArray( modelData );
            }
            catch ( JSONException e )
            {
                // unusable saved data; start without it
            }
        }
    }

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_event_extras;
    }

    /**
     * Sets up the list adapter that will connect the data to the list
     */
    @Override
    protected void setupDataSource( Bundle intentExtras )
    {
        if ( DEBUG )
        {
            CCLogger.log( TAG, "setupDataSource:" );
        }
        boolean isTablet = ApplicationDelegate.isTablet();
        // A new model is built on every call, seeded with any restored rows so the list is not
        // empty before the rebuild.
        model = new EventExtrasModel( getActivity(), isTablet, this.savedModelData );

        // The binder reads "image_name" from rows built from launch items and "res_id" from static
        // rows, the keys EventExtrasModel.buildListItem writes.
        EventExtrasBinder binder = new EventExtrasBinder( R.id.list_item_async_image, "image_name", "res_id", (ResourceProxy)getResources() );
        if ( isTablet )
        {
            // Tablets get the sectioned adapter, which uses the model's String entries as headers;
            // phones get a flat adapter over the same model.
            binder.setUsingLaunchItems( true );
            EventExtrasTabletAdapter jsonAdapter = new EventExtrasTabletAdapter( getActivity(), null, new String[] { "title" }, new int[] { R.id.list_item_title }, binder );
            // headers for the sections on event extras
            SectionedListDataSourceAdapter sectionedAdapter = new SectionedListDataSourceAdapter( getActivity(), jsonAdapter, model, R.layout.list_item_event_extras_header, R.id.list_header_title );
            jsonAdapter.setBitmapHandler( getBitmapHandler() );
            callback = jsonAdapter;

            sectionedAdapter.setNotifyDataSetChanged( true );
            setListAdapter( sectionedAdapter );
        }
        else
        {
            EventExtrasAdapter jsonAdapter = new EventExtrasAdapter( getActivity(), model, R.layout.list_item_event_extras, new String[] { "title" }, new int[] { R.id.list_item_title }, binder );
            callback = jsonAdapter;
            jsonAdapter.setBitmapHandler( getBitmapHandler() );
            setListAdapter( jsonAdapter );
        }

        // Both branches assign callback, so this block runs on every call; onStop removes the
        // observer registered here.
        if ( callback != null )
        {
            Notification.registerStateChangeObserver( callback );
            // The forced rebuild replaces restored rows when an active event exists; without one,
            // loadWithMore leaves the restored rows in place.
            model.loadWithMore( true );
            callback.updateContactsBadgeView();
            callback.updateNotificationsBadgeView();
            callback.updateMessagesBadgeView();
            callback.updateInvitationsBadgeView();
        }

        // Both branches only write debug logs; nothing else depends on whether the configuration
        // changed.
        if ( !hasConfigurationChanged() )
        {
            if ( DEBUG )
            {
                CCLogger.log( TAG, "setupDataSource", String.format( "Device has not been rotated. Logging analytics." ) );
            }
        }
        else
        {
            if ( DEBUG )
            {
                CCLogger.log( TAG, "setupDataSource", String.format( "Device has been rotated. Skipping analytics." ) );
            }
        }
    }

    /**
     * Registers for user update and unread message broadcasts.
     */
    private void initBroadcastReceiver()
    {

        // The receiver is built only once; the filter and registration below run on every start.
        if ( receiver == null )
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                    if ( DEBUG )
                    {
                        CCLogger.log( TAG, "initBroadcastReceiver", String.format( "BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent ) );
                    }
                    final String action = intent.getAction();

                    // A user update can change which rows appear, for example lead scanning for
                    // lead gatherers, so the list is rebuilt and the user header redrawn.
                    if ( "com.pelnenix.userUpdated".equals( action ) )
                    {
                        displayUserInfo();
                        model.loadWithMore( true );
                        if ( callback != null )
                        {
                            callback.updateInvitationsBadgeView();
                        }
                    }
                    else if ( "com.pelnenix.unreadMessages".equals( action ) )
                    {
                        if ( callback != null )
                        {
                            callback.updateMessagesBadgeView();
                        }
                    }
                }
            };
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction( "com.pelnenix.userUpdated" );
        filter.addAction( "com.pelnenix.unreadMessages" );
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() );
        if ( manager != null )
        {
            manager.registerReceiver( receiver, filter );
        }
    }

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks
    {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        public void navigateToLaunchItem( String url, LaunchItem item );

        /**
         * Called from onListItemClick on phones when the host activity implements this interface.
         */
        public void closeDrawer();
    }

}
